/*
 * Turns an item into the path that analytics report. An item implementing CustomTrack supplies its
 * own path; any other item gets one built from its type and full id.
 */
package fr.talrira.core;

import fr.talrira.core.types.Item;

/**
 * Names the screens and items that analytics report.
 */
public interface AnalyticsTracker {

    /**
     * An item that gives its own tracking path.
     */
    interface CustomTrack {
        @NotNull String getCustomTrack();
    }

    class Helper {

        /**
         * The item's own path, or its type and full id, such as "/route/demo:/routes/1".
         */
        public static @NotNull String track(@NotNull Item item) {
            return item instanceof CustomTrack ? ((CustomTrack) item).getCustomTrack() : "/" + item.getType() + "/" + item.getFullId();
        }
    }
}
