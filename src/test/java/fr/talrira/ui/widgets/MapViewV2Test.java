/*
 * Drives a MapViewV2, built as a FullMapView over a bare Activity, whose first child is a
 * GoogleMap view, so markers, camera and pixels can be read straight from it. Adapter feeds the
 * route's points and signals changes through its own DataSetObservable, and map wires listeners
 * that log into mEvents. tap sends a down and an up through dispatchTouchEvent, and pixel renders
 * the whole map to read one colour. route() parses the fixture afresh on each call, so two calls
 * give distinct objects with the same ids.
 */
package fr.talrira.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J15: the map widget as the route map dialog drives it: markers from an adapter, a track, tap
 * selection and the second tap, fit, auto-centring on the user and the offline map's tiles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MapViewV2Test {

    /**
     * A route's points, as RouteView and RouteMapFragment give them to the map.
     */
    private static class Adapter implements MapViewV2.MapAdapter<Route.PointOfInterest> {
        /**
         * Kept package-visible so the test can call notifyChanged itself after replacing mItems,
         * making the map read the adapter again.
         */
        final DataSetObservable mObservable = new DataSetObservable();
        Route.PointOfInterest[] mItems;

        Adapter(Route.PointOfInterest[] items) {
            mItems = items;
        }

        public int getCount() { return mItems.length; }
        public Route.PointOfInterest getItem(int index) { return mItems[index]; }
        public Locations.Coordinates getCoordinates(int index) { return getCoordinates(mItems[index]); }
        public Locations.Coordinates getCoordinates(Route.PointOfInterest item) { return new Locations.Coordinates(item.getLatitude(), item.getLongitude()); }
        public int getMarkerHeight() { return 0; }
        public int getMarkerAreaBottomPadding() { return 0; }
        public void registerDataSetObserver(DataSetObserver observer) { mObservable.registerObserver(observer); }
        public void unregisterDataSetObserver(DataSetObserver observer) { mObservable.unregisterObserver(observer); }

        /**
         * Selected pins are drawn taller; the anchor (0.5, 1) puts the bottom centre of the bitmap
         * on the point, so the icon rises above it.
         */
        public AnchoredDrawable getMarkerItemDrawable(Route.PointOfInterest item, boolean selected) {
            return new AnchoredDrawable(MapView.Pin.DEFAULT.createBitmap("demo", 0, item.getId(), selected), 0.5f, 1f);
        }
    }

    /**
     * Every listener call appends one entry; the first test compares the whole log at once, so
     * both order and count matter.
     */
    private final List<String> mEvents = new ArrayList<>();

    private static Route.Detailed route() throws Exception {
        String json = new String(Files.readAllBytes(new File("stubs/content/demo/route.json").toPath()), "UTF-8");
        return Builder.Helper.buildDetailed("demo", "demo:/home", new JSONObject(json.replace("{server}", "http://127.0.0.1/")), null);
    }

    /**
     * Markers are keyed by "poi/" plus the item id, which lets a selection survive an adapter
     * change to new objects with the same ids. The marker click listener returns selected, since
     * ArrayList.add always returns true: a click on an unselected marker returns false, and the
     * map then selects it. fit runs before the view is attached, and idling the main looper lets
     * posted work finish before the map is returned.
     */
    private MapViewV2<Route.PointOfInterest> map(Adapter adapter, boolean realMarkers) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MapViewV2<Route.PointOfInterest> map = new FullMapView<Route.PointOfInterest>(activity, R.id.map) {
            @Override
            protected String getMarkerKey(Route.PointOfInterest item) {
                return "poi/" + item.getId();
            }

            @Override
            protected boolean getForceUseRealMarkers() {
                return realMarkers;
            }
        };
        map.setAdapter(adapter);
        map.setOnSelectionChangedListener(item -> mEvents.add("selected " + (item == null ? null : item.getId())));
        map.setOnMarkerClickListener((item, selected) -> mEvents.add("click " + item.getId() + " " + selected) && selected);
        map.setOnClickListener(v -> mEvents.add("map"));
        map.fit(false);
        activity.setContentView(map);
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /**
     * The up event comes 10 ms after the down at the same point, so the GoogleMap sees no movement
     * beyond its touch slop and treats the pair as a tap.
     */
    private static void tap(GoogleMap map, PointF point) {
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    /**
     * Renders the whole map into a fresh bitmap, which runs onDraw and so asks the tile provider
     * for tiles, and returns the colour at (x, y).
     */
    private static int pixel(GoogleMap map, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void showsSelectsFitsCentresAndDrawsOfflineTiles() throws Exception {
        Route.Detailed route = route();
        Route.PointOfInterest[] pois = route.getTracks()[0].getPointsOfInterest();
        MapViewV2<Route.PointOfInterest> map = map(new Adapter(pois), false);
        PolylineOptions track = new PolylineOptions().color(route.getTracks()[0].getColor()).width(8);
        for (Locations.Coordinates coordinates : route.getTracks()[0].getCoordinates()) {
            track.add(new LatLng(coordinates.latitude, coordinates.longitude));
        }
        map.addShape(track, true);
        map.fit(false, true);
        GoogleMap google = (GoogleMap) map.getChildAt(0);
        assertEquals(3, google.getMarkers().size());

        // Fit: every point on the screen.
        for (Route.PointOfInterest poi : pois) {
            PointF p = google.toScreenLocation(new LatLng(poi.getLatitude(), poi.getLongitude()));
            assertTrue(p.x > 0 && p.x < google.getWidth() && p.y > 0 && p.y < google.getHeight());
        }

        // Taps just above a pin's tip: the first selects, the second reaches the listener as such.
        PointF second = google.toScreenLocation(new LatLng(pois[1].getLatitude(), pois[1].getLongitude()));
        // Marker icons are anchored at their bottom centre, so 8 pixels above the position lies
        // inside the pin as long as the pin is taller than 8 pixels.
        second.offset(0, -8);
        tap(google, second);
        tap(google, second);
        assertSame(pois[1], map.getSelectedItem());
        map.selectItem(pois[2]);
        map.performItemClick(pois[2]);
        tap(google, new PointF(5, 5));
        // Trace: the first tap on pois[1] logs a click with false, and that false lets the map
        // select it; the second tap logs a click with true. selectItem(pois[2]) only fires the
        // selection listener, performItemClick(pois[2]) then reports it as already selected, and
        // the tap at (5, 5) hits no marker and reaches the map's click listener.
        assertEquals("[click 2 false, selected 2, click 2 true, selected 3, click 3 true, map]", mEvents.toString());

        // My location: auto-centring follows the new fix.
        Location location = new Location("gps");
        location.setLatitude(48.86);
        location.setLongitude(2.35);
        location.setTime(System.currentTimeMillis());
        map.setAutoCenterOnMyLocation(true);
        Locations.LISTENER.onLocationChanged(location);
        assertEquals(48.86, google.getCameraTarget().latitude, 1e-6);
        assertEquals(location, map.getMyLocation());

        // Offline tiles: none without the source's archive, its tile with it (zoom 1, x 0, y 0: green).
        map.setAutoCenterOnMyLocation(false);
        map.setCenterAndZoom(0, 0, 1, false);
        int x = google.getWidth() / 2 - 20, y = google.getHeight() / 2 - 20;
        // 0xffe8e4dc is the fill the GoogleMap paints under its tiles, so this pixel shows that no
        // tile was drawn at zoom 1 before the archive exists.
        assertEquals(0xffe8e4dc, pixel(google, x, y));
        File archive = new File(App.get().getFilesDir(), "v78/offline/map/demo_2017-08-03.mbtiles");
        archive.getParentFile().mkdirs();
        // Files.copy throws FileAlreadyExistsException if the archive is already there, so this
        // needs a files folder without it.
        Files.copy(new File("stubs/content/demo/map/demo_2017-08-03.mbtiles").toPath(), archive.toPath());
        OfflineMap.DATA.start();
        assertEquals(0xff3ca050, pixel(google, x, y));
    }

    @Test
    public void markersFollowTheAdapterTheSelectionAndTheMarkerMode() throws Exception {
        Route.PointOfInterest[] pois = route().getTracks()[0].getPointsOfInterest();
        Adapter adapter = new Adapter(pois);
        MapViewV2<Route.PointOfInterest> map = map(adapter, false);
        GoogleMap google = (GoogleMap) map.getChildAt(0);
        map.selectItem(pois[0]);
        // Markers are taken to follow adapter order, so marker 0 is the marker of pois[0], now
        // selected and taller than marker 1's.
        int selected = google.getMarkers().get(0).getIcon().getHeight();
        assertTrue(selected > google.getMarkers().get(1).getIcon().getHeight());

        // A new adapter content keeps the selection by key, and drops it with its item.
        adapter.mItems = route().getTracks()[0].getPointsOfInterest();
        adapter.mObservable.notifyChanged();
        assertSame(adapter.mItems[0], map.getSelectedItem());
        // Only the former second point remains, so the selected key is gone and the selection
        // becomes null.
        adapter.mItems = new Route.PointOfInterest[]{adapter.mItems[1]};
        adapter.mObservable.notifyChanged();
        assertEquals(null, map.getSelectedItem());

        // Dots while real markers are not used, unless the map forces them.
        map.setForceNotUseRealMarkers(true);
        // Against half the selected height, the dot icons must be markedly smaller than pins.
        assertTrue(google.getMarkers().get(0).getIcon().getHeight() < selected / 2);
        MapViewV2<Route.PointOfInterest> forced = map(adapter, true);
        forced.setForceNotUseRealMarkers(true);
        // google is still the first map's view: it now shows one marker, since the adapter holds
        // one point. The second map shares that adapter and forces real markers, so its marker
        // keeps pin size despite setForceNotUseRealMarkers.
        assertEquals(1, google.getMarkers().size());
        assertFalse(((GoogleMap) forced.getChildAt(0)).getMarkers().get(0).getIcon().getHeight() < selected / 2);
    }

    @Test
    public void pinsTellKindSelectionLabelAndMarkApart() {
        Bitmap plain = MapView.Pin.DEFAULT.createBitmap("demo", 0, "1", false);
        // Selection makes the pin taller, while a different label or the extra last flag changes
        // its pixels.
        assertTrue(MapView.Pin.DEFAULT.createBitmap("demo", 0, "1", true).getHeight() > plain.getHeight());
        assertFalse(plain.sameAs(MapView.Pin.DEFAULT.createBitmap("demo", 0, "2", false)));
        assertFalse(plain.sameAs(MapView.Pin.DEFAULT.createBitmap("demo", 0, "1", false, true)));
        // The head's fill, left of its label: the source's colour, a given one, start green, finish red.
        int x = plain.getWidth() / 5, y = plain.getWidth() / 2;
        assertEquals(App.Colors.MAIN.getColor("demo"), plain.getPixel(x, y));
        assertEquals(0xff00ff00, MapView.Pin.STAGE.createBitmap("demo", 0xff00ff00, "1", false).getPixel(x, y));
        assertEquals(0xff2e7d32, MapView.Pin.START.createBitmap("demo", 0, null, false).getPixel(x, y));
        assertEquals(0xffc62828, MapView.Pin.FINISH.createBitmap("demo", 0, null, false).getPixel(x, y));
    }
}
