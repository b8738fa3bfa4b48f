/*
 * Stand-in for the Flutter engine's Java API, which no registry here serves: just what this
 * project's code and its plugin registrant call.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes calls between the Dart side and the channels' handlers, with no codec: a call from Dart
 * reaches the handler set on its channel, and what the platform invokes on Dart is kept in order.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<String> sentToDart = new ArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        sentToDart.add(channel + " " + call.method + " " + call.arguments);
    }

    /** A call from the Dart side; the reply, or the handler's exception as an error, comes back through result. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.toString(), null);
        }
    }

    /** What the platform sent to Dart, each as "channel method arguments". */
    public List<String> getSentToDart() {
        return sentToDart;
    }
}
