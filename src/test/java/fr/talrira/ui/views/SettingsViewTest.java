/*
 * Drives one scenario through two activities in turn: Start.launch gives the first, open reaches
 * its settings screen through the side menu, and text reads the labels the assertions compare. The
 * archives downloaded in the first half stay in the app's files, and the second half needs them.
 * The first activity is destroyed, the server stopped and Offline.DATA started. Only after
 * Version.CURRENT delegates to it is a fresh MainActivity built, which must then reach its home
 * screen with the server down.
 */
package fr.talrira.ui.views;

import static fr.talrira.ui.Start.await;
import static fr.talrira.ui.Start.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Version;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.types.Home;
import fr.talrira.ui.R;
import fr.talrira.ui.Start;
import fr.talrira.ui.activities.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * J21: the settings screen from the side menu: Facebook logout, the offline archives downloaded
 * with progress, cleared and downloaded again, the app started again from them with the server
 * stopped, then deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {

    /**
     * Waits for the side menu to hold more than ten entries, clicks every entry whose text is
     * exactly "Settings", then waits until the current screen's view is a SettingsView and returns
     * it. Every child is cast to TextView, so a menu entry of another type throws
     * ClassCastException.
     */
    private static View open(MainActivity activity) throws Exception {
        final LinearLayout menu = (LinearLayout) activity.findViewById(R.id.side_menu);
        await(() -> menu.getChildCount() > 10);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if ("Settings".equals(((TextView) menu.getChildAt(i)).getText().toString())) {
                menu.getChildAt(i).performClick();
            }
        }
        await(() -> current(activity).getView() instanceof SettingsView);
        return current(activity).getView();
    }

    /**
     * Reads the text shown by the TextView with that id under view; an id missing from view gives
     * a NullPointerException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadsRunsOfflineThenDeletesAndLogsOut() throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        final View settings = open(controller.get());
        assertEquals("Map, 12 kB, version 20170803: not downloaded", text(settings, R.id.settings_zone_map));
        settings.findViewById(R.id.settings_logout).performClick();
        // The toast is polled with await, like every later change of state here, rather than
        // asserted at once.
        await(() -> "Logged out of Facebook".equals(ShadowToast.getTextOfLatestToast()));

        settings.findViewById(R.id.settings_download).performClick();
        await(() -> "Download finished".equals(text(settings, R.id.settings_status)));
        assertTrue(((ProgressBar) settings.findViewById(R.id.settings_progress)).getProgress() > 12);
        assertEquals("Map, 12 kB, version 20170803: version 20170803 on this device", text(settings, R.id.settings_zone_map));
        assertTrue(text(settings, R.id.settings_zone_content).endsWith(": on this device"));
        // Clearing the zone resets both its content line and its map line to not downloaded; the
        // second download then leaves the archives in place for the offline half.
        settings.findViewById(R.id.settings_zone_clear).performClick();
        await(() -> text(settings, R.id.settings_zone_content).endsWith("not downloaded"));
        assertTrue(text(settings, R.id.settings_zone_map).endsWith("not downloaded"));
        settings.findViewById(R.id.settings_download).performClick();
        await(() -> "Download finished".equals(text(settings, R.id.settings_status)));

        controller.pause().stop().destroy();
        Start.server().stop();
        Offline.DATA.start();
        // The new activity is built only after this wait, so it starts while Version.CURRENT
        // already delegates to Offline.DATA.
        await(() -> Version.CURRENT.getDelegate() == Offline.DATA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // setup() takes the activity to resumed; the wait passes only once a Home.Detailed is
        // shown, with the server already stopped.
        await(() -> current(activity) != null && current(activity).getItem() instanceof Home.Detailed);

        final View offline = open(activity);
        offline.findViewById(R.id.settings_delete_all).performClick();
        await(() -> text(offline, R.id.settings_zone_content).endsWith("not downloaded"));
        assertTrue(text(offline, R.id.settings_zone_map).endsWith("not downloaded"));
        // File.list returns null when the folder does not exist, so this line needs the map folder
        // to remain, empty, after Delete all.
        assertEquals(0, new File(App.get().getFilesDir(), "v78/offline/map").list().length);
        assertTrue(!Offline.DATA.isAvailable("demo"));
        controller.pause().stop().destroy();
    }
}
