/*
 * Stand-in for the Flutter engine's NavigationChannel: keeps the initial route it is given.
 */
package io.flutter.embedding.engine.systemchannels;

public final class NavigationChannel {
    private String initialRoute;

    public void setInitialRoute(String route) {
        initialRoute = route;
    }

    public String getInitialRoute() {
        return initialRoute;
    }
}
