/*
 * Tests MainActivity navigation on the app started by Start.launch before each test and closed
 * after it. open posts an OverviewEvent with two callbacks that add a name to mCalls, the given
 * one on success and "failed" otherwise, then waits until mCalls grows; that list is later checked
 * whole to show which items opened. started reads the next intent the activity launched, for item
 * types that open their own screen. Items are also shown directly through DetailedEvent, and back
 * presses are then checked to walk the fragment back stack in reverse.
 */
package fr.talrira.ui.activities;

import static fr.talrira.ui.Start.await;
import static fr.talrira.ui.Start.current;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.Selection;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Home;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.Start;
import fr.talrira.ui.widgets.MenuMainZoneTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * J9: navigation of MainActivity: items opened from events and the side menu, back, title,
 * locked options and the restore of a recreated screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> mController;
    /**
     * Callback names in the order they ran; the first test checks all seven.
     */
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mController = Start.launch();
    }

    @After
    public void tearDown() {
        Start.close(mController);
    }

    private Runnable call(final String name) {
        return () -> mCalls.add(name);
    }

    private void open(String json, String success) throws Exception {
        // The size is taken before posting, so the wait below ends on the callback this call
        // causes.
        final int calls = mCalls.size();
        Events.MAIN.post(new Item.OverviewEvent(Builder.Helper.buildOverview("demo", null, new JSONObject(json)), null, call(success), call("failed")));
        await(() -> mCalls.size() > calls);
    }

    private Intent started() {
        return shadowOf(mController.get()).getNextStartedActivity();
    }

    @Test
    public void opensItemsGoesBackAndHonoursLockedOptions() throws Exception {
        final MainActivity activity = mController.get();
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer);

        open("{\"id\": \"1\", \"type\": \"sheet\", \"name\": \"Cathedral\"}", "sheet");
        await(() -> current(activity).getView() != null);
        assertTrue(current(activity).getItem() instanceof Sheet.Detailed);
        assertEquals("Cathedral", activity.getTitle().toString());
        open("{\"id\": \"/route\", \"type\": \"route\", \"name\": \"Walk\"}", "route");
        assertTrue(current(activity).getItem() instanceof Route.Detailed);
        // Opening a route makes that same instance Selection.MANAGER's route.
        assertSame(current(activity).getItem(), Selection.MANAGER.getRoute());
        // This id gets the failure callback, which ends the first three entries with "failed".
        open("{\"id\": \"/nothing\", \"type\": \"sheet\", \"name\": \"None\"}", "none");
        assertEquals(Arrays.asList("sheet", "route", "failed"), mCalls);

        final Web.Prebuilt web = Version.CURRENT.createWeb("demo", null, "web", "Page", "http://127.0.0.1/", false);
        // A DetailedEvent on DATA shows the item directly, with no overview and no callback.
        Events.DATA.post(new Item.DetailedEvent(web, null));
        await(() -> current(activity).getItem() == web && current(activity).getView() != null);
        assertEquals("Page", activity.getTitle().toString());

        // Locked options keep the side menu closed and hide its action.
        current(activity).setOptionsLocked(true);
        // Idling lets the lock reach the drawer before its mode is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        final Menu options = new RoboMenu(activity);
        // onCreateOptionsMenu fills a fresh RoboMenu once; onPrepareOptionsMenu then sets the
        // visibility that is checked.
        activity.onCreateOptionsMenu(options);
        activity.onPrepareOptionsMenu(options);
        assertFalse(options.findItem(Menu.FIRST).isVisible());
        current(activity).setOptionsLocked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(Menu.FIRST).isVisible());

        // A view's back listener takes one back press; showing another item tells it that it was left.
        final List<Boolean> backs = new ArrayList<>();
        // The listener takes the first back press, recording true, and the item stays; it is set
        // again because it handled only that one press.
        activity.setOnBackPressedListener(backs::add);
        activity.onBackPressed();
        assertSame(web, current(activity).getItem());
        activity.setOnBackPressedListener(backs::add);
        // Showing the web item again tells the listener it was left, recording false, and puts a
        // second web entry on the stack.
        Events.MAIN.post(new Item.DetailedEvent(web, null));
        assertEquals(Arrays.asList(true, false), backs);
        // Back presses now walk the stack: the earlier web entry, then the route, then the sheet
        // with its title.
        activity.onBackPressed();
        await(() -> current(activity).getItem() == web && current(activity).getView() != null);
        activity.onBackPressed();
        await(() -> current(activity).getItem() instanceof Route.Detailed);
        activity.onBackPressed();
        await(() -> "Cathedral".contentEquals(activity.getTitle()));

        // Overview-only types and pictures open their own screens.
        open("{\"id\": \"/g\", \"type\": \"pdf\", \"name\": \"Guide\", \"url\": \"http://127.0.0.1/g.pdf\"}", "pdf");
        // A pdf opens in an outside viewer through ACTION_VIEW on its url.
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/g.pdf", intent.getDataString());
        open("{\"id\": \"/p\", \"type\": \"postcard\", \"name\": \"Card\", \"url\": \"http://127.0.0.1/f\"}", "postcard");
        intent = started();
        assertEquals(PostcardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1/f", intent.getStringExtra("url"));
        open("{\"id\": \"/i\", \"type\": \"picture\", \"name\": \"Tower\", \"url\": \"http://127.0.0.1/t.png\"}", "picture");
        intent = started();
        // A single picture gets one-element URLS and NAMES arrays.
        assertArrayEquals(new String[]{"http://127.0.0.1/t.png"}, intent.getStringArrayExtra("URLS"));
        assertArrayEquals(new String[]{"Tower"}, intent.getStringArrayExtra("NAMES"));
        open("{\"id\": \"/pictures\", \"type\": \"pictures\", \"name\": \"Gallery\"}", "pictures");
        intent = started();
        assertEquals(PicturesActivity.class.getName(), intent.getComponent().getClassName());
        // A pictures item's names come from the stub gallery, two of them here.
        assertArrayEquals(new String[]{"Old square", "Harbour"}, intent.getStringArrayExtra("NAMES"));
        assertEquals(2, intent.getStringArrayExtra("URLS").length);
        // Indexes 3 to 6 follow "sheet", "route" and "failed".
        assertEquals(Arrays.asList("pdf", "postcard", "picture", "pictures"), mCalls.subList(3, 7));
    }

    @Test
    public void sideMenuOpensEntriesAndZonesAndScreenRestores() throws Exception {
        final LinearLayout menu = (LinearLayout) mController.get().findViewById(R.id.side_menu);
        // The side menu is complete at 12 children; child 6 is the Website entry.
        await(() -> menu.getChildCount() == 12);
        assertEquals("Website", ((TextView) menu.getChildAt(6)).getText().toString());
        menu.getChildAt(6).performClick();
        await(() -> current(mController.get()).getItem() instanceof Web.Detailed && current(mController.get()).getView() != null);
        // Locking before the recreate checks that the lock comes back with the screen.
        current(mController.get()).setOptionsLocked(true);

        mController.recreate();
        // recreate makes a new activity, so it is read again from the controller.
        final MainActivity activity = mController.get();
        await(() -> current(activity) != null && current(activity).getView() != null);
        assertEquals("Website", current(activity).getItem().getName());
        // The restored item keeps the parent id of the side menu it came from.
        assertEquals("demo:/sidebar", current(activity).getItem().getParentId());
        assertTrue(current(activity).areOptionsLocked());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) activity.findViewById(R.id.drawer)).getDrawerLockMode(GravityCompat.START));
        assertEquals("Website", activity.getTitle().toString());

        activity.onBackPressed();
        // Back from the restored item returns to the home.
        await(() -> current(activity).getItem() instanceof Home.Detailed);
        final LinearLayout zones = (LinearLayout) activity.findViewById(R.id.side_menu);
        await(() -> zones.getChildCount() == 12);
        // The last child of the rebuilt menu is the zone entry for demo.
        assertTrue(zones.getChildAt(11) instanceof MenuMainZoneTextView);
        assertEquals("demo", ((TextView) zones.getChildAt(11)).getText().toString());
        zones.getChildAt(11).performClick();
        // Clicking the zone shows the home again as a single back stack entry.
        await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertTrue(current(activity).getItem() instanceof Home.Detailed);
    }
}
