/*
 * Opens listings the way a user does and checks their list, search, map band and markers, an
 * around-me map and the bus-line buttons. The helpers share the work: openMenuEntry clicks a
 * side-menu entry and waits for its laid-out ListingView, expand taps the map band and steps the
 * clock until the map fills its parent, tap sends a touch onto a marker found by its tag, and
 * title builds one row through the adapter. Each test first clears the route section in
 * Selection.MANAGER; two also feed a location to Locations.LISTENER before launching. The fixed
 * 360 by 640 dp screen is what the height and on-screen checks run against.
 */
package fr.talrira.ui.views;

import static fr.talrira.ui.Start.await;
import static fr.talrira.ui.Start.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Selection;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;
import fr.talrira.ui.Start;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.widgets.MapAndListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * J19 and J20: listings opened from the side menu as a user does: the next page, the search and
 * back to it, the map's band expanded, a marker tapped twice and a recreation; an around-me map;
 * the bus lines' buttons and a line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ListingViewTest {

    /**
     * Twelve children means the menu is fully built, so the index picks the intended entry. The
     * name is read before the click and matched against the new item, so an older ListingView
     * cannot satisfy the wait. A height above zero means layout has run, which the list and map
     * checks need.
     */
    private static ListingView openMenuEntry(MainActivity activity, int index) throws Exception {
        final LinearLayout menu = (LinearLayout) activity.findViewById(R.id.side_menu);
        await(() -> menu.getChildCount() == 12);
        final CharSequence name = ((TextView) menu.getChildAt(index)).getText();
        menu.getChildAt(index).performClick();
        await(() -> name.equals(current(activity).getItem().getName()) && current(activity).getView() instanceof ListingView
                && current(activity).getView().getHeight() > 0);
        return (ListingView) current(activity).getView();
    }

    /**
     * Runs the main looper, the clock going on, until the map fills its parent (the expansion's
     * animation is done).
     */
    private static GoogleMap expand(MapAndListView mapAndList) throws Exception {
        // Child 1 of the MapAndListView is the map's container; a click on it starts the
        // expansion.
        final View map = mapAndList.getChildAt(1);
        map.performClick();
        await(() -> {
            // Each poll advances the main looper by 50 ms so that the animation's frames run. The
            // wait ends only when both the expanded flag and the full height hold.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return mapAndList.isMapExpanded() && map.getHeight() == mapAndList.getHeight();
        });
        // The map is the container's first child, and tap() and showsTheUser() work on that map.
        return (GoogleMap) ((ViewGroup) map).getChildAt(0);
    }

    private static void tap(GoogleMap google, String tag) {
        for (GoogleMap.Marker marker : google.getMarkers()) {
            if (tag.equals(marker.tag)) {
                // The marker's position is converted to screen pixels so that the touch lands
                // where the map drew it. Both events are sent 5 px above that point, with the up
                // event 10 ms after the down event.
                final PointF point = google.toScreenLocation(marker.getPosition());
                google.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y - 5, 0));
                google.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, point.x, point.y - 5, 0));
                return;
            }
        }
        // No marker with the tag means the test fails with the missing tag as the message.
        throw new AssertionError(tag);
    }

    private static String title(ListView list, int position) {
        // The row is built through the adapter with no view to recycle, so its title can be read
        // whether or not the row is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listingPagesSearchAndMapMarkers() throws Exception {
        // Clearing the route section keeps a selection left by another test from changing the
        // listing.
        Selection.MANAGER.setRouteSection(null);
        final ActivityController<MainActivity> controller = Start.launch();
        try {
            final MainActivity activity = controller.get();
            // The places: a header and 20 rows, then the second page at the end of the list.
            ListingView view = openMenuEntry(activity, 1);
            final ListView list = (ListView) view.findViewById(R.id.listing_list);
            assertEquals(21, list.getCount());
            // Selecting the last position reaches the end of the list and so loads the next page:
            // 21 + 3 gives 24.
            list.setSelection(20);
            await(() -> list.getCount() == 24);
            assertEquals("Lighthouse", title(list, 23));

            // The map's band expands on a tap; the first tap on a marker selects it, the second
            // opens the sheet in the detail pager, and back returns to the map, then to the list.
            final MapAndListView mapAndList = (MapAndListView) list.getParent();
            final GoogleMap google = expand(mapAndList);
            // The 23 markers are the rows of both pages, 20 + 3, because the header has no marker.
            assertEquals(23, google.getMarkers().size());
            final ViewFlipper flipper = (ViewFlipper) view.findViewById(R.id.listing_flipper);
            tap(google, "demo:/allsheets/detail/1");
            // The first tap only selects the marker, so the flipper stays on the list at child 0.
            assertEquals(0, flipper.getDisplayedChild());
            tap(google, "demo:/allsheets/detail/1");
            // The second tap shows the last child, the detail pager, and locks the options.
            assertEquals(flipper.getChildCount() - 1, flipper.getDisplayedChild());
            assertTrue(current(activity).areOptionsLocked());
            final ViewGroup pager = (ViewGroup) flipper.getCurrentView();
            // Back is pressed only once the pager's first page has content, so the back handling
            // runs against a built sheet.
            await(() -> pager.getChildCount() > 0 && ((ViewGroup) pager.getChildAt(0)).getChildCount() > 0);
            activity.onBackPressed();
            assertEquals(0, flipper.getDisplayedChild());
            assertFalse(current(activity).areOptionsLocked());
            // The second back collapses the map band instead of leaving the listing.
            activity.onBackPressed();
            assertFalse(mapAndList.isMapExpanded());

            // A row opens its sheet; back shows the listing again with both pages.
            list.performItemClick(null, 1, 1);
            await(() -> "Cathedral".equals(current(activity).getItem().getName()));
            activity.onBackPressed();
            await(() -> current(activity).getView() instanceof ListingView);
            // 24 rows after back shows that the second page was kept, not reloaded from the first.
            assertEquals(24, ((ListView) current(activity).getView().findViewById(R.id.listing_list)).getCount());

            // The search: two letters give a toast, a word gives the places of the category
            // facet's value that match it.
            view = openMenuEntry(activity, 2);
            final TextView search = (TextView) view.findViewById(R.id.listing_search);
            final ListView results = (ListView) view.findViewById(R.id.listing_list);
            // This listing starts with 14 rows, the same count the failed search must leave.
            assertEquals(14, results.getCount());
            // The surrounding spaces leave two letters, which is below the minimum, so the toast
            // appears and the count stays at 14.
            search.setText(" ba ");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            assertEquals(activity.getString(R.string.min_search), ShadowToast.getTextOfLatestToast());
            assertEquals(14, results.getCount());
            // The first facet is the category; its value is set directly on the item, not through
            // the facet's widgets.
            final Listing.Detailed.CheckBoxesFacet category = (Listing.Detailed.CheckBoxesFacet) ((Listing.Detailed) current(activity).getItem()).getFacets().get(0);
            category.setValue(Collections.singleton("monument"));
            search.setText("cafe");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // A count of 1 is the header alone, so no place in that category matches "cafe".
            await(() -> results.getCount() == 1);
            category.setValue(Collections.singleton("dining"));
            // The same word is searched again with the other category value; 2 rows are the header
            // and "River Cafe" at position 1.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            await(() -> results.getCount() == 2);
            assertEquals("River Cafe", title(results, 1));
            // A result opens its sheet; back shows what the field says: the result and its count.
            final String count = ((TextView) view.findViewById(R.id.listing_count)).getText().toString();
            results.performItemClick(null, 1, 1);
            await(() -> "River Cafe".equals(current(activity).getItem().getName()));
            activity.onBackPressed();
            // The wait needs both a ListingView and 2 rows, so the search's results come back
            // rather than the listing's full 14.
            await(() -> current(activity).getView() instanceof ListingView
                    && ((ListView) current(activity).getView().findViewById(R.id.listing_list)).getCount() == 2);
            assertEquals(count, ((TextView) current(activity).getView().findViewById(R.id.listing_count)).getText().toString());

            // Recreated with the detail pager shown, the listing comes back with the options unlocked.
            view = openMenuEntry(activity, 1);
            final GoogleMap again = expand((MapAndListView) view.findViewById(R.id.listing_list).getParent());
            tap(again, "demo:/allsheets/detail/1");
            tap(again, "demo:/allsheets/detail/1");
            assertTrue(current(activity).areOptionsLocked());
            // The activity is recreated while the detail pager is shown and the options are
            // locked.
            controller.recreate();
            await(() -> current(controller.get()).getView() instanceof ListingView);
            assertFalse(current(controller.get()).areOptionsLocked());
            final DrawerLayout drawer = (DrawerLayout) controller.get().findViewById(R.id.drawer);
            // The side drawer must be unlocked too, so it can open again after the recreation.
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        } finally {
            Start.close(controller);
        }
    }

    /**
     * The user is there now; the app launched after it.
     */
    private static ActivityController<MainActivity> launchAt(Location here, double latitude, double longitude) throws Exception {
        // The fix is stamped with the current time and given to the listener before launch, so the
        // app starts knowing where the user is.
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        Locations.LISTENER.onLocationChanged(here);
        // The route section is cleared, as in the first test, before each launch.
        Selection.MANAGER.setRouteSection(null);
        return Start.launch();
    }

    /**
     * Whether the user's place is in the map's view.
     */
    private static boolean showsTheUser(GoogleMap google, Location here) {
        final PointF point = google.toScreenLocation(new LatLng(here.getLatitude(), here.getLongitude()));
        // The bounds include the edges, so a point exactly on the map's border still counts as in
        // view.
        return point.x >= 0 && point.x <= google.getWidth() && point.y >= 0 && point.y <= google.getHeight();
    }

    @Test
    public void aroundMeMapsKeepTheUserInView() throws Exception {
        // The user 1.3 km east of the places.
        final Location here = new Location("gps");
        final ActivityController<MainActivity> controller = launchAt(here, 48.86, 2.366);
        try {
            // The stub listing is read from disk. Its server placeholder is replaced with the test
            // server's URL, and its type is changed from list to aroundme, so the same places
            // build an around-me listing.
            final String json = new String(Files.readAllBytes(new File("stubs/content/demo/listing.json").toPath()), "UTF-8");
            // The built item is posted on the main bus as a loaded detailed item, which opens its
            // ListingView without going through the menu.
            Events.MAIN.post(new Item.DetailedEvent(Builder.Helper.buildDetailed("demo", null,
                    new JSONObject(json.replace("{server}", Start.server().url()).replace("\"type\": \"list\"", "\"type\": \"aroundme\"")), null), null));
            await(() -> current(controller.get()).getView() instanceof ListingView && current(controller.get()).getView().getHeight() > 0);
            final MapAndListView mapAndList = (MapAndListView) current(controller.get()).getView().findViewById(R.id.listing_list).getParent();
            // Both the collapsed band's map and the expanded map must keep the user's point on
            // screen.
            assertTrue(showsTheUser((GoogleMap) ((ViewGroup) mapAndList.getChildAt(1)).getChildAt(0), here));
            assertTrue(showsTheUser(expand(mapAndList), here));
        } finally {
            Start.close(controller);
        }
    }

    @Test
    public void busLinesButtonsInOrderOpenALine() throws Exception {
        // The user is placed within 5 km of the reference point, which the camera check below
        // depends on.
        final ActivityController<MainActivity> controller = launchAt(new Location("gps"), 48.862, 2.351);
        try {
            final MainActivity activity = controller.get();
            final ListingView view = openMenuEntry(activity, 10);
            // Entry 10 opens the Listing2View subtype, which has the line buttons.
            assertTrue(view instanceof Listing2View);
            // The lines come with the list2's bus route selector, which the map waits for.
            await(() -> ((ViewGroup) view.findViewById(R.id.line_buttons_container)).getChildCount() == 3);
            final MapAndListView mapAndList = (MapAndListView) view.findViewById(R.id.listing_list).getParent();
            final GoogleMap google = expand(mapAndList);
            // Within 5 km of the reference point, the expanded map centres on the user.
            assertEquals(48.862, google.getCameraTarget().latitude, 1e-4);
            assertEquals(2.351, google.getCameraTarget().longitude, 1e-4);

            // One button a line, by their stop numbers: line 2 (1, 2), line 3 (3, 4), line 1 (5, 6).
            assertEquals(View.VISIBLE, view.findViewById(R.id.line_buttons).getVisibility());
            final LinearLayout buttons = (LinearLayout) view.findViewById(R.id.line_buttons_container);
            // The expected fills follow the buttons' order. Each fill is read as the default
            // colour of the button's GradientDrawable background.
            final int[] colors = {0xff2e7d32, 0xff1565c0, 0xffc62828};
            assertEquals(colors.length, buttons.getChildCount());
            for (int i = 0; i < colors.length; i++) {
                final ImageView background = (ImageView) buttons.getChildAt(i).findViewById(R.id.line_button_background);
                assertEquals(colors[i], ((GradientDrawable) background.getDrawable()).getColor().getDefaultColor());
            }
            buttons.getChildAt(0).performClick();
            await(() -> current(activity).getItem() instanceof Route.Detailed);
            assertEquals("Line 2", current(activity).getItem().getName());
        } finally {
            Start.close(controller);
        }
    }
}
