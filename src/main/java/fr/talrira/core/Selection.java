/*
 * Holds the route and route section in view, shared across the app through one enum constant.
 */
package fr.talrira.core;

import fr.talrira.core.types.Route;

/**
 * The route and the route section in view.
 */
public enum Selection {
    MANAGER;

    /**
     * Volatile so values set on one thread are seen on others. Route and section are set
     * independently, not as a pair.
     */
    private volatile Route.Detailed mRoute;
    private volatile Route.Section mRouteSection;

    public Route.Detailed getRoute() {
        return mRoute;
    }

    public void setRoute(Route.Detailed route) {
        mRoute = route;
    }

    public Route.Section getRouteSection() {
        return mRouteSection;
    }

    public void setRouteSection(Route.Section routeSection) {
        mRouteSection = routeSection;
    }
}
