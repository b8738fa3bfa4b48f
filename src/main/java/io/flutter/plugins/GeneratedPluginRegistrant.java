/*
 * Adds the truly_ui plugin to the engine it is given. Any exception from creating or adding the
 * plugin, including its attach callbacks, is logged under TAG and swallowed, so engine setup goes
 * on.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's Flutter plugins with the engine. */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.melrozo.truly_ui.TrulyUiPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin truly_ui, com.melrozo.truly_ui.TrulyUiPlugin", e);
        }
    }
}
