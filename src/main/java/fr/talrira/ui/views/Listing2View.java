/*
 * Listing view whose map shows one colored button per track of the currently selected route
 * section, ordered by the stage numbers on each track. Tapping a button posts a synthetic route
 * overview on the main event bus, bracketed by bar start and done events. The button stays
 * disabled until one of the callbacks posted with that overview runs. The map's expanded flag, set
 * by onMapExpanded, shows or hides the button row and switches both fit methods to centering on
 * the user when the user is close to a fixed point.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.talrira.apps.R;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Selection;
import fr.talrira.core.json.builders.listing2.Listing2;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;
import fr.talrira.ui.fragments.ItemFragment;

import java.util.Arrays;
import java.util.Comparator;

public class Listing2View extends ListingView {
    public Listing2View(@NotNull final Context context, @NotNull final Listing2.Detailed listing, @NotNull final ItemFragment<? extends Listing.Detailed> f) { super(context, listing, f); }

    @Override
    public void init(final ItemFragment fragment) {
        super.init(fragment);
    }

    /**
     * Single-argument factory; delegates with the around-me button turned off.
     */
    @NotNull
    @Override
    protected Listing2MapView createMapView(@NotNull final Context context) { return createMapView(context, false); }

    /**
     * Builds the map with the R.id.map id and the lines layout, which provides the line button
     * containers.
     */
    @NotNull
    @Override
    protected Listing2MapView createMapView(@NotNull final Context context, final boolean aroundMeButton) { return new Listing2MapView(context, R.id.map, aroundMeButton); }

    /**
     * Map subclass that adds track buttons and expansion-aware fitting; mExpanded mirrors the last
     * onMapExpanded call.
     */
    protected class Listing2MapView extends ListingView.ListingMapView {
        private boolean mExpanded = false;

        public Listing2MapView(final Context context, final int id, final boolean aroundMeButton) {
            super(context, id, aroundMeButton, R.layout.mapview_v2_lines);

            final LinearLayout buttons = findViewById(R.id.line_buttons_container);
            assert buttons != null;

            // With no selected route section, no buttons are built.
            final Route.Section routeSection = Selection.MANAGER.getRouteSection();
            if (routeSection != null) {
                final Route.Track[] tracks = routeSection.getTracks();
                // Sorting works on a copy, so the array returned by getTracks keeps its order.
                final Route.Track[] sortedTracks = new Route.Track[tracks.length];
                System.arraycopy(tracks, 0, sortedTracks, 0, tracks.length);
                // Order tracks by the sum of their lowest and highest stage numbers
                Arrays.sort(sortedTracks, new Comparator<Route.Track>() {
                    @Override
                    public int compare(final Route.Track t1, final Route.Track t2) {
                        // Each track's key is its highest plus its lowest integer stage label,
                        // with max starting at 0 and min at 99. Stages 3, 5 and 8 give 8 + 3 = 11;
                        // a track with no stages gets 0 + 99 = 99. Every stage label must parse as
                        // an integer.
                        final Route.PointOfInterest[] pt1s = t1.getPointsOfInterest();
                        final int a1;
                        final int a2;
                        {
                            int max = 0;
                            int min = 99;
                            for (int j = 0; j < pt1s.length; j++) {
                                if (pt1s[j] instanceof Route.Stage) {
                                    Route.Stage stage = (Route.Stage) pt1s[j];
                                    int currentSort = Integer.parseInt(stage.getLabel());
                                    if (max < currentSort) {
                                        max = currentSort;
                                    }
                                    if (min > currentSort) {
                                        min = currentSort;
                                    }
                                }
                            }
                            a1 = (max + min);
                        }
                        {
                            final Route.PointOfInterest[] pt2s = t2.getPointsOfInterest();
                            int max = 0;
                            int min = 99;
                            for (int j = 0; j < pt2s.length; j++) {
                                if (pt2s[j] instanceof Route.Stage) {
                                    Route.Stage stage = (Route.Stage) pt2s[j];
                                    int currentSort = Integer.parseInt(stage.getLabel());
                                    if (max < currentSort) {
                                        max = currentSort;
                                    }
                                    if (min > currentSort) {
                                        min = currentSort;
                                    }
                                }
                            }
                            a2 = (max + min);
                        }
                        // Sorts in ascending order of key; Arrays.sort on objects is stable, so
                        // tracks with equal keys keep their original relative order.
                        return ((Integer) a1).compareTo(a2);
                    }
                });

                for (final Route.Track track : sortedTracks) {
                    // The route id comes from the track's first point of interest, so each track
                    // needs at least one.
                    final Route.PointOfInterest pt = track.getPointsOfInterest()[0];
                    final String fullId = pt.getRouteFullId();
                    final int color = track.getColor();
                    // Inflated without attaching; the container is only added to the row when it
                    // has a line_button_background view, but the click listener is set either way.
                    final View container = LayoutInflater.from(context).inflate(R.layout.line_button, buttons, false);
                    final ImageView backgroundView = container.findViewById(R.id.line_button_background);
                    if (backgroundView != null) {
                        // Stroke width is radius / 8; a 16 px radius gives a 2 px stroke.
                        final float cornerRadius = getResources().getDimension(R.dimen.line_button_rounded_corner);
                        final GradientDrawable drawable = new GradientDrawable();
                        drawable.setCornerRadius(cornerRadius);
                        drawable.setStroke(Math.round(cornerRadius / 8), Color.WHITE);
                        drawable.setColor(color);
                        backgroundView.setImageDrawable(drawable);
                        buttons.addView(container);
                    }

                    // The listener removes itself at once so repeated taps do nothing. The
                    // callback re-adds the same listener and posts the done event, and it is
                    // passed in both callback positions of the OverviewEvent.
                    container.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            container.setOnClickListener(null);
                            Events.MAIN.post(ListingView.UpdateBarStartEvent.INSTANCE);
                            final OnClickListener listener = this;
                            final Runnable callback = new Runnable() {
                                @Override
                                public void run() {
                                    Events.MAIN.post(ListingView.UpdateBarDoneEvent.INSTANCE);
                                    container.setOnClickListener(listener);
                                }
                            };
                            // Only the full id, source, name "overview" and type "route" carry
                            // data; the other getters return empty, zero or NaN values, and
                            // toBundle throws.
                            final Item.Overview overview = new Item.Overview() {
                                @Override @NotNull public String getFullId() { return fullId; }
                                // The source is the text before the first colon, so "abc:42" gives
                                // "abc"; the full id must contain a colon.
                                @NotNull public String getSource() { return fullId.substring(0, fullId.indexOf(':')); }
                                @NotNull
                                public String getName() { return "overview"; }
                                @NotNull public String getType() { return "route"; }
                                @NotNull public Bundle toBundle() {
                                    throw new RuntimeException();
                                }
                                @NotNull
                                public Item.LabelRating[] getLabelRatings() {
                                    return new Item.LabelRating[0];
                                }
                                public float getLongitude() {
                                    return Float.NaN;
                                }
                                public float getLatitude() {
                                    return Float.NaN;
                                }
                                public int getRating() {
                                    return 0;
                                }
                                public int getRatingCount() {
                                    return 0;
                                }
                                public boolean hasDeals() { return false; }
                                public long getStartTime() {
                                    return 0;
                                }
                                public long getEndTime() {
                                    return 0;
                                }
                                public String getParentId() {
                                    return null;
                                }
                                public boolean isAvailableOffline() {
                                    return true;
                                }
                                public String getLocationName() { return null; }

                                public String getImageUrl() { return null; }
                                public int getStickerImageResourceId() {
                                    return 0;
                                }
                                public boolean canDisplayAsMenu() {
                                    return false;
                                }
                            };
                            Events.MAIN.post(new Item.OverviewEvent(overview, null, callback, callback));
                        }
                    });
                }
            }
        }

        /**
         * When collapsed, this uses the superclass fit with the given flags. When expanded, it
         * asks for a location with the current time and 60 * 60 * 1000 = 3,600,000 ms (one hour).
         * With no location it calls fit(false, true). Within 5000 m of the fixed coordinates it
         * centers on the user at zoom 14 with animation; otherwise it also calls fit(false, true).
         */
        @Override
        public void fitOnResize(final boolean supportMyPosition, final boolean animation) {
            if (mExpanded) {
                final Location center = Locations.LISTENER.getLocation(System.currentTimeMillis(), 60 * 60 * 1000);
                if (center == null) {
                    super.fit(false, true);
                } else {
                    // Center on the user only when within 5 km of the reference point
                    final float[] result = new float[2];
                    // distanceBetween writes the distance in metres into result[0] and the initial
                    // bearing into result[1], which is why the array holds two values.
                    Location.distanceBetween(center.getLatitude(), center.getLongitude(), 48.86, 2.35, result);
                    if (result[0] < 5000) {
                        setCenterAndZoom((float) center.getLatitude(), (float) center.getLongitude(), 14, true);
                    } else {
                        super.fit(false, true);
                    }
                }
            } else {
                super.fit(supportMyPosition, animation);
            }
        }

        /**
         * An animated call or a collapsed map goes straight to the superclass, so fit(x, true)
         * never centers on the user. Only a non-animated fit on an expanded map uses the location
         * rule from fitOnResize.
         */
        @Override
        public void fit(final boolean supportMyPosition, final boolean animation) {
            if (animation || !mExpanded) {
                super.fit(supportMyPosition, animation);
            } else {
                final Location center = Locations.LISTENER.getLocation(System.currentTimeMillis(), 60 * 60 * 1000);
                if (center == null) {
                    super.fit(false, true);
                } else {
                    final float[] result = new float[2];
                    Location.distanceBetween(center.getLatitude(), center.getLongitude(), 48.86, 2.35, result);
                    if (result[0] < 5000) {
                        setCenterAndZoom((float) center.getLatitude(), (float) center.getLongitude(), 14, true);
                    } else {
                        super.fit(false, true);
                    }
                }
            }
        }

        /**
         * mExpanded is set before calling the superclass, so any fit or fitOnResize reached from
         * there sees the new value. The line_buttons row is shown only while expanded.
         */
        @Override
        public void onMapExpanded(final boolean expanded) {
            mExpanded = expanded;
            super.onMapExpanded(expanded);
            final View buttons = findViewById(R.id.line_buttons);
            if (buttons != null) {
                buttons.setVisibility(expanded ? VISIBLE : GONE);
            }
        }
    }
}
