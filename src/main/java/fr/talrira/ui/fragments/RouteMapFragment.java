/*
 * Shows a route as a full-screen dialog with a map and a horizontal pager of cards, one card per
 * point. The map draws the route's tracks as polylines and its points of interest as markers. The
 * route is rebuilt from the "ROUTE" bundle each time the view is created and written back in
 * onSaveInstanceState. The inner Adapter gives the map and the pager the same ordered array of
 * points, adding a start and a finish point when any track has coordinates, so an index names the
 * same point in both views; a selection change on one side is copied to the other. On location
 * updates the map finds the nearest point and, once the user comes close enough, selects it, plays
 * the notification sound and opens a PointOfInterestFragment for a point with audio. A card click
 * travels as a PageClickEvent through Events.MAIN to the map view, which hands it to
 * performItemClick.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.FullMapView;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.ViewPagerCopy;

import java.util.LinkedList;

/**
 * Full-screen dialog without a title. Callers must fill its arguments with saveToBundle before
 * showing it, because onCreateView reads the route only from the arguments or from saved state.
 */
public class RouteMapFragment extends DialogFragment {
    public static final String TAG = "ROUTE_MAP_DIALOG";

    /**
     * Kept only so onSaveInstanceState can write the route back. It stays null until onCreateView
     * has run, and in that case nothing is saved.
     */
    private Route.Detailed mRoute = null;

    public RouteMapFragment() {
        super();
        // The style is set in the constructor so it is already in place when onCreateDialog builds
        // the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_FullScreen);
    }

    /**
     * Builds the whole UI in one pass. The adapter must exist before the map view, because the
     * location handler reads it. Tracks are added before setAdapter and fit, and the pager and
     * buttons are looked up only after the map view has been created and filled.
     */
    @Override
    public View onCreateView(@NotNull LayoutInflater originalInflater, @NotNull final ViewGroup container, Bundle savedInstanceState) {
        // Retrieving arguments.
        Bundle args = savedInstanceState == null
                ? getArguments()
                : savedInstanceState;
        // After a restart the saved state is used instead of the arguments. Both were written by
        // saveToBundle under the same "ROUTE" key, so bundleToRoute reads either one.
        final Route.Detailed route = bundleToRoute(args);
        mRoute = route;

        // Get stylable context
        Context context = originalInflater.getContext();
        // An Activity context is used as it is. A ContextWrapper is unwrapped and its base context
        // is cast to Activity to make a new inflater. Any other kind of context stops the method
        // with a RuntimeException.
        LayoutInflater inflater;
        if(context instanceof Activity)
            inflater = originalInflater;
        else if(context instanceof ContextWrapper)
            inflater = LayoutInflater.from(((Activity) ((ContextWrapper) context).getBaseContext()));
        else
            throw new RuntimeException("Could not get activity context.");

        // Computing page width.
        Resources res = getResources();
        assert(res != null);
        TypedValue value = new TypedValue();
        // The dimension is read as a raw float value with references resolved. A value of 0 means
        // the width is computed from the screen instead.
        res.getValue(R.dimen.map_pager_width, value, true);
        float pageWidth = value.getFloat();

        // The metrics serve both the computed width and the minimum clamp below.
        DisplayMetrics metrics = res.getDisplayMetrics();

        if(pageWidth == 0f)
            pageWidth = computePageWidth(metrics);

        // A fraction below one page is raised to at least 350 dp expressed as a share of the
        // screen width, and capped at 1. Example: density 2 and width 1080 px give 350*2/1080 ≈
        // 0.648, so a computed 0.5 becomes 0.648. Values of 1 or more pass through unchanged.
        if(pageWidth < 1f)
            pageWidth = Math.min(1, Math.max(pageWidth, 350f * metrics.density / metrics.widthPixels));

        // Inflate layout.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_route_map, container, false);
        assert(root != null);

        // Setting colors.
        TextView dialogBarTitle = root.findViewById(R.id.dialog_bar_title);
        assert(dialogBarTitle != null);
        // The title takes the main color of the route's source, the same color the cards use.
        dialogBarTitle.setTextColor(App.Colors.MAIN.getColor(route.getSource()));

        // Setting route.
        dialogBarTitle.setText(route.getName());

        // Create POI adapter.
        final Adapter adapter = new Adapter(route, pageWidth);

        // Create map view.
        final MapViewV2<Route.PointOfInterest> mapView = new FullMapView<Route.PointOfInterest>(context, R.id.map) {
            // Index of the point last triggered by proximity. It is -1 when no point has been
            // triggered, or after the user has moved beyond the nearest point's reset distance.
            private int mPrevItemIndex = -1;
            // Index of the point whose audio was last opened automatically. It stops the same
            // point from opening its audio dialog again until another point's audio has been
            // opened.
            private int mLastIndexPlay = -1;
            // The dismiss listener below needs the map view itself; inside that anonymous
            // listener, this would be the listener.
            private FullMapView mThis = this;

            @NotNull
            @Override
            protected String getMarkerKey(@NotNull Route.PointOfInterest item) {
                // Keys are "poi/" plus the item id, so the added start and finish points give
                // "poi/start" and "poi/finish".
                return "poi/" + item.getId();
            }

            @Override
            protected void onAttached() {
                super.onAttached();

                // Registration is guarded by isRegistered so that a repeated attach does not
                // register this view twice on either bus.
                if(!Events.MAIN.isRegistered(this))
                    Events.MAIN.register(this);

                if(!Events.GEOLOCATION.isRegistered(this))
                    Events.GEOLOCATION.register(this);
            }

            @Override
            protected void onDetached() {
                // Unregisters from both buses before the parent detach runs, so no event reaches a
                // detached view.
                Events.MAIN.unregister(this);
                Events.GEOLOCATION.unregister(this);
                super.onDetached();
            }

            // Looks the update bar up inside the map view's own hierarchy and does nothing if the
            // layout has none. The Done handler below mirrors this with stop.
            public void onEventMainThread(@NotNull UpdateBarStartEvent event) {
                ListingUpdateBar bar = findViewById(R.id.map_update_bar);

                if(bar != null)
                    bar.start();
            }

            public void onEventMainThread(@NotNull UpdateBarDoneEvent event) {
                ListingUpdateBar bar = findViewById(R.id.map_update_bar);

                if(bar != null)
                    bar.stop();
            }

            public void onEventMainThread(@NotNull PageClickEvent event) {
                // Card clicks posted by Adapter.getPagerView arrive here and are handled like
                // clicks on the map item.
                performItemClick(event.item);
            }

            // Proximity trigger. It measures every point against the new location and keeps the
            // nearest, then decides whether that point is new enough to select. Example with a
            // trigger distance of 30 m: the previous point is 60 m away and the nearest other
            // point is 25 m away. 60 is not below 30, 25 is within the reset distance of 50, and
            // 25 is less than half of 60, so the nearer point fires. At 35 m, 35 is not below
            // 60/2, so nothing happens.
            public void onEventMainThread(@NotNull Locations.Event event) {
                Location current = event.location;
                int count = adapter.getCount();
                // No point to trigger.
                if (count == 0)
                    return;
                // Falls back to the map's current selection when no point has been triggered yet
                // or the stored index is out of range.
                Route.PointOfInterest prevItem = mPrevItemIndex != -1 && mPrevItemIndex < count
                        ? adapter.getItem(mPrevItemIndex)
                        : getSelectedItem();

                assert (prevItem != null);

                // One-element out array reused on every pass; Location.distanceBetween writes the
                // distance in metres into index 0.
                float[] distResults = new float[1];
                // Stays infinite when there is no previous point. Then the "< triggerDist" test
                // fails and the half-distance test cannot block, so the nearest point fires as
                // soon as it is within its reset distance.
                float prevItemDist = Float.POSITIVE_INFINITY;
                int minItemIndex = -1;
                float minItemDist = Float.POSITIVE_INFINITY;
                int triggerDist;

                for(int i = 0; i < count; ++i) {
                    Route.PointOfInterest item = adapter.getItem(i);

                    Location.distanceBetween(item.getLatitude(), item.getLongitude(), current.getLatitude(), current.getLongitude(), distResults);

                    if(i == mPrevItemIndex)
                        prevItemDist = distResults[0];

                    if(distResults[0] < minItemDist) {
                        minItemIndex = i;
                        minItemDist = distResults[0];
                    }
                }

                Route.PointOfInterest item = adapter.getItem(minItemIndex);
                triggerDist = item.getTriggerDistance();

                int resetDist;

                // The reset distance gives a margin beyond the trigger distance: above 15 m it
                // adds 20 m (30 gives 50); otherwise it adds the truncated trigger/1.5 (12 gives
                // 12 + 8 = 20).
                if(item.getTriggerDistance() > 15)
                    resetDist = item.getTriggerDistance()+ 20;
                else
                    resetDist = item.getTriggerDistance()+(int) (item.getTriggerDistance()/ 1.5);

                // Stays quiet while the previous point is closer than the nearest point's trigger
                // distance, or while the previous point is itself the nearest.
                if (prevItemDist < triggerDist || minItemIndex == mPrevItemIndex)
                    return;

                // Once the nearest point is beyond its reset distance, the previous trigger is
                // forgotten so that any point can fire again. Otherwise a new point must be under
                // half the previous point's distance.
                if (minItemDist > resetDist) {
                    mPrevItemIndex = -1;
                    return;

                } else if (minItemDist >= prevItemDist / 2f)
                    return;

                // Recorded before selectItem, so a location update that arrives while the
                // selection is handled already sees this point as the previous one.
                mPrevItemIndex = minItemIndex;

                selectItem(item);

                // Plays the user's default notification sound each time a point fires, whether or
                // not the point has audio.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();

                for(Item i: item.getItems()) {
                    // mLastIndexPlay is set at the first Audio item, so later Audio items of the
                    // same point do not open a second dialog.
                    if(i instanceof Audio && mLastIndexPlay != minItemIndex) {
                        mLastIndexPlay = minItemIndex;

                        Bundle b = new Bundle();

                        // The PLAY_AUDIO flag and the final true passed to saveToBundle are what
                        // set this dialog apart from the one opened by a marker click, which
                        // passes false.
                        b.putBoolean("PLAY_AUDIO", true);
                        PointOfInterestFragment.saveToBundle(b, route, item.getId(), true);

                        PointOfInterestFragment fragment = new PointOfInterestFragment();
                        fragment.setArguments(b);

                        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Re-registers the map view for location events when the dialog
                                // closes, undoing the pause below; the guard avoids registering it
                                // twice.
                                if(!Events.GEOLOCATION.isRegistered(mThis))
                                    Events.GEOLOCATION.register(mThis);
                            }
                        });

                        // Location events are paused while the dialog is shown, so no further
                        // point can fire over it.
                        Events.GEOLOCATION.unregister(this);

                        // The dialog is shown through this fragment's child fragment manager, so
                        // it belongs to this dialog fragment.
                        FragmentManager fm = getChildFragmentManager();
                        fragment.show(fm, PointOfInterestFragment.TAG);
                    }
                }
            }

            @Override
            protected boolean getForceUseRealMarkers() {
                return true;
            }

            @Override
            protected boolean displaySelections() {
                return false;
            }
        };

        // Add map view.
        ViewGroup mapContainer = root.findViewById(R.id.map_container);
        assert(mapContainer != null);
        // The map view is created in code and placed inside the layout's container rather than
        // inflated from the layout.
        mapContainer.addView(mapView);

        // Update map.
        mapView.setSaveEnabled(true);

        // Adding tracks.
        float trackWidth = res.getDimension(R.dimen.route_line_width);
        // Each track becomes one polyline in the track's own color, with the width taken from
        // route_line_width in pixels.
        for(Route.Track track: route.getTracks()) {
            PolylineOptions options = new PolylineOptions().color(track.getColor()).width(trackWidth);

            for(Locations.Coordinates coord: track.getCoordinates())
                options.add(new LatLng(coord.latitude, coord.longitude));

            mapView.addShape(options, true);
        }

        // Now that everything is ready, set the map adapter.
        mapView.setAdapter(adapter);
        // Compass and my-location are enabled after the adapter is set, and fit(false) then frames
        // the markers and shapes.
        mapView.setCompass(true);

        // Update my location info.
        mapView.setMyLocationEnabled(true);

        // Fitting markers and shapes on map.
        mapView.fit(false);

        // Retrieve views from map.
        final CenteredViewPager       mapPager       = mapView.findViewById(R.id.map_pager);
        // The pager sits inside the map view's hierarchy, so it is looked up on mapView. It shares
        // the map's adapter, so a page index equals a map item index.
        assert(mapPager != null);
        mapPager.setAdapter(adapter);

        final ImageView centerMap               = mapView.findViewById(R.id.map_center);
        assert(centerMap != null);
        final View      fitMapToPins            = mapView.findViewById(R.id.map_fit_to_pins);
        assert(fitMapToPins != null);
        final View      fitMapToPinsAndLocation = mapView.findViewById(R.id.map_fit_to_pins_and_location);
        assert(fitMapToPinsAndLocation != null);
        final TextView  loadMoreButton          = mapView.findViewById(R.id.map_load_more);
        assert(loadMoreButton != null);

        // Set loadMore listener.
        loadMoreButton.setText(R.string.navigation_to_start);

        // The button starts external navigation. It targets the selected point, or else the first
        // coordinate of the first track. If neither exists, nothing is launched, but the analytics
        // event is still posted.
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                // Compute coordinates to start GPS navigation to.
                Route.PointOfInterest item = mapView.getSelectedItem();
                // NaN marks "no destination yet" and is checked before the intent is built.
                float latitude = Float.NaN;
                float longitude = Float.NaN;

                if(item == null) {
                    Route.Track[] tracks = route.getTracks();

                    if(tracks.length > 0) {
                        Locations.Coordinates[] coordinates = tracks[0].getCoordinates();

                        if(coordinates.length > 0) {
                            latitude = coordinates[0].latitude;
                            longitude = coordinates[0].longitude;
                        }
                    }
                } else {
                    latitude = item.getLatitude();
                    longitude = item.getLongitude();
                }

                // Log "directions" event.
                App.Analytics.Tracker.postEvent(route, App.Analytics.Action.DIRECTIONS);

                // Start navigation
                if(!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
                    // Builds a web maps URL whose daddr parameter is "latitude,longitude", such as
                    // "48.85,2.35", and opens it with ACTION_VIEW.
                    Uri uri = new Uri.Builder().scheme("http").authority("maps.google.com").path("maps").appendQueryParameter("daddr",
                            String.valueOf(latitude) + "," + String.valueOf(longitude)).build();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                    context.startActivity(intent);
                }
            }
        });

        // Set fit map buttons listeners.
        DataSetObserver checkPOIsObserver = new DataSetObserver() {
            // Runs once directly below and then on each data change. It counts only the real
            // points of interest in the tracks, not the added start and finish, so a route with
            // coordinates but no points hides the pager even though the adapter still holds two
            // items.
            @Override
            public void onChanged() {
                int count = 0;

                // Check that we have at least 1 marker to hide "fit map" button and carousel view.
                for(Route.Track track: route.getTracks())
                    count += track.getPointsOfInterest().length;

                // Auto center map on my location.
                centerMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NotNull View v) {
                        // Toggles auto-centering; the icon then shows the new state.
                        boolean b = !mapView.isAutoCenterOnMyLocation();

                        mapView.setAutoCenterOnMyLocation(b);
                        centerMap.setImageResource(b
                                ? R.drawable.ic_gps_centered
                                : R.drawable.ic_gps_center
                        );

                        // When auto-centering is turned on before any location is known, the user
                        // is warned if the GPS provider is off or no LocationManager is available.
                        if(b && mapView.getMyLocation() == null) {
                            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                            if(manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                Toast.makeText(context, R.string.gps_required, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                if(count == 0) {
                    mapPager               .setVisibility(View.GONE);
                    fitMapToPins           .setVisibility(View.GONE);
                    fitMapToPinsAndLocation.setVisibility(View.GONE);

                } else {
                    // Makes sure something is selected when points exist. Item 0 is the added
                    // start point whenever a track has coordinates.
                    if(mapView.getSelectedItem() == null)
                        mapView.selectItem(adapter.getItem(0));

                    mapPager               .setVisibility(View.VISIBLE);
                    fitMapToPins           .setVisibility(View.VISIBLE);
                    fitMapToPinsAndLocation.setVisibility(View.VISIBLE);

                    // Both fit buttons first turn auto-centering off and reset its icon. They
                    // differ only in fit's first argument and in the GPS warning.
                    fitMapToPins.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NotNull View v) {
                            mapView.setAutoCenterOnMyLocation(false);
                            centerMap.setImageResource(R.drawable.ic_gps_center);
                            mapView.fit(false, true);
                        }
                    });

                    fitMapToPinsAndLocation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NotNull View v) {
                            mapView.setAutoCenterOnMyLocation(false);
                            centerMap.setImageResource(R.drawable.ic_gps_center);
                            mapView.fit(true, true);

                            if(mapView.getMyLocation() == null) {
                                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                                if(manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                    Toast.makeText(context, R.string.gps_required, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        };

        // Change notifications come from Adapter.notifyDataSetChanged, which tells both the
        // pager's observers and this observable. The direct call below sets the first state
        // without waiting for a change.
        adapter.registerDataSetObserver(checkPOIsObserver);
        checkPOIsObserver.onChanged();

        // Listen for selection change to update pager.
        mapView.setOnSelectionChangedListener(new MapViewV2.OnSelectionChangedListener<Route.PointOfInterest>() {
            @Override
            public void onSelectionChanged(Route.PointOfInterest selectedItem) {
                // Mirrors a map selection into the pager and relabels the navigation button. A
                // null selection brings back the "to start" label.
                if(selectedItem != null) {
                    int index = adapter.indexOf(selectedItem);

                    if(index != -1)
                        mapPager.setCurrentItem(index);

                    // A Stage's own label wins. Otherwise only middle points get their index as a
                    // number. The added start (index 0), the finish (last index), or any point on
                    // a route without coordinates shows the plain label. Example: 3 real points
                    // give 5 items, and selecting index 2 shows "2".
                    String  stepText = selectedItem instanceof Route.Stage ? ((Route.Stage) selectedItem).getLabel() : null;

                    if(stepText == null || stepText.length() == 0) {
                        if(adapter.mNoCoordinates || index <= 0)
                            stepText = null;
                        else if(index == adapter.getCount() - 1)
                            stepText = null;
                        else
                            stepText = String.valueOf(index);
                    }

                    if(stepText == null)
                        loadMoreButton.setText(R.string.navigation);
                    else
                        loadMoreButton.setText(res.getString(R.string.navigation_to, stepText));
                } else
                    loadMoreButton.setText(R.string.navigation_to_start);
            }
        });

        // Listen for pin clicks to display POI content.
        mapView.setOnMarkerClickListener(new MapViewV2.OnMarkerClickListener<Route.PointOfInterest>() {
            @Override
            public boolean onMarkerItemClick(@NotNull Route.PointOfInterest item, boolean selected) {
                // Only a click that reports the item as selected and that has at least one item
                // opens the details dialog, so the added start and finish never open one. The
                // value of selected is passed back to the map view as the result.
                if(selected) {
                    Item[] items = item.getItems();

                    if (items.length > 0) {
                        // Create bundle.
                        Bundle arguments = new Bundle();
                        PointOfInterestFragment.saveToBundle(arguments, route, item.getId(), false);
                        FragmentManager fm = getChildFragmentManager();
                        PointOfInterestFragment fragmentDialog = new PointOfInterestFragment();
                        fragmentDialog.setArguments(arguments);

                        fragmentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if(!Events.GEOLOCATION.isRegistered(mapView))
                                    Events.GEOLOCATION.register(mapView);
                            }
                        });

                        // Location triggers are paused while the details dialog is open, the same
                        // as for the dialog opened by audio.
                        Events.GEOLOCATION.unregister(mapView);

                        fragmentDialog.show(fm, PointOfInterestFragment.TAG);
                    }
                }

                return selected;
            }
        });

        // Update map pager on its own scroll.
        mapPager.setOnPageChangeListener(new ViewPagerCopy.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int index) {
                // Reads the pager's current item rather than the index argument. A value of -1
                // clears the map selection.
                int pos = mapPager.getCurrentItem();

                if(pos == -1) {
                    if(mapView.getSelectedItem() != null)
                        mapView.selectItem(null);
                    return;
                }

                Route.PointOfInterest item = adapter.getItem(pos);

                // The identity check stops the map-to-pager and pager-to-map updates from setting
                // an item that is already selected all over again.
                if(mapView.getSelectedItem() != item)
                    mapView.selectItem(item);
            }
        });

        // Computing OK button listener.
        View ok = root.findViewById(R.id.ok);

        // The OK and back buttons are optional in the layout. Each one that exists just dismisses
        // the dialog.
        if(ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    dismiss();
                }
            });
        }

        // Retrieving back button.
        View backButton = root.findViewById(R.id.back_button);
        if(backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    dismiss();
                }
            });
        }

        // Adding UI visibility listener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From Jelly Bean on, the dialog bar is hidden whenever the system UI enters
            // fullscreen and shown again when it leaves.
            final View decorView = getDialog().getWindow().getDecorView();
            assert(decorView != null);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    boolean fullscreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                    View dialogBar = decorView.findViewById(R.id.dialog_bar);

                    dialogBar.setVisibility(fullscreen
                            ? View.GONE
                            : View.VISIBLE
                    );
                }
            });
        }

        // start from the user position
        Location reference = Locations.LISTENER.getLocation(System.currentTimeMillis(), 60 * 60 * 1000L);

        // The reference comes from Locations.LISTENER with the current time and a span of one hour
        // in milliseconds (3,600,000). Without a location, the pager keeps its default page.
        if(reference != null) {
            Route.Track[] tracks = route.getTracks();

            if(tracks != null) {
                Route.PointOfInterest   poiToStartFrom = null;
                float[] dist = new float[1];
                // currentMin is not reset when a track's search is cleared. Example: a nearest
                // point at 800 m in track one, then a point 25 km away in track two, leaves no
                // choice and currentMin at 800, so only a later point nearer than 800 m can be
                // picked.
                float currentMin = Float.MAX_VALUE;
                for(Route.Track track: tracks)
                    for(Route.PointOfInterest poi: track.getPointsOfInterest()) {
                        Location.distanceBetween(reference.getLatitude(), reference.getLongitude(), poi.getLatitude(), poi.getLongitude(), dist);

                        // A point of interest farther than 20 km cancels the search in its track.
                        if(dist[0] > 20000) {
                            poiToStartFrom = null;
                            break;
                        }

                        if(dist[0] < currentMin) {
                            currentMin     = dist[0];
                            poiToStartFrom = poi;
                        }
                    }

                // Only when the nearest point is within 2.5 km.
                if(poiToStartFrom != null && currentMin <= 2500) {
                    // indexOf compares by identity, so it finds the same instance the adapter
                    // copied. Real points sit one index higher when start and finish were added.
                    int index = adapter.indexOf(poiToStartFrom);

                    if(index != -1)
                        mapPager.setCurrentItem(index);
                }
            }
        }

        return root;
    }

    private float computePageWidth(@NotNull DisplayMetrics metrics) {
        // A third of the ratio of the long side to the short side, so at least about 0.333.
        // Example: 1080×1920 gives 0.33333*1920/1080 ≈ 0.593, which the clamp in onCreateView then
        // raises to at least 350 dp worth of the screen width.
        return 0.33333f * Math.max(metrics.widthPixels, metrics.heightPixels) / Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog can be closed with back or by touching outside it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @NotNull
    private static Route.Detailed bundleToRoute(@NotNull Bundle args) {
        // Expects the nested bundle under "ROUTE" that saveToBundle writes; Bundleable.Extractor
        // rebuilds the object, which is cast to Route.Detailed.
        Bundle b = args.getBundle("ROUTE");
        assert (b != null);
        return (Route.Detailed) Bundleable.Extractor.fromBundle(b);
    }

    /** Fills a bundle with a route. */
    public static void saveToBundle(@NotNull Bundle args, @NotNull Route.Detailed route) {
        // Pairs with bundleToRoute; the same key serves both the arguments and the saved state.
        args.putBundle("ROUTE", route.toBundle());
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Re-saving the route lets onCreateView rebuild it from savedInstanceState after a
        // restart.
        if(mRoute != null)
            saveToBundle(bundle, mRoute);
    }

    /**
     * Carries the tapped card's point from the adapter to the map view through Events.MAIN.
     */
    private static class PageClickEvent implements Events.Event {
        public final Route.PointOfInterest item;

        public PageClickEvent(@NotNull  Route.PointOfInterest item) {
            this.item = item;
        }
    }

    /**
     * Serves the map, the pager and list-style callers from one fixed array. It is built once in
     * the constructor and never changes afterwards.
     */
    private static class Adapter extends PagerAdapter implements ListAdapter, MapViewV2.MapAdapter<Route.PointOfInterest> {
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        private final Route.PointOfInterest[] mItems;
        private final String mSource;
        private final boolean mNoCoordinates;
        private final float mWidth;
        /**
         * Pool of pages removed by destroyItem. push and poll both work on the head of the list,
         * so the page removed last is reused first.
         */
        private LinkedList<View> mRecycle = new LinkedList<>();

        /**
         * Copies every track's points in track order. When any track has coordinates, a start
         * point goes at index 0 and a finish point at the end. Example: tracks with 2 and 3 points
         * plus coordinates give 7 items: start, five points, finish.
         */
        public Adapter(@NotNull final Route.Detailed route, float width) {
            mSource = route.getSource();
            mWidth = width;

            Route.Track[] tracks = route.getTracks();
            int poiCount = 0;
            int coordCount = 0;

            for(Route.Track track: tracks) {
                poiCount += track.getPointsOfInterest().length;
                coordCount += track.getCoordinates().length;
            }

            Route.PointOfInterest[] pois = new Route.PointOfInterest[poiCount];
            int idx = 0;

            for(Route.Track track: tracks) {
                Route.PointOfInterest[] array = track.getPointsOfInterest();
                System.arraycopy(array, 0, pois, idx, array.length);
                idx += array.length;
            }

            // Decides both the array layout and, elsewhere, the pin types and the numbering.
            mNoCoordinates = coordCount == 0;
            mItems = new Route.PointOfInterest[mNoCoordinates ? pois.length : pois.length + 2];

            if(mNoCoordinates) {
                System.arraycopy(pois, 0, mItems, 0, pois.length);

            } else {
                System.arraycopy(pois, 0, mItems, 1, pois.length);

                 final String START_LABEL  = App.get().getString(R.string.route_start);
                 final String FINISH_LABEL = App.get().getString(R.string.route_end);
                 // coordCount > 0 only proves some track has coordinates: start and finish come
                 // from the first and last tracks that have some.
                 int first = 0, last = tracks.length - 1;
                 while (tracks[first].getCoordinates().length == 0) first++;
                 while (tracks[last].getCoordinates().length == 0) last--;
                 // The start is the first coordinate of the first track that has any; the finish
                 // is the last coordinate of the last such track.
                 final Locations.Coordinates start  = tracks[first].getCoordinates()[0];
                 final Locations.Coordinates finish = tracks[last].getCoordinates()[tracks[last].getCoordinates().length - 1];

                // Added start point: id "start", no items (so no details dialog) and a trigger
                // distance of 30 m, which gives a reset distance of 50 m.
                mItems[0] = new Route.PointOfInterest() {
                    @Override
                    @NotNull
                    public String getRouteFullId() {
                        return route.getFullId();
                    }

                    @Override
                    @NotNull
                    public String getId() {
                        return "start";
                    }

                    @NotNull
                    @Override
                    public String getName() {
                        return START_LABEL;
                    }

                    @Override
                    public float getLatitude() {
                        return start.latitude;
                    }

                    @Override
                    public float getLongitude() {
                        return start.longitude;
                    }

                    @NotNull
                    @Override
                    public Item[] getItems() {
                        return new Item[0];
                    }

                    @Override
                    public int getTriggerDistance() {
                        return 30;
                    }
                };

                // Added finish point at the last index, built the same way as the start but with
                // id "finish".
                mItems[pois.length + 1] = new Route.PointOfInterest() {
                    @Override
                    @NotNull
                    public String getRouteFullId() {
                        return route.getFullId();
                    }

                    @Override
                    @NotNull
                    public String getId() {
                        return "finish";
                    }

                    @NotNull
                    @Override
                    public String getName() {
                        return FINISH_LABEL;
                    }

                    @Override
                    public float getLatitude() {
                        return finish.latitude;
                    }

                    @Override
                    public float getLongitude() {
                        return finish.longitude;
                    }

                    @NotNull
                    @Override
                    public Item[] getItems() {
                        return new Item[0];
                    }

                    @Override
                    public int getTriggerDistance() {
                        return 30;
                    }
                };
            }
        }

        /**
         * Compares by reference, not equals, so only the exact instances stored in mItems are
         * found.
         */
        public int indexOf(Route.PointOfInterest item) {
            for(int i = 0, n = mItems.length; i < n; ++i) {
                if(mItems[i] == item)
                    return i;
            }

            return -1;
        }

        // MapAdapter, ListAdapter.

        @Override
        public int getMarkerHeight() {
            return 0;
        }

        @Override
        public int getMarkerAreaBottomPadding() {
            return 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int index) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public int getItemViewType(int index) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public void notifyDataSetChanged() {
            // Notifies the pager's own observers and the list-style observers held in
            // mDataSetObservable.
            super.notifyDataSetChanged();
            mDataSetObservable.notifyChanged();
        }

        // MapAdapter.

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Locations.Coordinates getCoordinates(int index) {
            return getCoordinates(getItem(index));
        }

        @Override
        public Locations.Coordinates getCoordinates(@NotNull Route.PointOfInterest item) {
            float lat;

            // Returns null when either coordinate is NaN. The inline assignment reads the latitude
            // only once.
            return !Float.isNaN(lat = item.getLatitude()) && !Float.isNaN(item.getLongitude()) ?
                    new Locations.Coordinates(lat, item.getLongitude())
                    : null;
        }

        @Override
        public AnchoredDrawable getMarkerItemDrawable(@NotNull Route.PointOfInterest item, boolean selected) {
            // The first and last indexes get the start and finish pins only when those points were
            // added; every other point gets a default pin with a label and a quiz mark.
            int index = indexOf(item);

            if(index == 0 && !mNoCoordinates) {
                Bitmap b = MapView.Pin.START.createBitmap(mSource, 0, null, selected);
                return new MapViewV2.MapAdapter.AnchoredDrawable(b, 0.5f, 1f);

            } else if(index == mItems.length - 1 && !mNoCoordinates) {
                Bitmap b = MapView.Pin.FINISH.createBitmap(mSource, 0, null, selected);
                return new MapViewV2.MapAdapter.AnchoredDrawable(b, 0.5f, 1f);

            } else {
                boolean quiz = false;

                // Stops at the first Quiz item, which is enough to set the mark.
                for(Item i: item.getItems())
                    if(i instanceof Quiz) {
                        quiz = true;
                        break;
                    }

                String stepText = item instanceof Route.Stage ? ((Route.Stage) item).getLabel() : null;

                // Without the added start, index 0 is labeled "1"; with it, the real point at
                // index 1 is labeled "1". A Stage label wins in both cases.
                if(stepText == null || stepText.length() == 0)
                    stepText = String.valueOf(mNoCoordinates ? index + 1 : index);

                Bitmap b = MapView.Pin.DEFAULT.createBitmap(mSource, 0, stepText, selected, quiz);
                return new MapViewV2.MapAdapter.AnchoredDrawable(b, 0.5f, 1f);
            }
        }

        // ListAdapter, MapAdapter.

        @NotNull
        @Override
        public Route.PointOfInterest getItem(int index) {
            // No bounds check: the index must lie between 0 and getCount() - 1.
            return mItems[index];
        }

        @Override
        public void registerDataSetObserver(@NotNull  DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(@NotNull  DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int index, View convertView, @NotNull ViewGroup parent) {
            return getPagerView(index, convertView, parent);
        }

        // PagerAdapter.

        public View getPagerView(int index, View convertView, @NotNull ViewGroup parent) {
            // Fills one card: title, selected pin and one icon for each kind of content the point
            // holds.
            final Route.PointOfInterest item = getItem(index);

            // Retrieving context and layout inflater.
            Context context = parent.getContext();
            assert(context != null);

            View v;

            // Inflates a new card only when no recycled view is offered.
            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                v = inflater.inflate(R.layout.map_poi, parent, false);

            } else
                v = convertView;

            assert(v != null);

            // Retrieving views.
            ImageView textPOI = v.findViewById(R.id.poi_text);
            assert(textPOI != null);

            ImageView picturePOI = v.findViewById(R.id.poi_picture);
            assert(picturePOI != null);

            ImageView audioPOI = v.findViewById(R.id.poi_audio);
            assert(audioPOI != null);

            ImageView videoPOI = v.findViewById(R.id.poi_video);
            assert(videoPOI != null);

            ImageView quizPOI = v.findViewById(R.id.poi_quiz);
            assert(quizPOI != null);

            ImageView sheetPOI = v.findViewById(R.id.poi_sheet);
            assert(sheetPOI != null);

            ImageView panoPOI = v.findViewById(R.id.poi_360);
            assert(panoPOI != null);

            // Computing colors.
            int color = App.Colors.MAIN.getColor(mSource);

            // Adjusting UI.
            if(convertView == null) {
                // Color filters are set only on freshly inflated views, because every card from
                // this adapter uses the same source color, so recycled views already have it.
                textPOI   .setColorFilter(color);
                picturePOI.setColorFilter(color);
                audioPOI  .setColorFilter(color);
                videoPOI  .setColorFilter(color);
                quizPOI   .setColorFilter(color);
                sheetPOI  .setColorFilter(color);
                panoPOI   .setColorFilter(color);
            }

            // Title.
            TextView titleView = v.findViewById(R.id.page_title);
            assert(titleView != null);
            titleView.setText(item.getName());
            titleView.setTextColor(color);

            // Pin.
            ImageView pinView = v.findViewById(R.id.page_pin);
            assert(pinView != null);

            // The card always shows the pin in its selected look, using the bitmap when there is
            // one and the resource id otherwise.
            MapViewV2.MapAdapter.AnchoredDrawable drawable = getMarkerItemDrawable(item, true);
            if(drawable.bitmap != null)
                pinView.setImageBitmap(drawable.bitmap);
            else
                pinView.setImageResource(drawable.drawableRes);

            // Checking POI items.
            boolean foundText = false;
            boolean foundPicture = false;
            boolean foundAudio = false;
            boolean foundVideo = false;
            boolean foundQuiz = false;
            boolean foundSheet = false;
            boolean foundPano = false;
            int visibleStyle = View.VISIBLE;
            int hiddenStyle = View.GONE;

            // Each item sets at most one flag through the else-if chain; a kind already found
            // falls through to checks it does not match.
            for(Item i: item.getItems())
                if(!foundText && i instanceof Message) {
                    foundText = true;
                } else if(!foundPicture && i instanceof Pictures) {
                    foundPicture = true;
                } else if(!foundAudio && i instanceof Audio) {
                    foundAudio = true;
                } else if(!foundVideo && i instanceof Video) {
                    foundVideo = true;
                } else if(!foundQuiz && i instanceof Quiz) {
                    foundQuiz = true;
                } else if(!foundSheet && i instanceof Sheet) {
                    foundSheet = true;
                } else if(!foundPano && i instanceof Panorama) {
                    foundPano = true;
                }

            textPOI   .setVisibility(foundText ? visibleStyle : hiddenStyle);
            picturePOI.setVisibility(foundPicture ? visibleStyle : hiddenStyle);
            audioPOI  .setVisibility(foundAudio ? visibleStyle : hiddenStyle);
            videoPOI  .setVisibility(foundVideo ? visibleStyle : hiddenStyle);
            quizPOI   .setVisibility(foundQuiz ? visibleStyle : hiddenStyle);
            sheetPOI  .setVisibility(foundSheet ? visibleStyle : hiddenStyle);
            panoPOI   .setVisibility(foundPano ? visibleStyle : hiddenStyle);

            // A new listener is set on every bind, so a recycled view posts its current point, not
            // the old one.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    Events.MAIN.post(new PageClickEvent(item));
                }
            });

            return v;
        }

        @Override
        public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(@NotNull ViewGroup container, int index) {
            // poll returns null when the pool is empty, and getPagerView then inflates a new card.
            View v = getPagerView(index, mRecycle.poll(), container);
            container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return v;
        }

        @Override
        public void destroyItem(@NotNull ViewGroup container, int index, @NotNull Object object) {
            // Removed pages go back into the pool for instantiateItem to reuse.
            if(object instanceof View) {
                View v = (View) object;
                container.removeView(v);
                mRecycle.push(v);
            }
        }

        @Override
        public float getPageWidth(int index) {
            // Every page takes the same share of the pager's width, computed in onCreateView.
            return mWidth;
        }
    }

    /**
     * Single-value events handled by the map view to start the update bar; the Done event below
     * stops it.
     */
    private enum UpdateBarStartEvent implements Events.Event {
        INSTANCE
    }

    private enum UpdateBarDoneEvent implements Events.Event {
        INSTANCE
    }
}
