/*
 * Decides what a marker tap does from the type of the tapped entry's overview. It uses the shared
 * adapters, flipper and pagers that ListingView passes to the constructor. Points of interest open
 * a PointOfInterestFragment dialog. Items with a detailed view flip to the detail pager and
 * install a back handler that undoes the flip. Any other item is opened through an
 * Item.OverviewEvent, and marker taps are suspended until it is handled. ListingView builds a new
 * instance each time it shows a listing, so the listing held here is the one whose markers were
 * tapped.
 */
package fr.talrira.ui.views;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.ViewFlipper;

import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Selection;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.WithDetailedView;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.PointOfInterestFragment;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.MapViewV2;

import java.util.Map;

/**
 * Taps on the markers of a listing's map: a tap on the selected marker opens its point's dialog,
 * the detail pager at its item, or its item's own screen.
 */
class ListingMarkerClickListener implements MapViewV2.OnMarkerClickListener<Map.Entry<String, Locations.Coordinates>> {
    final ListingView listingView;
    final ListingView.MapAdapter mapAdapter;
    final ViewFlipper flipper;
    final ListingView.ChildPagerAdapter childAdapter;
    final ViewPager childPager;
    final ListingView.ItemMapPagerAdapter mapPagerAdapter;
    /**
     * Its options are locked while the detail pager is shown, and its activity receives the back
     * handler.
     */
    final ItemFragment fragment;
    /**
     * The listing that a cancelled back press shows again when leaving the detail pager.
     */
    final Listing.Detailed listing;
    /**
     * Its marker listener is removed and set back around the OverviewEvent.
     */
    final AbstractFullMapView mapView;

    ListingMarkerClickListener(ListingView listingView,
                               ListingView.MapAdapter adapter,
                               ViewFlipper flipper,
                               ListingView.ChildPagerAdapter childAdapter,
                               ViewPager pager,
                               ListingView.ItemMapPagerAdapter pagerAdapter,
                               ItemFragment fragment,
                               Listing.Detailed detailed,
                               AbstractFullMapView view) {
        this.listingView = listingView;
        this.mapAdapter = adapter;
        this.flipper = flipper;
        this.childAdapter = childAdapter;
        this.childPager = pager;
        this.mapPagerAdapter = pagerAdapter;
        this.fragment = fragment;
        this.listing = detailed;
        this.mapView = view;
    }

    /**
     * The first tap on a marker returns false and does nothing here. Only a tap on the
     * already-selected marker opens its item and returns true.
     */
    public boolean onMarkerItemClick(@NotNull Map.Entry<String, Locations.Coordinates> entry,
                                     boolean alreadySelected) {
        // Looked up in the map adapter by the marker's key, which is the item's full id.
        Item.Overview item = mapAdapter.getItemOverview(entry);

        if (alreadySelected) {
            if (item instanceof Route.PointOfInterest.POIOverview) {
                Route.PointOfInterest poi = ((Route.PointOfInterest.POIOverview) item).poi;
                Route.Section section = Selection.MANAGER.getRouteSection();
                // With no route section selected, the dialog is built from the overview. Otherwise
                // it is built from the selected section.
                if (section == null) {
                    Bundle args = new Bundle();
                    PointOfInterestFragment.saveToBundle(args, (Route.PointOfInterest.POIOverview) item, poi.getId(), false);
                    // The dialog goes through the listing fragment's child fragment manager, so it
                    // belongs to that fragment. Both branches show it under the same tag.
                    FragmentManager manager = listingView.mFragment.getChildFragmentManager();
                    PointOfInterestFragment fragmentDialog = new PointOfInterestFragment();
                    fragmentDialog.setArguments(args);
                    fragmentDialog.show(manager, PointOfInterestFragment.TAG);
                } else {
                    Bundle args = new Bundle();
                    PointOfInterestFragment.saveToBundle(args, section, poi.getId(), false);
                    FragmentManager manager = listingView.mFragment.getChildFragmentManager();
                    PointOfInterestFragment fragmentDialog = new PointOfInterestFragment();
                    fragmentDialog.setArguments(args);
                    fragmentDialog.show(manager, PointOfInterestFragment.TAG);
                }
            } else if (item instanceof WithDetailedView) {
                // The displayed child is stored on the view and also captured locally, so a
                // cancelled back press can restore it. The last flipper child shows the detail
                // pager.
                final int previous = listingView.mPrevious = flipper.getDisplayedChild();
                // show refills the detail pager with the items of the map's pages that have a
                // detailed view, and returns the tapped item's position among them.
                int current = childAdapter.show(childPager, mapPagerAdapter, item);
                // show may return a negative index, which is clamped to the first page.
                childPager.setCurrentItem(Math.max(0, current));
                // Relies on the detail pager being the last child that ListingView.init adds to
                // the flipper.
                flipper.setDisplayedChild(flipper.getChildCount() - 1);
                listingView.onFlipperChildChanged(true);
                // Options stay locked until the back listener below unlocks them.
                fragment.setOptionsLocked(true);
                MainActivity activity = (MainActivity) fragment.getActivity();
                assert activity != null;
                // This handler replaces whatever back handler was set before, such as the expanded
                // map's collapse handler. onFlipperChildChanged(false) installs that one again
                // when the listing returns.
                activity.setOnBackPressedListener(new MainActivity.OnBackPressedListener() {
                    public void onBackPressed(boolean cancelled) {
                        // A cancelled back press restores the first page, the listing, its map
                        // markers and the earlier flipper child. Options are unlocked either
                        // way.
                        if (cancelled) {
                            childPager.setCurrentItem(0);
                            listingView.setItemDirect(listing);
                            mapAdapter.showListing(listing, mapView);
                            flipper.setDisplayedChild(previous);
                            listingView.onFlipperChildChanged(false);
                        }

                        fragment.setOptionsLocked(false);
                    }
                });
            } else {
                // The update bar starts here and is stopped by the callback below.
                Events.MAIN.post(ListingView.UpdateBarStartEvent.INSTANCE);
                final Runnable callback = new Runnable() {
                    public void run() {
                        Events.MAIN.post(ListingView.UpdateBarCompleteEvent.INSTANCE);
                        // ListingMarkerClickListener.this is needed because a bare this would be
                        // the Runnable.
                        mapView.setOnMarkerClickListener(ListingMarkerClickListener.this);
                    }
                };

                // Marker clicks are ignored until the callback runs. The callback reattaches this
                // listener and ends the update bar, and it is passed in both callback positions of
                // the event.
                mapView.setOnMarkerClickListener(null);
                Events.MAIN.post(new Item.OverviewEvent(item, listing, callback, callback));
            }

            // Every tap on an already-selected marker is reported as handled, whichever branch
            // ran.
            return true;
        }

        return false;
    }
}
