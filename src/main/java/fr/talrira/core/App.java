/*
 * Starts the app's process-wide services when the Application is created, and exposes the
 * Application through a static accessor. Resource-backed enums give the colours, the default
 * image, the app link, side-menu zones and feature flags. App.get() works only after onCreate has
 * stored the instance, so everything started there and every enum below depends on that order.
 * Analytics events are only written to the log, with the item's tracking path.
 */
package fr.talrira.core;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import fr.talrira.apps.BuildConfig;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;

/**
 * The application: starts the data sources, the connectivity receiver and the location listener.
 */
public class App extends Application {

    private static App sInstance;

    public static @NotNull App get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first because the receiver and the enums below reach the Application through
        // App.get().
        sInstance = this;
        // The enums outlive an Application object when the host creates a new one in the same
        // process, so what they already hold is kept.
        if (!Events.MAIN.isRegistered(Version.CURRENT)) {
            Version.CURRENT.start();
        }
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver is called once right after
        // registering. Since Connectivity starts as connected, that first call posts nothing while
        // the network is up.
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Locations.LISTENER.start(this);
        OfflineMap.DATA.start();
        Offline.DATA.start();
    }

    public @NotNull String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * The name of the content source that the app shows.
     */
    public @NotNull String getSource() {
        return getString(R.string.source);
    }

    public enum Colors {
        MAIN(R.color.main), ALTERNATE(R.color.alternate),
        NAVIGATION_FOREGROUND(R.color.navigation_foreground), NAVIGATION_BACKGROUND(R.color.navigation_background);

        private final int mResId;

        Colors(int resId) {
            mResId = resId;
        }

        /**
         * The colour for items of the given source; every source of the app shares its colours.
         */
        public int getColor(String source) {
            return get().getResources().getColor(mResId);
        }
    }

    public enum Images {
        DEFAULT;

        /**
         * The picture shown where an item has none, on the content server.
         */
        public @NotNull String getUrl() {
            // Builds the id "<source>:<default_image_path>" and lets the online source's JSON
            // server map it to a URL.
            return Online.DATA.mJSONServer.idToUrl(get().getSource() + ":" + get().getString(R.string.default_image_path));
        }
    }

    public enum Links {
        APP;

        public @NotNull String getUrl() {
            // The app_link string is a format whose argument is the package name.
            return get().getString(R.string.app_link, get().getPackageName());
        }
    }

    public enum Sources {
        ZONES;

        /**
         * Volatile so a thread reading the zones sees the latest array set on another thread. It
         * starts empty so get returns an array before the menu is built.
         */
        private volatile SideMenu.Zone[] mZones = new SideMenu.Zone[0];

        /**
         * The zones of the side menu, once it was built.
         */
        public @NotNull SideMenu.Zone[] get() {
            return mZones;
        }

        public void set(@NotNull SideMenu.Zone[] zones) {
            mZones = zones;
        }
    }

    public enum Options {
        COMMENTS_DISABLED(R.bool.comments_disabled);

        private final int mResId;

        Options(int resId) {
            mResId = resId;
        }

        public boolean get() {
            // Read from the resources on every call, not cached.
            return App.get().getResources().getBoolean(mResId);
        }
    }

    public static final class Analytics {

        public enum Action {VIEW_PHOTOS, READ_COMMENTS, DIRECTIONS}

        /**
         * Analytics only log here.
         */
        public static final class Tracker {

            public static void postEvent(@NotNull Item item, @NotNull Action action) {
                // Logs a line such as "/route/demo:/routes/1 DIRECTIONS".
                Log.i("Analytics", AnalyticsTracker.Helper.track(item) + " " + action.name());
            }
        }
    }
}
