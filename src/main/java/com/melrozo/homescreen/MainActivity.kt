/*
 * Hosts a Flutter home screen and answers its calls on the "truly_home" method channel: the
 * installed launcher apps with cached PNG icons, per-app foreground counts from usage events,
 * quick-setting states, the torch, default apps, and data from a widgets content provider. Slow
 * reads run on the io executor or the two-thread slow pool, and every reply is posted back with
 * runOnUiThread. A generation number, bumped by package and locale broadcasts, lets the Dart side
 * skip rebuilding the app list when nothing changed. Usage history is kept in memory and extended
 * incrementally under a lock on the activity.
 */
package com.melrozo.homescreen

import android.app.AppOpsManager
import android.app.SearchManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.provider.Telephony
import android.telecom.TelecomManager
import android.text.format.DateUtils
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    /**
     * Assigned in configureFlutterEngine; onNewIntent uses a safe call because a home intent can
     * arrive before the channel exists.
     */
    private var channel: MethodChannel? = null

    /**
     * A single thread, so appsSince and apps never overlap; that is why locale and the icon
     * directory are touched without locking.
     */
    private val io = Executors.newSingleThreadExecutor()

    // Usage and widget reads run apart from the app list and icon work.
    private val slow = Executors.newFixedThreadPool(2)
    // Bumped whenever installed packages or the locale change.
    @Volatile private var generation = System.currentTimeMillis()
    /**
     * The last language tag seen by appsSince; empty until the first "apps" call.
     */
    private var locale = ""

    private val packagesChanged =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Every registered action lands here, so the next "apps" call that sends the old
                // generation gets a fresh list.
                generation += 1
            }
        }

    /**
     * Written by torch() and by the torch callback, and read by states() on the io thread.
     */
    @Volatile private var torchOn = false
    /**
     * Keeps states() from registering more than one torch callback.
     */
    @Volatile private var torchWatched = false
    // Registered by states() and unregistered in onDestroy.
    private val torchCallback =
        object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                torchOn = enabled
            }
        }

    // Foreground times per package over a rolling seven days, collected from
    // usage events while Usage Access is granted.
    private val inFront = HashMap<String, ArrayDeque<Long>>()
    /**
     * End of the last queried event window. Zero means no history is held, so the next query
     * starts seven days back.
     */
    private var usageUpTo = 0L

    private val iconDir: File by lazy { File(filesDir, "icons").also { it.mkdirs() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Package broadcasts carry a "package:" data URI, so this filter needs the data scheme or
        // it would match nothing.
        val packages =
            IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addAction(Intent.ACTION_PACKAGE_CHANGED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addDataScheme("package")
            }
        // These broadcasts carry no data URI, so they need a second filter without a data scheme.
        val external =
            IntentFilter().apply {
                addAction(Intent.ACTION_LOCALE_CHANGED)
                addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
                addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
            }
        try {
            // From API 33 the export flag must be given explicitly; exported lets the system's
            // package and locale broadcasts reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                    packagesChanged,
                    packages,
                    Context.RECEIVER_EXPORTED
                )
                registerReceiver(packagesChanged, external, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(packagesChanged, packages)
                registerReceiver(packagesChanged, external)
            }
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        try {
            // Both filters were registered with the same receiver, so one unregister call removes
            // both registrations.
            unregisterReceiver(packagesChanged)
        } catch (e: Exception) {
        }
        // The torch callback and the executors' threads would otherwise keep this activity alive.
        if (torchWatched) (getSystemService(CAMERA_SERVICE) as CameraManager).unregisterTorchCallback(torchCallback)
        io.shutdown()
        slow.shutdown()
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "truly_home")
        // Handlers that do work reply from a background thread through runOnUiThread, because the
        // channel result is answered on the main thread. Quick handlers reply directly.
        channel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "suiteInstalled" -> io.execute {
                    val installed = installed(SUITE)
                    runOnUiThread { result.success(installed) }
                }
                "usageAllowed" -> io.execute {
                    val allowed = usageAllowed()
                    runOnUiThread { result.success(allowed) }
                }
                "apps" -> {
                    // Dart may send this as an int or a long, so it is read as a Number. A missing
                    // value means the caller has no list yet.
                    val generation = call.argument<Number>("generation")?.toLong()
                    io.execute {
                        val value =
                            try { appsSince(generation) } catch (e: Exception) {
                                // On failure it replies with generation 0 and no apps. Real
                                // generations start at the current time, so when the caller sends
                                // 0 back, it gets a full list.
                                mapOf("generation" to 0L)
                            }
                        runOnUiThread { result.success(value) }
                    }
                }
                "usage" -> slow.execute {
                    val value = try { usage() } catch (e: Exception) { null }
                    runOnUiThread { result.success(value) }
                }
                "widgets" -> slow.execute {
                    val value =
                        try {
                            // Only the first row is read: column 0 becomes "json" and column 1
                            // "active". There is no map when the cursor is empty, the query
                            // returns null or it throws.
                            contentResolver.query(WIDGETS, null, null, null, null)?.use { cursor ->
                                if (cursor.moveToFirst()) mapOf(
                                    "json" to cursor.getString(0),
                                    "active" to cursor.getString(1)
                                ) else null
                            }
                        } catch (e: Exception) { null }
                    runOnUiThread { result.success(value) }
                }
                "launch" -> result.success(launch(call.argument<String>("package") ?: ""))
                "createWidget" -> result.success(ask("create", null))
                "editWidget" -> result.success(ask("edit", call.argument<String>("id") ?: ""))
                "useWidget" -> result.success(ask("use", call.argument<String>("id") ?: ""))
                "askUsage" -> {
                    try {
                        startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {}
                    result.success(null)
                }
                "appInfo" -> {
                    try {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + call.argument<Any>("package"))
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (e: Exception) {}
                    result.success(null)
                }
                "openSettings" -> {
                    // A missing or unknown "which" opens the main settings screen.
                    open(when (call.argument<String>("which")) {
                        "wifi" -> Settings.ACTION_WIFI_SETTINGS
                        "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
                        "airplane" -> Settings.ACTION_AIRPLANE_MODE_SETTINGS
                        else -> Settings.ACTION_SETTINGS
                    })
                    result.success(null)
                }
                "filesDir" -> result.success(filesDir.absolutePath)
                "states" -> {
                    io.execute {
                        val value = try { states() } catch (e: Exception) { emptyMap<String, Boolean>() }
                        runOnUiThread { result.success(value) }
                    }
                }
                "torch" -> result.success(torch(call.argument<Any>("on") == true))
                "defaultApps" -> result.success(defaultApps())
                "homeSettings" -> {
                    try {
                        startActivity(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                        startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    result.success(null)
                }
                "webSearch" -> {
                    val query = call.argument<String>("query") ?: ""
                    // First tries the system web-search action, then a browser view of a search
                    // URL with the query encoded. It replies false only when neither activity
                    // starts.
                    val handled = try {
                        startActivity(
                            Intent(Intent.ACTION_WEB_SEARCH)
                                .putExtra(SearchManager.QUERY, query)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        true
                    } catch (e: Exception) {
                        try {
                            startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(query)))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            true
                        } catch (e: Exception) { false }
                    }
                    result.success(handled)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Home intents that reach the running launcher, for example when Home is pressed again,
        // are passed on to Dart as "home".
        if (intent.hasCategory(Intent.CATEGORY_HOME)) channel?.invokeMethod("home", null)
    }

    private fun open(action: String) {
        try {
            // Falls back to the main settings screen when the requested panel has no handler.
            startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun cameraWithFlash(cm: CameraManager): String? =
        cm.cameraIdList.firstOrNull {
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }

    private fun states(): Map<String, Boolean> {
        val cm = getSystemService(CAMERA_SERVICE) as CameraManager
        if (!torchWatched) {
            // The flag is set before registering, so later calls never add a second callback.
            torchWatched = true
            // Torch changes are delivered on the main looper.
            cm.registerTorchCallback(torchCallback, Handler(mainLooper))
        }
        val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val wifiOn = wifi.isWifiEnabled
        // The adapter is null on devices without Bluetooth, which is reported as off.
        val bt = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        return mapOf(
            "torch" to torchOn,
            "wifi" to wifiOn,
            "bluetooth" to (bt != null && bt.isEnabled),
            "airplane" to (Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0)
        )
    }

    private fun torch(on: Boolean): Boolean {
        return try {
            val cm = getSystemService(CAMERA_SERVICE) as CameraManager
            // Reports false right away when no camera has a flash.
            val id = cameraWithFlash(cm) ?: return false
            cm.setTorchMode(id, on)
            // Stored at once, so states() reflects the change without waiting for the callback on
            // the main looper.
            torchOn = on
            true
        } catch (e: Exception) { false }
    }

    private fun defaultFor(intent: Intent): String? {
        val resolved = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val pkg = resolved?.activityInfo?.packageName
        // When no default is chosen, the resolve lands on the system chooser in the "android"
        // package, so that counts as no default.
        return if (pkg == null || pkg == "android") null else pkg
    }

    private fun defaultApps(): Map<String, String?> {
        val dialer = getSystemService(TELECOM_SERVICE) as TelecomManager
        // The elvis operator applies to the try expression, so an exception or a null package both
        // fall through to resolving the dial intent.
        val phone = try { dialer.defaultDialerPackage } catch (e: Exception) { null }
            ?: defaultFor(Intent(Intent.ACTION_DIAL))
        val sms = try { Telephony.Sms.getDefaultSmsPackage(this) } catch (e: Exception) { null }
            ?: defaultFor(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")))
        // Prefer the still camera app, then any image capture app.
        val camera = defaultFor(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))
            ?: defaultFor(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        // The package named here is used when installed. Otherwise the handler resolved for an
        // https view is used.
        val browser = if (installed("com.android.chrome")) "com.android.chrome"
            else defaultFor(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")))
        return mapOf("phone" to phone, "sms" to sms, "camera" to camera, "browser" to browser)
    }

    private fun usageAllowed() =
        (getSystemService(APP_OPS_SERVICE) as AppOpsManager).checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            packageName
        ) == AppOpsManager.MODE_ALLOWED

    private fun usage(): Map<String, List<Long>>? {
        synchronized(this) {
            // Revoked access drops all collected history, so a later grant rebuilds the full seven
            // days.
            if (!usageAllowed()) {
                inFront.clear()
                usageUpTo = 0L
                return null
            }
            val usm = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()
            val since = now - DateUtils.WEEK_IN_MILLIS
            // After the first fill only the time since the last call is queried: called an hour
            // later, maxOf picks usageUpTo, so one hour of events is read.
            val events = usm.queryEvents(maxOf(since, usageUpTo), now)
            val e = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(e)
                // Only foreground moves count. On the first fill every event in the window is
                // taken; after that, events stamped before usageUpTo are skipped.
                if (e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND &&
                    (usageUpTo <= 0L || e.timeStamp >= usageUpTo)
                ) {
                    inFront.getOrPut(e.packageName) { ArrayDeque() }.addLast(e.timeStamp)
                }
            }
            // The next call resumes from this moment.
            usageUpTo = now
            val result = HashMap<String, List<Long>>()
            val iterator = inFront.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val opens = entry.value
                // Events arrive in time order and are appended at the back, so the oldest times
                // sit at the front and trimming there removes all opens older than seven days.
                while (opens.isNotEmpty() && opens.first() < since) opens.removeFirst()
                // Packages with no opens left are dropped from the history too.
                if (opens.isEmpty()) iterator.remove()
                else result[entry.key] = listOf(opens.maxOrNull() ?: 0L, opens.size.toLong())
            }
            return result
        }
    }

    private fun installed(pkg: String): Boolean {
        return try {
            // Throws NameNotFoundException when the package is missing, which becomes false.
            packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) { false }
    }

    private fun ask(method: String, arg: String?): Boolean {
        return try {
            // Calls the widgets provider's method with the argument, then opens the SUITE app. The
            // reply is whether that launch happened; any exception, including a missing provider,
            // gives false.
            contentResolver.call(WIDGETS, method, arg, null)
            launch(SUITE)
        } catch (e: Exception) { false }
    }

    private fun launch(pkg: String): Boolean {
        // An empty or unknown package has no launch intent and gives false without starting
        // anything.
        val intent = packageManager.getLaunchIntentForPackage(pkg) ?: return false
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    private fun appsSince(known: Long?): Map<String, Any?> {
        val language = Locale.getDefault().toLanguageTag()
        if (language != locale) {
            // The first locale read only sets the baseline.
            if (locale.isNotEmpty()) generation += 1
            locale = language
        }
        val current = generation
        // The caller's list is current, so only the generation is sent back and the app list is
        // not rebuilt.
        if (known != null && known == current) return mapOf("generation" to current)
        return mapOf("generation" to current, "apps" to apps())
    }

    private fun apps(): List<Map<String, Any?>> {
        val pm = packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // File names of icons still in use; everything else in the icon directory is deleted
        // afterwards.
        val icons = LinkedHashSet<String>()
        val seen = LinkedHashSet<String>()
        val out = ArrayList<Map<String, Any?>>()
        for (info in pm.queryIntentActivities(intent, 0)) {
            val pkg = info.activityInfo.packageName
            // One entry per package, leaving out this launcher itself.
            if (pkg == packageName || !seen.add(pkg)) continue
            // The update time is part of the icon name, so an updated app gets a new icon file; 0
            // is used when the package can't be read.
            val updated = try {
                pm.getPackageInfo(pkg, 0).lastUpdateTime
            } catch (e: Exception) {
                0L
            }
            val suffix =
                Integer.toHexString(info.activityInfo.name.hashCode()) + ".png"
            val cached = "$pkg@$updated@$suffix"
            val file = File(iconDir, cached)
            if (!file.exists()) {
                // The icon is written to a ".part" file and then renamed, so a half-written PNG
                // never appears under the final name. A failed rename deletes the partial file.
                val part = File(iconDir, "$cached.part")
                try {
                    part.outputStream().use { png(info.loadIcon(pm), it) }
                    if (!part.renameTo(file)) part.delete()
                } catch (e: Exception) {}
            }
            icons.add(cached)
            out.add(
                mapOf(
                    "label" to info.loadLabel(pm).toString(),
                    "package" to pkg,
                    "icon" to if (file.exists()) file.absolutePath else null
                )
            )
        }
        // Remove cached icons that no listed app uses anymore.
        iconDir.listFiles()?.forEach { if (it.name !in icons) it.delete() }
        return out
    }

    private fun png(d: android.graphics.drawable.Drawable, out: OutputStream) {
        val s = 144
        // Every icon is drawn into a 144 by 144 pixel ARGB bitmap; setBounds scales the drawable
        // to fill it.
        val b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        d.setBounds(0, 0, s, s)
        d.draw(c)
        // PNG is lossless, so the quality argument has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, out)
        // Frees the bitmap's pixels as soon as they are compressed, since one bitmap is made per
        // uncached icon.
        b.recycle()
    }

    companion object {
        /**
         * The same provider URI serves the "widgets" query and the calls made by ask.
         */
        val WIDGETS = Uri.parse("content://org.unifiedhub.android.widgets/widgets")
        const val SUITE = "org.unifiedhub.android"
    }
}
