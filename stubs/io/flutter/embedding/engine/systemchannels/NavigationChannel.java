/*
 * Stand-in for the Flutter engine's NavigationChannel: keeps the initial route it is given and the
 * routes pushed onto a running app, in order.
 */
package io.flutter.embedding.engine.systemchannels;

import java.util.ArrayList;
import java.util.List;

public final class NavigationChannel {
    private String initialRoute;
    private final List<String> pushedRoutes = new ArrayList<>();

    public void setInitialRoute(String route) {
        initialRoute = route;
    }

    public String getInitialRoute() {
        return initialRoute;
    }

    public void pushRoute(String route) {
        pushedRoutes.add(route);
    }

    public List<String> getPushedRoutes() {
        return pushedRoutes;
    }
}
