/*
 * Checks the truly_home channel of MainActivity by calling it as the Dart side does. Each test
 * first sets device state through Robolectric shadows, such as installed packages, app-op modes,
 * usage events, cameras, radios and default-app roles. It then compares the channel's replies and
 * the intents the activity started with what is expected. Nothing is shared between tests: each
 * test starts its own activity and configures only what it needs.
 */
package com.melrozo.homescreen

import android.app.AppOpsManager
import android.app.SearchManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTelephony
import java.io.File
import java.util.Locale

/**
 * The Robolectric runner gives every test a fresh application, so packages, app ops and
 * system-service state set in one test do not leak into the next.
 */
@RunWith(RobolectricTestRunner::class)
class HomeChannelTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The pairs become the call's argument map, or null when none are given, so a call with no
     * arguments reaches the handler with no map at all.
     */
    private fun home(activity: MainActivity, method: String, vararg args: Pair<String, Any?>) =
        call(activity, "truly_home", method, if (args.isEmpty()) null else mapOf(*args))

    /**
     * Takes the oldest started intent not yet read and removes it from the queue, returning null
     * when there is none, so each read after a home call sees the intent that call started.
     */
    private fun started(activity: MainActivity): Intent? = shadowOf(activity).nextStartedActivity

    /** Gives pkg an activity that handles action (and the data scheme) as a default. */
    private fun handler(pkg: String, action: String, scheme: String? = null) =
        install(pkg, pkg, "$pkg.Handler", IntentFilter(action).apply {
            // Implicit intents resolve only to activities whose filters carry the default
            // category, so without it the handler would never be found.
            addCategory(Intent.CATEGORY_DEFAULT)
            // With "https" this filter matches VIEW intents for https URIs, which is how the tests
            // provide a browser.
            scheme?.let { addDataScheme(it) }
        })

    /**
     * Sets the usage-stats app op for this process's uid and the app's own package; MODE_ALLOWED
     * grants usage access and MODE_IGNORED denies it.
     */
    private fun allowUsage(mode: Int) =
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, mode)

    @Test
    fun appsListsOneEntryPerPackageWithIcons() {
        install("com.example.mail", "Mail")
        // install() skips creating a package that already exists, so this call only adds a second
        // launcher activity to mail; the reply must still list mail once.
        install("com.example.mail", "Mail", "com.example.mail.Compose")
        install("com.example.maps", "Maps")
        val activity = start()
        // An icon file named for a package that is not installed; the apps call must delete it.
        val stale = File(activity.filesDir, "icons/gone@0@1.png").apply { parentFile!!.mkdirs(); writeText("x") }
        val apps = (home(activity, "apps") as Map<*, *>)["apps"] as List<*>
        assertEquals(listOf("Mail" to "com.example.mail", "Maps" to "com.example.maps"),
            apps.map { (it as Map<*, *>)["label"] to it["package"] })
        for (entry in apps) {
            val icon = File((entry as Map<*, *>)["icon"] as String)
            assertTrue(icon.name.matches(Regex("""${entry["package"]}@0@[0-9a-f]+\.png""")))
            assertTrue(icon.length() > 0)
        }
        assertFalse(stale.exists())
    }

    @Test
    fun appsGenerationChangesWithPackagesAndLocale() {
        install("com.example.mail", "Mail")
        val activity = start()
        val first = (home(activity, "apps") as Map<*, *>)["generation"] as Long
        // Passing back the current generation gets back only that generation, with no apps list.
        assertEquals(mapOf("generation" to first), home(activity, "apps", "generation" to first))
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")))
        // Runs the pending broadcast on the main looper so the activity sees the new package
        // before the next call.
        shadowOf(Looper.getMainLooper()).idle()
        val second = home(activity, "apps", "generation" to first) as Map<*, *>
        // The package change must raise the generation, and because the caller's generation is now
        // stale, the reply must include the apps list again.
        assertTrue(second["generation"] as Long > first && second.containsKey("apps"))
        val locale = Locale.getDefault()
        try {
            // A change of the default locale also makes the caller's generation stale. The finally
            // block restores the old locale for later tests running in the same JVM.
            Locale.setDefault(Locale.FRANCE)
            val third = home(activity, "apps", "generation" to second["generation"]) as Map<*, *>
            assertTrue(third["generation"] as Long > second["generation"] as Long && third.containsKey("apps"))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun usageAccessIsReportedAndAskedFor() {
        val activity = start()
        allowUsage(AppOpsManager.MODE_IGNORED)
        // usageAllowed reads the current app-op mode on every call, so changing the mode alone
        // flips the answer.
        assertEquals(false, home(activity, "usageAllowed"))
        allowUsage(AppOpsManager.MODE_ALLOWED)
        assertEquals(true, home(activity, "usageAllowed"))
        home(activity, "askUsage")
        // askUsage opens the system screen where the user can grant usage access.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started(activity)?.action)
    }

    @Test
    fun usageCountsForegroundOpensOfTheLastSevenDays() {
        val activity = start()
        val events = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        // This event is eight days old, outside the seven-day window, so it is not counted. Mail
        // therefore counts 2 opens, with its latest at now - 2000.
        events.addEvent("com.example.mail", now - 8 * 86_400_000L, UsageEvents.Event.MOVE_TO_FOREGROUND)
        events.addEvent("com.example.mail", now - 3_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        events.addEvent("com.example.mail", now - 2_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        events.addEvent("com.example.maps", now - 1_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        // Only moves to the foreground count, so maps stays at 1 open, at now - 1000.
        events.addEvent("com.example.maps", now - 500, UsageEvents.Event.MOVE_TO_BACKGROUND)
        allowUsage(AppOpsManager.MODE_ALLOWED)
        // Each package maps to a two-element list: the time of its last foreground move and the
        // number of such moves.
        val first = mapOf("com.example.mail" to listOf(now - 2_000, 2L), "com.example.maps" to listOf(now - 1_000, 1L))
        assertEquals(first, home(activity, "usage"))
        val later = System.currentTimeMillis() + 1
        // The sleep puts the new event's timestamp in the past before the next usage call reads
        // events up to the present.
        Thread.sleep(5)
        events.addEvent("com.example.maps", later, UsageEvents.Event.MOVE_TO_FOREGROUND)
        // A second call picks up events added after the first call: maps now shows 2 opens, with
        // its latest at the new time.
        assertEquals(listOf(later, 2L), (home(activity, "usage") as Map<*, *>)["com.example.maps"])
        // Revoked access gives null and drops the history, which a new grant reads again whole.
        allowUsage(AppOpsManager.MODE_IGNORED)
        assertNull(home(activity, "usage"))
        allowUsage(AppOpsManager.MODE_ALLOWED)
        // After access is granted again, the whole week is counted: mail's entry is unchanged and
        // maps has its updated entry.
        assertEquals(first + ("com.example.maps" to listOf(later, 2L)), home(activity, "usage"))
    }

    @Test
    fun suiteInstalledFollowsThePackage() {
        val activity = start()
        // The reply tracks whether the package named by MainActivity.SUITE is installed.
        assertEquals(false, home(activity, "suiteInstalled"))
        install(MainActivity.SUITE, "Suite")
        assertEquals(true, home(activity, "suiteInstalled"))
    }

    @Test
    fun widgetsReadsTheProviderRow() {
        val activity = start()
        // The reply is null while no provider answers at the widgets authority.
        assertNull(home(activity, "widgets"))
        setupWidgetsProvider()
        // The provider returns a single row; with no widgets, its json is an empty array and
        // active is null.
        assertEquals(mapOf("json" to "[]", "active" to null), home(activity, "widgets"))
    }

    @Test
    fun widgetCallsChangeTheProviderAndOpenTheSuite() {
        val activity = start()
        setupWidgetsProvider()
        install(MainActivity.SUITE, "Suite")
        assertEquals(true, home(activity, "createWidget"))
        // Creating a widget also starts an activity in the suite package.
        assertEquals(MainActivity.SUITE, started(activity)?.`package`)
        // The second create makes widget w2, because the provider names widgets w1, w2 and so on
        // in order of creation.
        assertEquals(true, home(activity, "createWidget"))
        assertEquals(true, home(activity, "editWidget", "id" to "w2"))
        assertEquals(true, home(activity, "useWidget", "id" to "w1"))
        assertEquals(mapOf("json" to """[{"id":"w1","editing":false},{"id":"w2","editing":true}]""", "active" to "w1"),
            home(activity, "widgets"))
        // The provider refusing a call, or no suite to open, gives false.
        assertEquals(false, home(activity, "useWidget", "id" to "w9"))
        // Once the suite is removed, even a known widget id gives false.
        shadowOf(app.packageManager).deletePackage(MainActivity.SUITE)
        assertEquals(false, home(activity, "useWidget", "id" to "w1"))
    }

    @Test
    fun launchStartsKnownAppsOnly() {
        install("com.example.maps", "Maps")
        val activity = start()
        assertEquals(true, home(activity, "launch", "package" to "com.example.maps"))
        // The activity started is the launcher activity that install() gave the package, which is
        // its name plus ".Main".
        assertEquals(ComponentName("com.example.maps", "com.example.maps.Main"), started(activity)?.component)
        assertEquals(false, home(activity, "launch", "package" to "com.example.none"))
        // An unknown package and a call with no package argument both give false.
        assertEquals(false, home(activity, "launch"))
        // Neither failed launch started anything, so the queue of started intents is empty.
        assertNull(started(activity))
    }

    @Test
    fun appInfoOpensTheDetailsSettings() {
        val activity = start()
        home(activity, "appInfo", "package" to "com.example.maps")
        val intent = started(activity)!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The settings intent carries the package as a package: URI, which selects that app's
        // details page.
        assertEquals(Uri.parse("package:com.example.maps"), intent.data)
    }

    @Test
    fun settingsOpenTheirPanels() {
        val activity = start()
        // Each "which" value opens its own panel, except "sound", which opens the main settings
        // screen.
        for ((which, action) in listOf("wifi" to Settings.ACTION_WIFI_SETTINGS, "bluetooth" to Settings.ACTION_BLUETOOTH_SETTINGS,
            "airplane" to Settings.ACTION_AIRPLANE_MODE_SETTINGS, "sound" to Settings.ACTION_SETTINGS)) {
            home(activity, "openSettings", "which" to which)
            assertEquals(action, started(activity)?.action)
        }
        home(activity, "homeSettings")
        assertEquals(Settings.ACTION_HOME_SETTINGS, started(activity)?.action)
        // A panel with no handler falls back to the main settings.
        shadowOf(app).checkActivities(true)
        // Only the main settings action has a handler, so both the wifi panel and the home
        // settings must fall back to it.
        handler("com.android.settings", Settings.ACTION_SETTINGS)
        home(activity, "openSettings", "which" to "wifi")
        assertEquals(Settings.ACTION_SETTINGS, started(activity)?.action)
        home(activity, "homeSettings")
        assertEquals(Settings.ACTION_SETTINGS, started(activity)?.action)
    }

    @Test
    fun torchAndStatesFollowTheDevice() {
        val activity = start()
        // With no camera at all, the torch cannot be turned on, so the reply is false.
        assertEquals(false, home(activity, "torch", "on" to true))
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        cameras.addCamera("1", flash)
        assertEquals(true, home(activity, "torch", "on" to true))
        // The torch goes to camera "1", the one whose characteristics report a flash; camera "0"
        // has none.
        assertTrue(cameras.getTorchMode("1"))
        app.getSystemService(WifiManager::class.java)!!.isWifiEnabled = false
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        // The torch is still on from the earlier call, and the other three states come from the
        // values set just before.
        assertEquals(mapOf("torch" to true, "wifi" to false, "bluetooth" to true, "airplane" to true), home(activity, "states"))
    }

    @Test
    fun defaultAppsComeFromTheDevice() {
        val activity = start()
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("com.example.dialer")
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")
        handler("com.example.camera", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
        install("com.android.chrome", "Chrome")
        // The phone and sms entries come from the system's default-app settings, and the camera
        // entry from the handler of the still-image action. The browser entry names
        // com.android.chrome even though no https handler is installed.
        assertEquals(mapOf("phone" to "com.example.dialer", "sms" to "com.example.sms", "camera" to "com.example.camera",
            "browser" to "com.android.chrome"), home(activity, "defaultApps"))
    }

    @Test
    fun defaultAppsFallBackToResolvedHandlers() {
        val activity = start()
        handler("com.example.dialer", Intent.ACTION_DIAL)
        handler("com.example.capture", MediaStore.ACTION_IMAGE_CAPTURE)
        handler("com.example.browser", Intent.ACTION_VIEW, "https")
        // With no defaults set, each entry falls back to the handler that resolves for its action:
        // dial, image capture or https view. No sms handler exists, so that entry is null.
        assertEquals(mapOf("phone" to "com.example.dialer", "sms" to null, "camera" to "com.example.capture",
            "browser" to "com.example.browser"), home(activity, "defaultApps"))
    }

    @Test
    fun webSearchFallsBackToABrowserView() {
        val activity = start()
        assertEquals(true, home(activity, "webSearch", "query" to "a b"))
        val search = started(activity)!!
        // Without handler checks, the web search intent is started and carries the query in its
        // extras.
        assertEquals(Intent.ACTION_WEB_SEARCH to "a b", search.action to search.getStringExtra(SearchManager.QUERY))
        shadowOf(app).checkActivities(true)
        // When no handler is checked to exist, the reply is false.
        assertEquals(false, home(activity, "webSearch", "query" to "a b"))
        handler("com.example.browser", Intent.ACTION_VIEW, "https")
        assertEquals(true, home(activity, "webSearch", "query" to "a b"))
        // The fallback opens a search URL in the browser, with the query percent-encoded so the
        // space becomes %20.
        assertEquals(Uri.parse("https://www.google.com/search?q=a%20b"), started(activity)?.data)
    }

    @Test
    fun homeIntentReachesDart() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        // A home intent delivered to the running activity is sent to Dart as method home on
        // truly_home, with no arguments.
        assertEquals(listOf("truly_home home null"), controller.get().flutterEngine.dartExecutor.binaryMessenger.sentToDart)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // An unknown method gives notImplemented, the text that call() returns for that reply.
        assertEquals("notImplemented", home(start(), "nothing"))
    }
}
