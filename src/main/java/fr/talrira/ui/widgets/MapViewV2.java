/*
 * Keeps the GoogleMap view in step with an adapter and a selection. Any change in the adapter
 * rebuilds every marker from scratch, keyed by getMarkerKey. The selection is held as a key, so it
 * survives those rebuilds, and a change of selection only redraws the icons of the two markers
 * involved. Tracks are kept as their PolylineOptions so they can be removed and, for the ones
 * added for fitting, taken into camera fits. fit waits for the first layout while the map has no
 * size, and location events arrive only between onAttached and onDetached.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.ui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of the items of a MapAdapter, on a GoogleMap view: one marker per item
 * with coordinates, known by its getMarkerKey, tracks added with addShape, and one selected item
 * that follows marker taps, selectItem and performItemClick. The camera fits the markers and
 * tracks, or centres on a point or on the user's location; the tiles come from the offline map
 * archive of the app's source (OfflineMap) when there is one.
 */
public class MapViewV2<T> extends AttachDetachFrameLayout {
    /**
     * Largest zoom that fit gives, so that one marker or close ones are not shown at street level.
     */
    private static final float MAX_FIT_ZOOM = 16f;
    /**
     * How old a location fix may be and still count as the user's location: an hour.
     */
    private static final long MAX_LOCATION_AGE = 60 * 60 * 1000L;

    public interface MapAdapter<T> {
        int getCount();

        T getItem(int index);

        /**
         * Null where the item has no coordinates: it then gets no marker.
         */
        Locations.Coordinates getCoordinates(int index);

        Locations.Coordinates getCoordinates(@NotNull T item);

        @NotNull
        AnchoredDrawable getMarkerItemDrawable(@NotNull T item, boolean selected);

        /**
         * Room, in pixels, that fitting leaves above the markers and below them.
         */
        int getMarkerHeight();

        int getMarkerAreaBottomPadding();

        void registerDataSetObserver(@NotNull DataSetObserver observer);

        void unregisterDataSetObserver(@NotNull DataSetObserver observer);

        /**
         * A marker image, a bitmap or else a drawable resource (a point row's pin; the map's
         * markers take bitmaps), with the point of it (in fractions of its width and height) that
         * sits on the item's coordinates.
         */
        class AnchoredDrawable {
            public final Bitmap bitmap;
            public final int drawableRes;
            public final float anchorU;
            public final float anchorV;

            public AnchoredDrawable(@NotNull Bitmap bitmap, float anchorU, float anchorV) {
                this.bitmap = bitmap;
                this.drawableRes = 0;
                this.anchorU = anchorU;
                this.anchorV = anchorV;
            }

            public AnchoredDrawable(int drawableRes, float anchorU, float anchorV) {
                this.bitmap = null;
                this.drawableRes = drawableRes;
                this.anchorU = anchorU;
                this.anchorV = anchorV;
            }
        }
    }

    public interface OnMarkerClickListener<T> {
        /**
         * A tap on the item's marker, or performItemClick; alreadySelected tells a tap on the
         * selected item. Returning false lets the map select an item that was not selected.
         */
        boolean onMarkerItemClick(@NotNull T item, boolean alreadySelected);
    }

    public interface OnSelectionChangedListener<T> {
        /**
         * The new selected item, null when none is.
         */
        void onSelectionChanged(T selectedItem);
    }

    private final GoogleMap mMap;
    private MapAdapter<T> mAdapter;
    /**
     * Every adapter item by key, in adapter order, including items without coordinates. With
     * duplicate keys, the later item replaces the earlier one.
     */
    private final Map<String, T> mItems = new LinkedHashMap<>();
    /**
     * Markers by key, only for items that have coordinates.
     */
    private final Map<String, GoogleMap.Marker> mMarkers = new HashMap<>();
    /**
     * Every drawn track, kept so that clearShapes can remove each one.
     */
    private final List<PolylineOptions> mShapes = new ArrayList<>();
    private final List<PolylineOptions> mFitShapes = new ArrayList<>();
    private T mSelectedItem;
    /**
     * The selection lives in this key; mSelectedItem is refreshed from mItems whenever the adapter
     * changes.
     */
    private String mSelectedKey;
    private OnMarkerClickListener<T> mOnMarkerClickListener;
    private OnSelectionChangedListener<T> mOnSelectionChangedListener;
    private boolean mAutoCenterOnMyLocation;
    private boolean mZoomOnResize;
    private boolean mForceNotUseRealMarkers;
    /**
     * One dot bitmap, drawn the first time it is needed and shared by every marker while dots are
     * shown.
     */
    private Bitmap mDot;
    // A fit asked for before the view had a size, done at the first layout.
    private Boolean mPendingFit;
    /**
     * The size seen at the last layout, 0 until the first layout.
     */
    private int mWidth;
    private int mHeight;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any change rebuilds all markers, whatever changed.
            updateMarkers();
        }

        @Override
        public void onInvalidated() {
            updateMarkers();
        }
    };

    // Its own subscriber, so that a subclass may handle Locations.Event itself.
    private final Object mLocationSubscriber = new Object() {
        public void onEventMainThread(@NotNull Locations.Event event) {
            onMyLocation(event.location);
        }
    };

    public MapViewV2(@NotNull Context context) {
        this(context, null);
    }

    public MapViewV2(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
        mMap = new GoogleMap(context);
        // The map is added first, so it lies under any view added to this frame later.
        addView(mMap, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMap.setTileProvider(new GoogleMap.TileProvider() {
            @Override
            public byte[] getTile(int x, int y, int zoom) {
                // The source is read on every tile request, so tiles loaded after a change of
                // source come from the new source's archive.
                String source = App.get().getSource();
                return OfflineMap.DATA.getArchiveVersion(source) == -1 ? null : OfflineMap.DATA.getTileData(source, x, y, zoom);
            }
        });
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public void onMarkerClick(GoogleMap.Marker marker) {
                // The tag is the marker key that updateMarkers gives to addMarker, which leads
                // from the marker back to its item.
                T item = mItems.get((String) marker.tag);
                // A disabled map takes a tap on a marker as a tap on the map.
                if (isEnabled() && item != null) {
                    performItemClick(item);
                } else {
                    performClick();
                }
            }
        });
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                performClick();
            }
        });
    }

    /**
     * The key of the item's marker; items of one key share a marker, and the selection keeps to
     * its key when the adapter changes. By default each item object is its own key.
     */
    @NotNull
    protected String getMarkerKey(@NotNull T item) {
        // Equal but distinct objects get distinct default keys. With the default key, a selection
        // survives an adapter change only if the adapter returns the same object again.
        return item.getClass().getName() + "@" + System.identityHashCode(item);
    }

    /**
     * Whether the markers show the adapter's drawables even while setForceNotUseRealMarkers asks
     * for plain dots.
     */
    protected boolean getForceUseRealMarkers() {
        return false;
    }

    /**
     * Whether the selected item's marker shows the adapter's selected drawable.
     */
    protected boolean displaySelections() {
        return true;
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        // Reattaching does not register the subscriber a second time.
        if (!Events.GEOLOCATION.isRegistered(mLocationSubscriber)) {
            Events.GEOLOCATION.register(mLocationSubscriber);
        }
        // A known recent location is shown at once, without waiting for the next event.
        Location location = getMyLocation();
        if (location != null) {
            onMyLocation(location);
        }
    }

    @Override
    protected void onDetached() {
        Events.GEOLOCATION.unregister(mLocationSubscriber);
        super.onDetached();
    }

    // Adapter and markers.

    public void setAdapter(MapAdapter<T> adapter) {
        if (mAdapter != null) {
            // From here on, changes in the old adapter no longer rebuild this map.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        // This also runs with a null adapter, which removes every marker.
        updateMarkers();
    }

    private void updateMarkers() {
        for (GoogleMap.Marker marker : mMarkers.values()) {
            marker.remove();
        }
        mMarkers.clear();
        mItems.clear();
        // Markers are removed and rebuilt rather than updated, so each change costs one addMarker
        // per item with coordinates.
        for (int i = 0, n = mAdapter == null ? 0 : mAdapter.getCount(); i < n; i++) {
            T item = mAdapter.getItem(i);
            String key = getMarkerKey(item);
            mItems.put(key, item);
            Locations.Coordinates coordinates = mAdapter.getCoordinates(i);
            // With duplicate keys, the first item that has coordinates gets the single marker,
            // drawn with its own image.
            if (coordinates != null && !mMarkers.containsKey(key)) {
                boolean selected = key.equals(mSelectedKey);
                MapAdapter.AnchoredDrawable image = getMarkerImage(item, selected);
                GoogleMap.Marker marker = mMap.addMarker(new LatLng(coordinates.latitude, coordinates.longitude),
                        image.bitmap, image.anchorU, image.anchorV, key);
                // The selected marker is drawn above the others.
                marker.setZIndex(selected ? 1 : 0);
                mMarkers.put(key, marker);
            }
        }
        if (mSelectedKey != null) {
            T item = mItems.get(mSelectedKey);
            // If the selected key is no longer in the adapter, the selection is cleared and the
            // listener hears null. If the key is still there, the selection stays without any call
            // and points at the adapter's current object.
            if (item == null) {
                selectItem(null);
            } else {
                mSelectedItem = item;
            }
        }
    }

    private boolean useRealMarkers() {
        // A subclass that forces real markers wins over setForceNotUseRealMarkers.
        return getForceUseRealMarkers() || !mForceNotUseRealMarkers;
    }

    /**
     * The marker's image: the adapter's bitmap, or a dot while dots stand for them.
     */
    @NotNull
    private MapAdapter.AnchoredDrawable getMarkerImage(@NotNull T item, boolean selected) {
        if (!useRealMarkers()) {
            if (mDot == null) {
                // The dot is 8 dp across and anchored at its centre; at density 2 it is 16 px.
                int size = Math.round(8 * getResources().getDisplayMetrics().density);
                mDot = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(App.Colors.MAIN.getColor(App.get().getSource()));
                new Canvas(mDot).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            }
            // Dots look the same whether selected or not.
            return new MapAdapter.AnchoredDrawable(mDot, 0.5f, 0.5f);
        }
        return mAdapter.getMarkerItemDrawable(item, selected && displaySelections());
    }

    /**
     * Dots stand for the markers while forced, unless getForceUseRealMarkers says otherwise.
     */
    public void setForceNotUseRealMarkers(boolean force) {
        if (mForceNotUseRealMarkers != force) {
            mForceNotUseRealMarkers = force;
            // Only a real change rebuilds the markers.
            updateMarkers();
        }
    }

    // Selection.

    public T getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Selects the item (null for none) and tells the OnSelectionChangedListener when it changes.
     */
    public void selectItem(T item) {
        String key = item == null ? null : getMarkerKey(item);
        // Selecting the same key again only swaps in the new object: no icon changes, and the
        // listener is not told.
        if (key == null ? mSelectedKey == null : key.equals(mSelectedKey)) {
            mSelectedItem = item;
            return;
        }
        // Only the old and the new markers get new icons, and the new one is raised above the
        // rest.
        setMarkerSelected(mSelectedKey, false);
        mSelectedKey = key;
        mSelectedItem = item;
        setMarkerSelected(key, true);
        if (mOnSelectionChangedListener != null) {
            mOnSelectionChangedListener.onSelectionChanged(item);
        }
    }

    private void setMarkerSelected(String key, boolean selected) {
        GoogleMap.Marker marker = key == null ? null : mMarkers.get(key);
        T item = key == null ? null : mItems.get(key);
        // An item without coordinates has no marker, so its selection is recorded but nothing is
        // redrawn.
        if (marker != null && item != null) {
            marker.setIcon(getMarkerImage(item, selected).bitmap);
            marker.setZIndex(selected ? 1 : 0);
        }
    }

    public void deselectAll() {
        selectItem(null);
    }

    /**
     * What a tap on the item's marker does: the OnMarkerClickListener hears of it, then an item
     * that was not selected is selected unless the listener handled the tap.
     */
    public void performItemClick(@NotNull T item) {
        String key = getMarkerKey(item);
        boolean selected = key.equals(mSelectedKey);
        // The listener is asked first. If it returns true, the selection stays as it was, and a
        // tap on the already selected item never changes it.
        boolean handled = mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerItemClick(item, selected);
        if (!handled && !selected) {
            selectItem(item);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener<T> listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener<T> listener) {
        mOnSelectionChangedListener = listener;
    }

    // Tracks.

    /**
     * Draws a track; with fit true, fit shows all of its points.
     */
    public void addShape(@NotNull PolylineOptions options, boolean fit) {
        mMap.addPolyline(options);
        // The same options object is kept, because removePolyline takes it to find the track.
        mShapes.add(options);
        if (fit) {
            mFitShapes.add(options);
        }
    }

    public void clearShapes() {
        for (PolylineOptions options : mShapes) {
            mMap.removePolyline(options);
        }
        mShapes.clear();
        mFitShapes.clear();
    }

    // Camera.

    public void fit(boolean supportMyPosition) {
        fit(supportMyPosition, false);
    }

    /**
     * Shows all markers and the tracks added for fitting, with the user's location too when
     * supportMyPosition is true and it is known. Before the view has a size, it is done at its
     * first layout. The GoogleMap camera moves at once, animation or not.
     */
    public void fit(boolean supportMyPosition, boolean animation) {
        if (mMap.getWidth() == 0 || mMap.getHeight() == 0) {
            // Only supportMyPosition is kept, and the waiting fit runs at the first layout without
            // animation.
            mPendingFit = supportMyPosition;
            return;
        }
        mPendingFit = null;
        List<LatLng> points = new ArrayList<>();
        // The marker room is the larger of the adapter's value and the tallest icon on the map: 40
        // from the adapter and an icon 99 px tall give 99.
        int markerHeight = mAdapter == null ? 0 : mAdapter.getMarkerHeight();
        for (GoogleMap.Marker marker : mMarkers.values()) {
            points.add(marker.getPosition());
            markerHeight = Math.max(markerHeight, marker.getIcon().getHeight());
        }
        for (PolylineOptions options : mFitShapes) {
            points.addAll(options.getPoints());
        }
        Location location = supportMyPosition ? getMyLocation() : null;
        if (location != null) {
            points.add(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        // With no markers, no tracks for fitting and no location, the camera stays where it is,
        // and any waiting fit has already been dropped.
        if (points.isEmpty()) {
            return;
        }
        // Starting each bound at its opposite extreme lets the first point set all four. Points
        // (45.1, 5.7) and (45.3, 5.9) give south 45.1, north 45.3, west 5.7 and east 5.9.
        double south = 90, west = 180, north = -90, east = -180;
        for (LatLng point : points) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
        }
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        // The markers stay above the bottom bar that lies over the map, if the adapter asks for less.
        View bar = findViewById(R.id.map_bottom_bar);
        int barHeight = bar != null && bar.getVisibility() == VISIBLE ? bar.getHeight() : 0;
        // At density 2, padding is 32. A visible 120 px bar against an adapter bottom padding of
        // 80 gives a bottom of 32 + 120 = 152.
        int bottom = padding + Math.max(barHeight, mAdapter == null ? 0 : mAdapter.getMarkerAreaBottomPadding());
        // markerHeight is added to the second padding, as the room above the markers that
        // getMarkerHeight describes.
        mMap.moveCamera(new LatLng(south, west), new LatLng(north, east), padding, padding + markerHeight, padding, bottom);
        // A single marker, or markers close together, give a tiny box and a deep zoom, so the
        // camera is moved back out to 16 around the same target.
        if (mMap.getZoom() > MAX_FIT_ZOOM) {
            mMap.moveCamera(mMap.getCameraTarget(), MAX_FIT_ZOOM);
        }
    }

    /**
     * The fit that follows a change of the view's size.
     */
    public void fitOnResize(boolean supportMyPosition, boolean animation) {
        // Subclasses can override this hook to fit differently after a resize; here it is a plain
        // fit.
        fit(supportMyPosition, animation);
    }

    /**
     * Whether a change of the view's size fits the map again (fitOnResize).
     */
    public void setZoomOnResize(boolean zoomOnResize) {
        mZoomOnResize = zoomOnResize;
    }

    public void setCenterAndZoom(float latitude, float longitude, float zoom, boolean animation) {
        // An explicit centre cancels any waiting fit, so the first layout does not move the camera
        // away from it.
        mPendingFit = null;
        mMap.moveCamera(new LatLng(latitude, longitude), zoom);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super lays out the map first, so a fit started from here sees the map's new size.
        super.onLayout(changed, left, top, right, bottom);
        // A layout that keeps the same size does nothing.
        if (right - left == mWidth && bottom - top == mHeight) {
            return;
        }
        // The first layout does not count as a resize, so it only runs a waiting fit.
        boolean resized = mWidth > 0 && mHeight > 0;
        mWidth = right - left;
        mHeight = bottom - top;
        if (mPendingFit != null) {
            // A waiting fit takes the place of the resize fit.
            fit(mPendingFit, false);
        } else if (resized && mZoomOnResize) {
            // The resize fit leaves the user's location out.
            fitOnResize(false, false);
        }
    }

    // My location and layers.

    /**
     * The user's last location fix of the past hour, else null.
     */
    public Location getMyLocation() {
        return Locations.LISTENER.getLocation(System.currentTimeMillis(), MAX_LOCATION_AGE);
    }

    private void onMyLocation(@NotNull Location location) {
        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.setMyLocation(point);
        if (mAutoCenterOnMyLocation) {
            // The zoom is kept and only the centre moves.
            mMap.moveCamera(point, mMap.getZoom());
        }
    }

    public boolean isAutoCenterOnMyLocation() {
        return mAutoCenterOnMyLocation;
    }

    /**
     * While on, the map centres on each new location of the user, and at once on a known one.
     */
    public void setAutoCenterOnMyLocation(boolean autoCenter) {
        mAutoCenterOnMyLocation = autoCenter;
        Location location = getMyLocation();
        // Turning auto-centring off leaves the camera where it is.
        if (autoCenter && location != null) {
            onMyLocation(location);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMap.setMyLocationEnabled(enabled);
    }

    public void setCompass(boolean enabled) {
        mMap.setCompassEnabled(enabled);
    }
}
