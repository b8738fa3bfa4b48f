/*
 * Records which app launched the host activity and serves it, plus the host's own package id, to
 * Dart over a method channel. Engine attach installs the channel handler. Activity attach stores
 * the binding, registers for new intents and takes a first reading. Each later intent re-reads the
 * referrer. The handler reads the shared openedBy field at call time, so Dart always gets the most
 * recent value.
 */
package com.melrozo.truly_ui

import android.app.Activity
import android.content.Intent
import android.net.Uri

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Captures the app an entry came from (the activity's `android-app` referrer) and
 * exposes it, plus the host's package name, to the Dart/Flutter side over a small
 * method channel.
 *
 * Methods on channel 'melrozo/ui':
 *   • 'openedBy'   → package of the app that launched this one, or null if unknown.
 *   • 'ownPackage' → this app's own package id.
 */
class TrulyUiPlugin : FlutterPlugin, ActivityAware, PluginRegistry.NewIntentListener {

    private var channel: MethodChannel? = null
    private var binding: ActivityPluginBinding? = null
    /**
     * Null until an activity attaches, or when the referrer is absent or not android-app. Each new
     * intent overwrites it.
     */
    private var openedBy: String? = null

    override fun onAttachedToEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        // Read once here, so the handler needs no context later.
        val ownPackage = engine.applicationContext.packageName
        channel = MethodChannel(
            engine.binaryMessenger,
            CHANNEL,
        ).also { ch ->
            ch.setMethodCallHandler { call, result ->
                when (call.method) {
                    "openedBy" -> result.success(openedBy)
                    "ownPackage" -> result.success(ownPackage)
                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addOnNewIntentListener(this)
        openedBy = referrerOf(binding.activity)
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
    /**
     * Only re-registers the listener. openedBy is kept as it was, not read again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addOnNewIntentListener(this)
    }

    /**
     * openedBy is not cleared, so the channel keeps answering with the last referrer.
     */
    override fun onDetachedFromActivity() {
        binding?.removeOnNewIntentListener(this)
        binding = null
    }

    // Fired when the running activity receives a new intent; refreshes the referrer.
    override fun onNewIntent(intent: Intent): Boolean {
        binding?.activity?.let { openedBy = referrerOf(it) }
        // Returning false leaves the intent unclaimed, so other listeners still receive it.
        return false
    }

    private fun referrerOf(activity: Activity): String? {
        return try {
            val referrer: Uri? = activity.referrer
            if (referrer != null && referrer.scheme == "android-app") referrer.host else null
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        const val CHANNEL = "melrozo/ui"
    }
}
