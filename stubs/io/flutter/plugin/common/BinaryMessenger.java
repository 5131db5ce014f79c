/*
 * Stand-in for the Flutter engine's BinaryMessenger (the engine is not rebuilt here; no Dart runs).
 * Messages are passed as objects, not encoded bytes: a handler registered for a channel name
 * receives what the Dart side (a test) delivers, and answers through the reply.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
