/*
 * Draws markers, polylines, tiles, a my-location dot and a compass through one projection from a
 * camera centre and zoom. Unlike the Maps SDK's GoogleMap, a final class reached through a MapView
 * or map fragment and never a View itself, this class is the view. Markers, camera moves and icons
 * here take plain LatLng, Bitmap and number arguments, where the SDK takes MarkerOptions,
 * CameraUpdate and BitmapDescriptor.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the Google Maps view that MapViewV2 drives (play-services-maps is not served
 * here). It draws, in Web Mercator, the 256-pixel XYZ tiles that its tile provider gives for the
 * camera's zoom, polylines as straight segments, marker bitmaps at their anchors, a my-location dot
 * and a compass mark. Its camera is a centre and a zoom, with no rotation or tilt, and it moves at
 * once. It has no gestures but a tap, which goes to the topmost marker under it, else to the map.
 */
public class GoogleMap extends View {
    public static final float MIN_ZOOM = 0f;
    public static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    /**
     * Gives a tile's image bytes (PNG or JPEG), or null where there is none.
     */
    public interface TileProvider {
        /**
         * Returns raw bytes or null here; the SDK's TileProvider returns a Tile holding width,
         * height and data, with TileProvider.NO_TILE for a missing tile.
         */
        byte[] getTile(int x, int y, int zoom);
    }

    public interface OnMarkerClickListener {
        /**
         * Returns nothing here, so a listener cannot consume the click and a tap does nothing
         * more; in the SDK onMarkerClick returns a boolean, and false lets the map centre on the
         * marker and open its info window.
         */
        void onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /**
     * A bitmap at a position; the anchor is the bitmap's point, in fractions of its size, that
     * sits on the position. Markers of a higher z-index are drawn above and tapped first.
     */
    public final class Marker {
        private final LatLng mPosition;
        private final float mAnchorU;
        private final float mAnchorV;
        private Bitmap mIcon;
        private float mZIndex;
        public final Object tag;

        private Marker(LatLng position, Bitmap icon, float anchorU, float anchorV, Object tag) {
            mPosition = position;
            mIcon = icon;
            mAnchorU = anchorU;
            mAnchorV = anchorV;
            this.tag = tag;
        }

        public LatLng getPosition() {
            return mPosition;
        }

        public Bitmap getIcon() {
            return mIcon;
        }

        public void setIcon(Bitmap icon) {
            mIcon = icon;
            invalidate();
        }

        public void setZIndex(float zIndex) {
            mZIndex = zIndex;
            invalidate();
        }

        public void remove() {
            mMarkers.remove(this);
            invalidate();
        }

        private RectF bounds() {
            PointF p = toScreenLocation(mPosition);
            float left = p.x - mAnchorU * mIcon.getWidth();
            float top = p.y - mAnchorV * mIcon.getHeight();
            return new RectF(left, top, left + mIcon.getWidth(), top + mIcon.getHeight());
        }
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private final Map<String, Bitmap> mTiles = new HashMap<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float mTileSize;
    private final int mTouchSlop;
    private TileProvider mTileProvider;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2f;
    private boolean mMyLocationEnabled;
    private boolean mCompassEnabled;
    private LatLng mMyLocation;
    private float mDownX;
    private float mDownY;

    public GoogleMap(Context context) {
        super(context);
        mTileSize = 256 * getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public Marker addMarker(LatLng position, Bitmap icon, float anchorU, float anchorV, Object tag) {
        Marker marker = new Marker(position, icon, anchorU, anchorV, tag);
        mMarkers.add(marker);
        invalidate();
        return marker;
    }

    /**
     * Returns the internal list itself; the SDK's GoogleMap has no method that lists its markers.
     */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
        invalidate();
    }

    public void removePolyline(PolylineOptions options) {
        mPolylines.remove(options);
        invalidate();
    }

    public void setTileProvider(TileProvider provider) {
        mTileProvider = provider;
        mTiles.clear();
        invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        invalidate();
    }

    /**
     * Where the my-location layer puts its dot; the device's location comes from the app.
     */
    public void setMyLocation(LatLng location) {
        mMyLocation = location;
        invalidate();
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
        invalidate();
    }

    // Camera.

    public void moveCamera(LatLng target, float zoom) {
        mTarget = new LatLng(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, target.latitude)), target.longitude);
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        invalidate();
    }

    /**
     * Shows the box from southwest to northeast as large as fits inside the view less the given
     * paddings, in pixels.
     */
    public void moveCamera(LatLng southwest, LatLng northeast, int left, int top, int right, int bottom) {
        double x0 = x(southwest.longitude), x1 = x(northeast.longitude);
        double y0 = y(northeast.latitude), y1 = y(southwest.latitude);
        double width = Math.max(1, getWidth() - left - right), height = Math.max(1, getHeight() - top - bottom);
        double scale = Math.min(width / Math.max(1e-12, x1 - x0), height / Math.max(1e-12, y1 - y0));
        float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale / mTileSize) / Math.log(2)));
        double size = mTileSize * Math.pow(2, zoom);
        // The box's centre sits in the middle of the padded area, not of the view.
        double cx = (x0 + x1) / 2 - (left - right) / 2.0 / size;
        double cy = (y0 + y1) / 2 - (top - bottom) / 2.0 / size;
        moveCamera(new LatLng(latitude(cy), cx * 360 - 180), zoom);
    }

    public LatLng getCameraTarget() {
        return mTarget;
    }

    public float getZoom() {
        return mZoom;
    }

    // Projection: x and y in [0, 1] across the Web Mercator world.

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private double worldSize() {
        return mTileSize * Math.pow(2, mZoom);
    }

    public PointF toScreenLocation(LatLng point) {
        double size = worldSize();
        return new PointF((float) ((x(point.longitude) - x(mTarget.longitude)) * size + getWidth() / 2f),
                (float) ((y(point.latitude) - y(mTarget.latitude)) * size + getHeight() / 2f));
    }

    public LatLng fromScreenLocation(float sx, float sy) {
        double size = worldSize();
        return new LatLng(latitude(y(mTarget.latitude) + (sy - getHeight() / 2f) / size),
                (x(mTarget.longitude) + (sx - getWidth() / 2f) / size) * 360 - 180);
    }

    // Drawing.

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xffe8e4dc);
        drawTiles(canvas);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        for (PolylineOptions polyline : mPolylines) {
            Path path = new Path();
            for (LatLng point : polyline.getPoints()) {
                PointF p = toScreenLocation(point);
                if (path.isEmpty()) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            mPaint.setColor(polyline.getColor());
            mPaint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, mPaint);
        }

        float density = getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.FILL);
        if (mMyLocationEnabled && mMyLocation != null) {
            PointF p = toScreenLocation(mMyLocation);
            mPaint.setColor(0xffffffff);
            canvas.drawCircle(p.x, p.y, 8 * density, mPaint);
            mPaint.setColor(0xff1e88e5);
            canvas.drawCircle(p.x, p.y, 6 * density, mPaint);
        }

        for (Marker marker : sortedMarkers()) {
            RectF bounds = marker.bounds();
            canvas.drawBitmap(marker.mIcon, bounds.left, bounds.top, mPaint);
        }

        if (mCompassEnabled) {
            // North up: a red needle to the north, a grey one to the south.
            float r = 16 * density, cx = 8 * density + r, cy = cx;
            mPaint.setColor(0xe0ffffff);
            canvas.drawCircle(cx, cy, r, mPaint);
            Path north = new Path();
            north.moveTo(cx, cy - r * 0.8f);
            north.lineTo(cx + r * 0.3f, cy);
            north.lineTo(cx - r * 0.3f, cy);
            north.close();
            mPaint.setColor(0xffe53935);
            canvas.drawPath(north, mPaint);
            canvas.save();
            canvas.rotate(180, cx, cy);
            mPaint.setColor(0xff9e9e9e);
            canvas.drawPath(north, mPaint);
            canvas.restore();
        }
    }

    private void drawTiles(Canvas canvas) {
        if (mTileProvider == null) {
            return;
        }
        int zoom = (int) Math.floor(mZoom);
        int count = 1 << zoom;
        // A tile of the tiles' zoom is drawn this large at the camera's zoom.
        float size = (float) (mTileSize * Math.pow(2, mZoom - zoom));
        double cx = x(mTarget.longitude) * count, cy = y(mTarget.latitude) * count;
        int x0 = (int) Math.floor(cx - getWidth() / 2f / size), x1 = (int) Math.floor(cx + getWidth() / 2f / size);
        int y0 = Math.max(0, (int) Math.floor(cy - getHeight() / 2f / size));
        int y1 = Math.min(count - 1, (int) Math.floor(cy + getHeight() / 2f / size));
        if (mTiles.size() > 64) {
            mTiles.clear();
        }
        for (int ty = y0; ty <= y1; ty++) {
            for (int tx = x0; tx <= x1; tx++) {
                // The world repeats east and west.
                int x = ((tx % count) + count) % count;
                String key = zoom + "/" + x + "/" + ty;
                Bitmap tile = mTiles.get(key);
                if (tile == null) {
                    byte[] data = mTileProvider.getTile(x, ty, zoom);
                    tile = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (tile != null) {
                        mTiles.put(key, tile);
                    }
                }
                if (tile != null) {
                    float left = (float) ((tx - cx) * size + getWidth() / 2f);
                    float top = (float) ((ty - cy) * size + getHeight() / 2f);
                    canvas.drawBitmap(tile, null, new RectF(left, top, left + size, top + size), mPaint);
                }
            }
        }
    }

    private List<Marker> sortedMarkers() {
        List<Marker> markers = new ArrayList<>(mMarkers);
        // Stable: markers of one z-index keep the order they were added in.
        java.util.Collections.sort(markers, new java.util.Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.mZIndex, b.mZIndex);
            }
        });
        return markers;
    }

    // The tap.

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - mDownX) <= mTouchSlop && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        List<Marker> markers = sortedMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markers.get(i).bounds().contains(x, y)) {
                if (mOnMarkerClickListener != null) {
                    mOnMarkerClickListener.onMarkerClick(markers.get(i));
                }
                return;
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(fromScreenLocation(x, y));
        }
    }
}
