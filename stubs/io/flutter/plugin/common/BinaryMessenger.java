// Stand-in for Flutter's embedding (the host the app runs in), not Flutter's code.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the handler of each channel name; {@link #send} plays the Dart side of a call.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Delivers the call to the channel's handler; the reply takes one answer, a second one throws
     * IllegalStateException. A channel with no handler answers notImplemented.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        // An exception thrown by the handler reaches the caller of send here, whereas Flutter's
        // method channel catches it and replies with an error.
        handler.onMethodCall(call, new MethodChannel.Result() {
            private boolean done;

            @Override
            public void success(Object result) {
                answer();
                reply.success(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer();
                reply.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                answer();
                reply.notImplemented();
            }

            private synchronized void answer() {
                if (done) {
                    throw new IllegalStateException("Reply already submitted");
                }
                done = true;
            }
        });
    }
}
