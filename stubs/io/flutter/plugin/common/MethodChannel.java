/*
 * Stand-in for Flutter's MethodChannel: registers a MethodCallHandler on the messenger under the
 * channel's name. A message delivered there must be a MethodCall; the handler's Result becomes the
 * reply ("success" value, an {@link Error}, or {@link #NOT_IMPLEMENTED}).
 */
package io.flutter.plugin.common;

public class MethodChannel {
    public static final Object NOT_IMPLEMENTED = new Object();

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
                handler.onMethodCall((MethodCall) message, new Result() {
                    @Override public void success(Object result) { reply.reply(result); }
                    @Override public void error(String code, String msg, Object details) { reply.reply(new Error(code, msg, details)); }
                    @Override public void notImplemented() { reply.reply(NOT_IMPLEMENTED); }
                }));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** An error answer as the Dart side receives it. */
    public static final class Error {
        public final String code;
        public final String message;
        public final Object details;

        Error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }
}
