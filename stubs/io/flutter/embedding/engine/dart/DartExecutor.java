/*
 * Stand-in for the Flutter engine's DartExecutor (no Dart runs here). It keeps the entrypoint it is
 * asked to run and the message handlers registered on it; send() plays the Dart side by delivering
 * a message to the handler of a channel.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private DartEntrypoint entrypoint;

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        if (this.entrypoint != null) throw new IllegalStateException("entrypoint already run");
        this.entrypoint = entrypoint;
    }

    public DartEntrypoint getEntrypoint() {
        return entrypoint;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Delivers [message] from the Dart side to [channel]; false when nothing listens there. */
    public boolean send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) return false;
        handler.onMessage(message, reply -> {
            if (callback != null) callback.reply(reply);
        });
        return true;
    }

    public static final class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
