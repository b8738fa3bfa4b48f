/*
 * Plays Android's and the Dart side's part for the start and the tests: installs launcher apps,
 * starts MainActivity as Android does and calls its channels through the engine stand-in.
 */
package com.melrozo.homescreen

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.unifiedhub.android.widgets.WidgetsProvider

fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Registers the suite's widgets provider stand-in at the authority MainActivity calls. */
fun setupWidgetsProvider(): WidgetsProvider =
    Robolectric.setupContentProvider(WidgetsProvider::class.java, MainActivity.WIDGETS.authority)

/** Installs pkg, when it is not yet, with an activity of the given name that the filter (by default the launcher's) reaches. */
fun install(
    pkg: String,
    label: String,
    activity: String = "$pkg.Main",
    filter: IntentFilter = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    if (pm.getInternalMutablePackageInfo(pkg) == null) {
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
    }
    val component = ComponentName(pkg, activity)
    pm.addActivityIfNotPresent(component)
    pm.addIntentFilterForActivity(component, filter)
}

/** Calls method on channel as the Dart side does and waits for the reply; notImplemented and errors come back as text. */
fun call(activity: MainActivity, channel: String, method: String, args: Map<String, Any?>? = null): Any? {
    var reply: Any? = null
    var done = false
    activity.flutterEngine.dartExecutor.binaryMessenger.send(channel, method, args, object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage"; done = true }
        override fun notImplemented() { reply = "notImplemented"; done = true }
    })
    val end = System.currentTimeMillis() + 10_000
    while (!done && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!done) Thread.sleep(5)
    }
    check(done) { "no reply to $channel $method" }
    return reply
}
