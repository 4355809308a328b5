/*
 * Drives RouteMapFragment shown in a plain FragmentActivity, over the sample route with a guide
 * audio added to its bridge, while ShadowLocationManager feeds GPS fixes. A single test runs its
 * steps in a fixed order, and each step relies on the camera, the selection and the last fix left
 * by the one before. First an old fix is planted, then the test checks the markers and pager,
 * centring with the GPS off and fitting, pager and selection staying in step, directions, and the
 * POI dialog opened by a tap and then by the location trigger. It ends by reopening the map near
 * the bridge, fitting a south-to-north route above the bottom bar, and sending a fix to an empty
 * route.
 */
package fr.talrira.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.MapViewV2;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * J17: the route map dialog of the sample route (its bridge given an audio guide): pager and
 * selection in step, directions, centring with the GPS off and fitting, the location trigger that
 * opens the POI dialog with autoplay, and the first page near the user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RouteMapFragmentTest {
    /**
     * This URL is registered with ShadowMediaPlayer so that the trigger's autoplay has a playable
     * source.
     */
    private static final String AUDIO = "http://127.0.0.1/demo/audio/guide.mp3";

    private FragmentActivity mActivity;

    private RouteMapFragment open(Route.Detailed route) {
        Bundle args = new Bundle();
        RouteMapFragment.saveToBundle(args, route);
        RouteMapFragment fragment = new RouteMapFragment();
        fragment.setArguments(args);
        fragment.show(mActivity.getSupportFragmentManager(), RouteMapFragment.TAG);
        // Idling commits the dialog's transaction, so its views exist when the caller reads them.
        idle();
        return fragment;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void locate(ShadowLocationManager manager, double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        // The app's listener takes fixes 5 s apart at least.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        manager.simulateLocation(location);
        idle();
    }

    /**
     * Finds a pager child by its title, since the child order need not follow the adapter's order;
     * a missing title throws an AssertionError that names it.
     */
    private static View page(ViewGroup pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView view = (TextView) pager.getChildAt(i).findViewById(R.id.page_title);
            if (title.contentEquals(view.getText())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void selectsNavigatesCentresTriggersAndStartsNearTheUser() throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File("stubs/content/demo/route.json").toPath()), "UTF-8")
                .replace("{server}", "http://127.0.0.1/"));
        // The audio is added to the second point, the bridge, so the trigger has a track to
        // autoplay.
        json.getJSONArray("pois").getJSONObject(1).getJSONArray("medias")
                .put(new JSONObject().put("type", "audio").put("name", "Guide").put("url", AUDIO));
        Route.Detailed route = Builder.Helper.buildDetailed("demo", "demo:/home", json, null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.get(), Uri.parse(AUDIO)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The device's notification sound, which the trigger plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.get(), Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowLocationManager manager = shadowOf((LocationManager) App.get().getSystemService(Context.LOCATION_SERVICE));
        // No fix of the past hour.
        locate(manager, 48.8543, 2.351, System.currentTimeMillis() - 2 * 3600 * 1000L);
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        RouteMapFragment fragment = open(route);
        View root = fragment.getView();
        MapViewV2<Route.PointOfInterest> map = (MapViewV2<Route.PointOfInterest>) root.findViewById(R.id.map);
        CenteredViewPager pager = (CenteredViewPager) map.findViewById(R.id.map_pager);
        TextView directions = (TextView) map.findViewById(R.id.map_load_more);
        GoogleMap google = (GoogleMap) map.getChildAt(0);
        assertEquals("Old town walk", ((TextView) root.findViewById(R.id.dialog_bar_title)).getText().toString());
        // Start, the three points, finish.
        assertEquals(5, google.getMarkers().size());
        // The pager holds one page per marker, and the first selection is the start.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("start", map.getSelectedItem().getId());
        assertEquals("Directions to the start", directions.getText().toString());

        // Centring with the GPS off warns; fitting stops the centring.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        map.findViewById(R.id.map_center).performClick();
        assertEquals(App.get().getString(R.string.gps_required), ShadowToast.getTextOfLatestToast());
        // The warning leaves auto-centring on; only fitting turns it off below.
        assertTrue(map.isAutoCenterOnMyLocation());
        // Moving the camera to (0, 0) first shows that fitting really moves it back, to within
        // 0.002 of the route's latitude.
        google.moveCamera(new LatLng(0, 0), 3);
        map.findViewById(R.id.map_fit_to_pins).performClick();
        assertFalse(map.isAutoCenterOnMyLocation());
        assertEquals(48.8543, google.getCameraTarget().latitude, 0.002);
        // The GPS is turned back on so that the later fixes can trigger.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Pager and selection in step; directions to the selected point.
        pager.setCurrentItem(1);
        // Page 1 is point A, Cathedral square, and the directions follow the selection.
        assertEquals("Cathedral square", map.getSelectedItem().getName());
        assertEquals("Directions to A", directions.getText().toString());
        idle();
        page(pager, "River cafe").performClick();
        // Tapping a page that is not selected selects it: River cafe is page 3, point B.
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Directions to B", directions.getText().toString());
        directions.performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // daddr carries B's latitude and longitude to four decimals.
        assertEquals("48.8556,2.3522", intent.getData().getQueryParameter("daddr"));

        // A tap on the selected page opens its points in the POI dialog, without autoplay.
        page(pager, "River cafe").performClick();
        // A second tap on the page that is now selected opens the POI dialog instead of selecting
        // it again.
        idle();
        DialogFragment poi = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("POI_DIALOG");
        assertFalse(poi.getArguments().getBoolean("PLAY_AUDIO"));
        // While the POI dialog is open the map stops listening for location events, so a fix
        // cannot open a second dialog; dismissing the dialog registers the map again.
        assertFalse(Events.GEOLOCATION.isRegistered(map));
        poi.dismiss();
        idle();
        assertTrue(Events.GEOLOCATION.isRegistered(map));

        // The user comes near the bridge: it is selected and its dialog opens with autoplay.
        locate(manager, 48.8544, 2.3511, System.currentTimeMillis());
        assertEquals("Old bridge", map.getSelectedItem().getName());
        assertEquals(2, pager.getCurrentItem());
        poi = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("POI_DIALOG");
        assertTrue(poi.getArguments().getBoolean("PLAY_AUDIO"));
        assertEquals(route.getTracks()[0].getPointsOfInterest()[1].getId(), poi.getArguments().getString("POI_ID"));
        poi.dismiss();
        fragment.dismiss();
        idle();

        // Opened again near the bridge, the map starts at its page.
        fragment = open(route);
        map = (MapViewV2<Route.PointOfInterest>) fragment.getView().findViewById(R.id.map);
        // The last fix, by the bridge, is still the known position, so the reopened map starts on
        // page 2.
        assertEquals(2, ((CenteredViewPager) map.findViewById(R.id.map_pager)).getCurrentItem());
        assertEquals("Old bridge", map.getSelectedItem().getName());
        fragment.dismiss();

        // A route from south to north, fitted: every pin lies above the bottom bar (pager and
        // directions) over the map.
        json = new JSONObject("{\"id\": \"/north\", \"type\": \"route\", \"name\": \"North\", \"coordinates\": \"45.75,4.83;45.76,4.83;45.77,4.83\","
                + " \"pois\": [{\"type\": \"stage\", \"name\": \"Bridge\", \"coordinate_index\": 1, \"label\": \"A\", \"geolocation\": {\"latitude\": 45.76, \"longitude\": 4.83}}]}");
        map = (MapViewV2<Route.PointOfInterest>) open(Builder.Helper.buildDetailed("demo", "demo:/home", json, null)).getView().findViewById(R.id.map);
        google = (GoogleMap) map.getChildAt(0);
        int barTop = map.findViewById(R.id.map_bottom_bar).getTop();
        for (GoogleMap.Marker marker : google.getMarkers()) {
            // Each pin's screen y must be at or above the bar's top and at least one icon height
            // below the map's top, so the whole pin stays visible.
            float y = google.toScreenLocation(marker.getPosition()).y;
            assertTrue(y + " under the bar at " + barTop, y <= barTop && y >= marker.getIcon().getHeight());
        }

        // A route with neither points nor coordinates: a fix triggers nothing and fails nothing.
        open(Builder.Helper.buildDetailed("demo", "demo:/home", new JSONObject("{\"id\": \"/empty\", \"type\": \"route\", \"name\": \"Empty\"}"), null));
        locate(manager, 45.76, 4.83, System.currentTimeMillis());
        // No entries under the "Events" log tag means the fix raised nothing while the route was
        // empty.
        assertEquals(0, ShadowLog.getLogsForTag("Events").size());
    }
}
