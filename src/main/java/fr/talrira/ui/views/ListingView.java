/*
 * Holds one listing's items in mItems, which setItemDirect fills from every loaded page, and feeds
 * them to a list adapter and a grid adapter. The optional map gets its own markers from
 * MapAdapter. A ViewFlipper holds the list with its map band, then the grid when it is allowed,
 * then the detail pager, always in that order with the pager last. Paging goes through
 * loadNextPage and PageLoaded, and searches go through SearchListener. Update bars run on events
 * posted to Events.MAIN and handled by Subscriber while the view is attached. A change of the
 * selected route section seen on Events.DATA rebuilds the map.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Queue;
import fr.talrira.core.Selection;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.ListingBuilder;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Web;
import fr.talrira.core.types.WithDetailedView;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.views.adapterviews.ItemAdapterView;
import fr.talrira.ui.views.adapterviews.ListingAdapterView;
import fr.talrira.ui.views.adapterviews.PlanningActivityAdapterView;
import fr.talrira.ui.views.adapterviews.PointOfInterestItemAdapterView;
import fr.talrira.ui.views.adapterviews.WebAdapterView;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.views.helpers.Selector;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.AttachDetachListAdapterView;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MapAndListView;
import fr.talrira.ui.widgets.MapViewV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows a listing (also a search or an around-me listing): its rows in a list under a map band
 * that expands on a tap, or in a grid, the next page at the end of the list, a search field for a
 * search, and the detailed views of the sheets and routes that the map opens in a pager of its
 * own. The map's buttons (ListingMapButtons) and its marker taps (ListingMarkerClickListener)
 * are handled by classes of their own in this package.
 */
@SuppressLint("ViewConstructor")
public class ListingView extends LinearLayout {

    /**
     * Starts the update bars of the listing and of its map.
     */
    public enum UpdateBarStartEvent implements Events.Event {
        /**
         * Single instance, so subscribers tell these events apart by type alone.
         */
        INSTANCE
    }

    /**
     * An update that changed the listing is complete: the bars stop.
     */
    public enum UpdateBarCompleteEvent implements Events.Event {
        INSTANCE
    }

    /**
     * An update is done, whatever its result: the bars stop.
     */
    public enum UpdateBarDoneEvent implements Events.Event {
        INSTANCE
    }

    /**
     * The query last typed in the search field (SearchListener), and the one of the listing shown:
     * null for the screen's own listing.
     */
    String mQuery = null;
    /**
     * Copied from mQuery only when a different listing object is shown, so it names the query
     * behind the results on screen even after the field is edited. loadNextPage uses it to choose
     * between a search page and a plain page.
     */
    private String mShownQuery = null;
    /**
     * The flipper's child shown before the detail pager.
     */
    int mPrevious = 0;
    /**
     * The screen's fragment. It provides the child fragment manager for dialogs, the activity for
     * back handlers, and the options lock.
     */
    final ItemFragment<?> mFragment;

    /**
     * The screen's listing, whose facets the search field and the pages send, and the listing
     * shown: that one or a search's result.
     */
    private final Listing.Detailed mRoot;
    private Listing.Detailed mListing;
    /**
     * Every loaded page's items in page order. The list adapter and the grid adapter both read
     * this one list.
     */
    private final List<Item.Overview> mItems = new ArrayList<>();
    private final boolean mAroundMe;
    private RowAdapter mListAdapter;
    private RowAdapter mGridAdapter;
    private ViewFlipper mFlipper;
    private MapAndListView mMapAndList;
    private ListingMapView mMapView;
    private MapAdapter mMapAdapter;
    private ItemMapPagerAdapter mMapPagerAdapter;
    private ChildPagerAdapter mChildAdapter;
    private ViewPager mChildPager;
    /**
     * True while a page request is pending. PageLoaded leaves it true when a page did not arrive,
     * so later scrolling asks no more pages for that listing.
     */
    private boolean mLoading = false;
    /**
     * False while init builds the screen, so the scrolling and map expansion that happen then
     * neither ask for pages nor take the back press.
     */
    private boolean mInitialized = false;
    /**
     * The route section the current map was built for. Subscriber compares the selected section
     * against it to know when to rebuild.
     */
    private Route.Section mSection;
    private Opener mOpener;
    /**
     * Events go to this inner object rather than to the view, so only its handler methods are
     * registered on the buses.
     */
    private final Object mSubscriber = new Subscriber();

    public ListingView(@NotNull Context context, @NotNull Listing.Detailed listing, @NotNull ItemFragment<? extends Listing.Detailed> fragment) {
        super(context);
        setOrientation(VERTICAL);
        mRoot = mListing = listing;
        mFragment = fragment;
        // An around-me listing always fits its map with the user's position and sends the current
        // location with page requests.
        mAroundMe = "aroundme".equals(listing.getType());
        init(fragment);
        // A new view shows the listing, not the detail pager (ListingMarkerClickListener), also
        // after a recreation: the options that the detail pager locked are unlocked.
        if (fragment.areOptionsLocked()) {
            fragment.setOptionsLocked(false);
        }
    }

    /**
     * Builds the screen for the listing: search field, list under its map, grid, detail pager.
     */
    public void init(ItemFragment<?> fragment) {
        final Context context = getContext();
        final Listing.Detailed listing = mListing;
        // The layout is inflated into this view; the flipper, count line, search field and bars
        // below all come from it.
        inflate(context, R.layout.listing, this);
        setBackgroundColor(0xffffffff);

        final TextView search = findViewById(R.id.listing_search);
        if (listing.getDefaultDisplay() == Listing.Detailed.Display.SEARCH) {
            search.setVisibility(VISIBLE);
            search.setOnEditorActionListener(new SearchListener(this, search, context, listing));
        }

        mFlipper = findViewById(R.id.listing_flipper);
        final TextView count = findViewById(R.id.listing_count);
        final Opener opener = mOpener = new Opener();

        final AttachDetachListAdapterView list = new AttachDetachListAdapterView(context);
        list.setId(R.id.listing_list);
        mListAdapter = new RowAdapter(false);
        list.setAdapter(mListAdapter);
        list.setOnItemClickListener(opener);
        list.setOnScrollListener(opener);
        mMapAndList = new ListingMapAndListView(this, context, count);
        mMapAndList.addView(list);
        mFlipper.addView(mMapAndList);

        mGridAdapter = new RowAdapter(true);
        // The grid is added only when the listing allows it. The flipper then has three children
        // instead of two, and index 1 is the grid only in that case.
        if (listing.displayGrid()) {
            final GridView grid = new GridView(context);
            grid.setId(R.id.listing_grid);
            grid.setNumColumns(2);
            grid.setAdapter(mGridAdapter);
            grid.setOnItemClickListener(opener);
            grid.setOnScrollListener(opener);
            mFlipper.addView(grid);
            // The grid comes first when the list is not allowed at all, or when grid is the
            // default display.
            if (!listing.displayList() || listing.getDefaultDisplay() == Listing.Detailed.Display.GRID) {
                mFlipper.setDisplayedChild(1);
            }
            // The switch appears only when both displays exist. Its label names the display that
            // is not shown.
            if (listing.displayList()) {
                final TextView display = findViewById(R.id.listing_display);
                display.setVisibility(VISIBLE);
                display.setText(mFlipper.getDisplayedChild() == 0 ? R.string.listing_show_grid : R.string.listing_show_list);
                display.setOnClickListener(opener);
            }
        }

        mChildPager = new ViewPager(context);
        mChildPager.setId(R.id.listing_child_pager);
        mChildAdapter = new ChildPagerAdapter();
        mChildPager.setAdapter(mChildAdapter);
        // Added last, so the flipper's last child is always the detail pager, as
        // ListingMarkerClickListener expects.
        mFlipper.addView(mChildPager);

        // Without a map, mMapView, mMapAdapter and mMapPagerAdapter stay null, which the other
        // methods check through mMapView.
        if (listing.displayMap() || listing.getDefaultDisplay() == Listing.Detailed.Display.MAP) {
            setUpMap(context);
        }
        // Filled before the expansion below so that the map already has its markers when it is
        // expanded.
        setItemDirect(listing);
        mMapAndList.setMapExpanded(listing.getDefaultDisplay() == Listing.Detailed.Display.MAP, false);
        mInitialized = true;
    }

    /**
     * The map in the list's band, its pager, its buttons and its markers. The route section in
     * view when it is made may still be on its way (the bus route selector of a list2): a map
     * made before it is made again when it comes (Subscriber).
     */
    private void setUpMap(@NotNull Context context) {
        // Remembered so Subscriber can tell when the selected route section changes.
        mSection = Selection.MANAGER.getRouteSection();
        mMapView = createMapView(context);
        mMapAdapter = new MapAdapter();
        mMapPagerAdapter = new ItemMapPagerAdapter();
        mMapAndList.addView(mMapView);

        final CenteredViewPager mapPager = mMapView.findViewById(R.id.map_pager);
        mapPager.setAdapter(mMapPagerAdapter);
        mapPager.addOnPageChangeListener(mMapPagerAdapter);
        mMapView.setOnSelectionChangedListener(mMapPagerAdapter);
        final TextView loadMore = mMapView.findViewById(R.id.map_load_more);
        loadMore.setText(R.string.listing_load_more);
        loadMore.setOnClickListener(mOpener);

        mMapView.setAdapter(mMapAdapter);
        // ListingMapButtons updates the buttons and the map pager's visibility after each
        // showListing. The pager's observer then refreshes its pages.
        mMapAdapter.registerDataSetObserver(new ListingMapButtons(this, context, mMapView, mMapAdapter, mAroundMe));
        mMapAdapter.registerDataSetObserver(mMapPagerAdapter.mObserver);
    }

    @NotNull
    protected ListingMapView createMapView(@NotNull Context context) {
        return createMapView(context, true);
    }

    /**
     * The listing's map; aroundMeButton shows the button that centres it on the user.
     */
    @NotNull
    protected ListingMapView createMapView(@NotNull Context context, boolean aroundMeButton) {
        return new ListingMapView(context, R.id.map, aroundMeButton);
    }

    /**
     * Shows the listing (the one of the screen, or a search's result) in the list, the grid and
     * the map.
     */
    public void setItemDirect(@NotNull Listing.Detailed listing) {
        // A new listing object, such as a search result, records the query that produced it.
        // Showing the same object again keeps the query already recorded.
        if (listing != mListing) {
            mShownQuery = mQuery;
        }
        mListing = listing;
        mItems.clear();
        // Every listing shown here is cast to ListingBuilder.Detailed for its pages.
        for (Listing.Detailed.Page page : ((ListingBuilder.Detailed) listing).getPages()) {
            mItems.addAll(page.getContent());
        }
        mListAdapter.notifyDataSetChanged();
        mGridAdapter.notifyDataSetChanged();

        final TextView count = findViewById(R.id.listing_count);
        // With displayCount off the text is empty, and the check below hides the line.
        count.setText(listing.displayCount() ? getResources().getString(R.string.listing_count, listing.getCount()) : "");
        count.setVisibility(count.getText().length() == 0 ? GONE : VISIBLE);

        if (mMapView != null) {
            mMapAdapter.showListing(listing, mMapView);
            // A new marker listener is made for each listing, so its back handler restores the
            // listing shown now.
            mMapView.setOnMarkerClickListener(new ListingMarkerClickListener(this, mMapAdapter, mFlipper, mChildAdapter, mChildPager,
                    mMapPagerAdapter, mFragment, listing, mMapView));
            // The load-more button shows only while the listing has more pages.
            mMapView.findViewById(R.id.map_load_more).setVisibility(listing.hasMore() ? VISIBLE : GONE);
        }
    }

    /**
     * Fits the map to the markers, with the user's location when supportMyPosition is true or for
     * an around-me listing. Unless force, a map that follows the user is left alone.
     */
    void zoomMapToFitData(@NotNull MapViewV2<?> mapView, boolean supportMyPosition, boolean animation, boolean aroundMe, boolean force) {
        // A map that follows the user wins unless the caller forces the fit. showListing passes
        // false, so new markers do not move such a map, while the fit buttons pass true.
        if (force || !mapView.isAutoCenterOnMyLocation()) {
            mapView.fit(supportMyPosition || aroundMe, animation);
        }
    }

    /**
     * The flipper shows the detail pager (detail true) or a listing again: the bars above it show
     * only with the listing, and an expanded map takes the back press again.
     */
    void onFlipperChildChanged(boolean detail) {
        findViewById(R.id.listing_bar).setVisibility(detail ? GONE : VISIBLE);
        if (mListing.getDefaultDisplay() == Listing.Detailed.Display.SEARCH) {
            findViewById(R.id.listing_search).setVisibility(detail ? GONE : VISIBLE);
        }
        // Only on returning to the listing. The detail pager's own back handler took the back
        // press while it was shown.
        if (!detail && mMapAndList.isMapExpanded() && mMapView != null) {
            mMapView.collapseOnBack();
        }
    }

    /**
     * Asks for the next page of the listing or of the search shown, with every facet's value (as
     * SearchListener sends them).
     */
    private void loadNextPage() {
        final Listing.Detailed listing = mListing;
        // Prevents a second request while one is pending and any request past the last page.
        if (mLoading || !listing.hasMore()) {
            return;
        }
        mLoading = true;
        Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
        final JSONObject filters = new JSONObject();
        // The facets are always read from mRoot, the screen's listing, even when a search result
        // is shown.
        for (Listing.Detailed.Facet facet : mRoot.getFacets()) {
            facet.writeValue(filters);
        }
        final Location location = mAroundMe ? Locations.LISTENER.getLocationOrOverride() : listing.getRequestLocation();
        // Pages hold 20 entries each (hidden ones too) but the last.
        final int start = ((ListingBuilder.Detailed) listing).getPages().size() * Listing.Detailed.Page.PAGE_COUNT;
        // Takes the listing and its page count now, so a page that arrives after another listing
        // replaced it is not shown.
        final PageLoaded callback = new PageLoaded(listing);
        if (mShownQuery == null) {
            Version.CURRENT.requestPage(listing.getSource(), listing.getParentId(), listing.getFullId(), start, filters, location, callback);
        } else {
            Version.CURRENT.requestSearchPage(listing.getSource(), listing.getParentId(), listing.getFullId(), mShownQuery, start, filters, location, callback);
        }
    }

    /**
     * A search field that comes back with a query (back to this screen, a recreation) shows its
     * result again.
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchRestoreInstanceState(container);
        final TextView search = findViewById(R.id.listing_search);
        // Only a visible search field with at least 3 characters after trimming runs again, the
        // same minimum SearchListener enforces. The action reaches SearchListener through the
        // field's editor action listener.
        if (search.getVisibility() == VISIBLE && search.getText().toString().trim().length() >= 3) {
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onAttachedToWindow can run again after a detach. The check stops the subscriber from
        // being registered twice, and DATA is registered together with MAIN.
        if (!Events.MAIN.isRegistered(mSubscriber)) {
            Events.MAIN.register(mSubscriber);
            Events.DATA.register(mSubscriber);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // While the view is detached, neither bar events nor route section changes reach it.
        Events.MAIN.unregister(mSubscriber);
        Events.DATA.unregister(mSubscriber);
        super.onDetachedFromWindow();
    }

    /**
     * The row view for an item: by its type, else the plain item row. Grid cells are of one
     * height, as a grid's rows are.
     */
    @NotNull
    static ItemAdapterView newRow(@NotNull Context context, @NotNull Item.Overview item, boolean grid) {
        // Both row flags are the grid flag, and the row is inflated before it is returned.
        final ItemAdapterView row;
        if (item instanceof Plannings.PlanningActivity.Overview) {
            row = new PlanningActivityAdapterView(context, grid, grid);
        } else if (item instanceof Listing.Overview) {
            row = new ListingAdapterView(context, grid, grid);
        } else if (item instanceof Web.Overview) {
            row = new WebAdapterView(context, grid, grid);
        } else if (item instanceof Route.PointOfInterestItem) {
            row = new PointOfInterestItemAdapterView(context, grid, grid);
        } else {
            row = new ItemAdapterView<Item.Overview>(context, grid, grid);
        }
        return row.inflate();
    }

    /**
     * Must match newRow's type checks and stay between 0 and 4, below getViewTypeCount, so a
     * recycled row is only reused for an item of the same kind.
     */
    private static int rowType(@NotNull Item.Overview item) {
        return item instanceof Plannings.PlanningActivity.Overview ? 1 : item instanceof Listing.Overview ? 2
                : item instanceof Web.Overview ? 3 : item instanceof Route.PointOfInterestItem ? 4 : 0;
    }

    /**
     * Opens an item of the list or of the map, with the update bar running until it is shown.
     */
    static void open(@NotNull Item.Overview item, Listing.Detailed parent) {
        // The same callback fills both of the event's callback slots, so whichever one the open
        // runs, the bar stops.
        Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
        final Runnable callback = new PostEvent(UpdateBarCompleteEvent.INSTANCE);
        Events.MAIN.post(new Item.OverviewEvent(item, parent, callback, callback));
    }

    /**
     * Posts its fixed event when run. It serves as the callback of open.
     */
    private static final class PostEvent implements Runnable {
        private final Events.Event mEvent;

        PostEvent(@NotNull Events.Event event) {
            mEvent = event;
        }

        @Override
        public void run() {
            Events.MAIN.post(mEvent);
        }
    }

    /**
     * A page that did not come (a failure, or a restored listing that its source does not keep)
     * is not asked for again by the scrolling of this listing.
     */
    private final class PageLoaded implements Runnable {
        private final Listing.Detailed mPaged;
        private final int mPages;

        PageLoaded(@NotNull Listing.Detailed listing) {
            mPaged = listing;
            // The page count when the request starts. run compares against it to learn whether a
            // page was added.
            mPages = ((ListingBuilder.Detailed) listing).getPages().size();
        }

        @Override
        public void run() {
            final boolean added = ((ListingBuilder.Detailed) mPaged).getPages().size() > mPages;
            // With 3 pages at request time and 4 now, loading is freed and the items are rebuilt.
            // With still 3 and the same listing shown, mLoading stays true. If another listing is
            // shown by now, loading is freed for that one.
            mLoading = mPaged == mListing && !added;
            if (mPaged == mListing && added) {
                setItemDirect(mListing);
            }
            // The bar stops whatever happened to the page.
            Events.MAIN.post(UpdateBarCompleteEvent.INSTANCE);
        }
    }

    /**
     * Rows and cells: taps open items, the end of the list asks for the next page, the display
     * switch flips between list and grid, the map's button loads more.
     */
    private final class Opener implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, OnClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions whose object is not an overview are ignored.
            final Object item = parent.getItemAtPosition(position);
            if (item instanceof Item.Overview) {
                open((Item.Overview) item, mListing);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // This fires on every scroll callback while the last row is visible. The repeats stop
            // at loadNextPage's mLoading and hasMore checks.
            if (mInitialized && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                loadNextPage();
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.listing_display) {
                // Only reached when the grid exists, because the switch is only shown then. Child
                // 0 is the list and child 1 is the grid.
                final boolean grid = mFlipper.getDisplayedChild() == 0;
                mFlipper.setDisplayedChild(grid ? 1 : 0);
                ((TextView) v).setText(grid ? R.string.listing_show_list : R.string.listing_show_grid);
            } else {
                // The only other view with this listener is the map's load-more button.
                loadNextPage();
            }
        }
    }

    private final class RowAdapter extends BaseAdapter {
        private final boolean mGrid;

        RowAdapter(boolean grid) {
            mGrid = grid;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Item.Overview getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the five values, 0 to 4, that rowType returns.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            return rowType(mItems.get(position));
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Item.Overview item = mItems.get(position);
            // A recycled view is used again only when it is an ItemAdapterView, and
            // getItemViewType ensures it was made for the same kind of item.
            final ItemAdapterView row = convertView instanceof ItemAdapterView ? (ItemAdapterView) convertView : newRow(parent.getContext(), item, mGrid);
            row.link(item, position, false, false);
            return row;
        }
    }

    /**
     * Starts and stops the bars of the listing and of its map; makes the map again for a new
     * route section.
     */
    private final class Subscriber {

        private void bars(boolean start) {
            // The map's bar is only looked up when a map exists. Missing views, and views that are
            // not a ListingUpdateBar, are skipped.
            for (View view : new View[]{findViewById(R.id.listing_update_bar), mMapView == null ? null : mMapView.findViewById(R.id.map_update_bar)}) {
                if (view instanceof ListingUpdateBar) {
                    if (start) {
                        ((ListingUpdateBar) view).start();
                    } else {
                        ((ListingUpdateBar) view).stop();
                    }
                }
            }
        }

        public void onEventMainThread(@NotNull UpdateBarStartEvent event) {
            bars(true);
        }

        public void onEventMainThread(@NotNull UpdateBarCompleteEvent event) {
            bars(false);
        }

        public void onEventMainThread(@NotNull UpdateBarDoneEvent event) {
            bars(false);
        }

        /**
         * Any result of a data source (on Events.DATA): a new route section in view makes the map
         * again, as it was (expanded or not).
         */
        public void onEventMainThread(@NotNull Events.Event event) {
            // Removing the old map first keeps the new one as child 1 of the band, where
            // ListingMapAndListView looks for it. setUpMap records the new section, so later
            // events do nothing until it changes again.
            if (mMapView != null && Selection.MANAGER.getRouteSection() != mSection) {
                mMapAndList.removeView(mMapView);
                setUpMap(getContext());
                setItemDirect(mListing);
                // Applying the current expansion again gives the new map its onMapExpanded call
                // and the right pager visibility.
                mMapAndList.setMapExpanded(mMapAndList.isMapExpanded(), false);
            }
        }
    }

    /**
     * The listing's map, with the controls of its layout; a marker's key is its item's full id.
     * An expanded map collapses on the back press.
     */
    public class ListingMapView extends AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> {

        public ListingMapView(@NotNull Context context, int id, boolean aroundMeButton) {
            this(context, id, aroundMeButton, R.layout.mapview_v2);
        }

        public ListingMapView(@NotNull Context context, int id, boolean aroundMeButton, int layout) {
            super(context, id, layout);
            findViewById(R.id.map_center).setVisibility(aroundMeButton ? VISIBLE : GONE);
            setMyLocationEnabled(true);
        }

        @NotNull
        @Override
        protected String getMarkerKey(@NotNull Map.Entry<String, Locations.Coordinates> item) {
            // The entry's key, the item's full id, identifies its marker.
            return item.getKey();
        }

        /**
         * Every fit of an around-me map (MapAndListView's too) keeps the user in view.
         */
        @Override
        public void fit(boolean supportMyPosition, boolean animation) {
            // Even a caller that asks for no user position still gets it on an around-me listing.
            super.fit(supportMyPosition || mAroundMe, animation);
        }

        @Override
        public void onMapExpanded(boolean expanded) {
            super.onMapExpanded(expanded);
            // Skipped during init, so building an expanded map does not take the back press before
            // the screen is shown.
            if (expanded && mInitialized) {
                collapseOnBack();
            }
        }

        void collapseOnBack() {
            // Only a MainActivity takes back handlers, so in any other activity the expanded map
            // does not collapse on back.
            if (mFragment.getActivity() instanceof MainActivity) {
                ((MainActivity) mFragment.getActivity()).setOnBackPressedListener(new MainActivity.OnBackPressedListener() {
                    @Override
                    public void onBackPressed(boolean cancelled) {
                        if (cancelled) {
                            // A cancelled back press collapses the map with an animation.
                            mMapAndList.setMapExpanded(false, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * The markers of the map: the listing's items and points that have a position, then the points
     * of the route section in view, each as an entry of its full id and coordinates.
     */
    public class MapAdapter implements MapViewV2.MapAdapter<Map.Entry<String, Locations.Coordinates>> {
        private final DataSetObservable mObservable = new DataSetObservable();
        private final List<Map.Entry<String, Locations.Coordinates>> mEntries = new ArrayList<>();
        private final Map<String, Item.Overview> mOverviews = new HashMap<>();

        public void showListing(@NotNull Listing.Detailed listing, @NotNull MapViewV2<?> mapView) {
            mEntries.clear();
            // Both collections are rebuilt from scratch on every call.
            mOverviews.clear();
            for (Listing.Detailed.Page page : ((ListingBuilder.Detailed) listing).getPages()) {
                for (Item.Overview item : page.getContent()) {
                    mOverviews.put(item.getFullId(), item);
                }
            }
            for (Route.PointOfInterestItem poi : listing.getPois()) {
                mOverviews.put(poi.getFullId(), poi);
            }
            // A LinkedHashMap keeps the listing's marker order. A route point with a full id
            // already present replaces the coordinates in place rather than adding a marker.
            final Map<String, Locations.Coordinates> coordinates = new LinkedHashMap<>(listing.getAllCoordinates());
            final Route.Section section = Selection.MANAGER.getRouteSection();
            if (section != null) {
                for (Route.Track track : section.getTracks()) {
                    for (Route.PointOfInterest point : track.getPointsOfInterest()) {
                        // Each point gets a POIOverview whose full id is its marker key, so
                        // getItemOverview finds it on a tap.
                        final Route.PointOfInterest.POIOverview poi = new Route.PointOfInterest.POIOverview(section.getSource(), section.getFullId(), point, true);
                        mOverviews.put(poi.getFullId(), poi);
                        coordinates.put(poi.getFullId(), new Locations.Coordinates(point.getLatitude(), point.getLongitude()));
                    }
                }
            }
            mEntries.addAll(coordinates.entrySet());
            // Observers (the buttons and the map pager) update before the fit.
            mObservable.notifyChanged();
            // Not forced, so a map that follows the user stays where it is.
            zoomMapToFitData(mapView, false, false, mAroundMe, false);
        }

        /**
         * The item or point of a marker.
         */
        public Item.Overview getItemOverview(@NotNull Map.Entry<String, Locations.Coordinates> entry) {
            return mOverviews.get(entry.getKey());
        }

        public int indexOf(Map.Entry<String, Locations.Coordinates> entry) {
            // Compares keys only. A null entry or an unknown key gives -1.
            for (int i = 0; entry != null && i < mEntries.size(); i++) {
                if (mEntries.get(i).getKey().equals(entry.getKey())) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Map.Entry<String, Locations.Coordinates> getItem(int index) {
            return mEntries.get(index);
        }

        @Override
        public Locations.Coordinates getCoordinates(int index) {
            return mEntries.get(index).getValue();
        }

        @Override
        public Locations.Coordinates getCoordinates(@NotNull Map.Entry<String, Locations.Coordinates> item) {
            return item.getValue();
        }

        @NotNull
        @Override
        public AnchoredDrawable getMarkerItemDrawable(@NotNull Map.Entry<String, Locations.Coordinates> item, boolean selected) {
            final Item.Overview overview = getItemOverview(item);
            // Stages get the stage pin with their label. Every other marker, including items that
            // are not points, gets the default pin.
            final Route.PointOfInterest point = overview instanceof Route.PointOfInterestItem ? ((Route.PointOfInterestItem) overview).getPointOfInterest() : null;
            final MapView.Pin pin = point instanceof Route.Stage ? MapView.Pin.STAGE : MapView.Pin.DEFAULT;
            final String label = point instanceof Route.Stage ? ((Route.Stage) point).getLabel() : null;
            return new AnchoredDrawable(pin.createBitmap(mListing.getSource(), 0, label, selected), 0.5f, 1f);
        }

        @Override
        public int getMarkerHeight() {
            return 0;
        }

        @Override
        public int getMarkerAreaBottomPadding() {
            // Keeps markers clear of the pager, which only shows while the map is expanded.
            return mMapAndList.isMapExpanded() ? getResources().getDimensionPixelSize(R.dimen.map_pager_height) : 0;
        }

        @Override
        public void registerDataSetObserver(@NotNull DataSetObserver observer) {
            mObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(@NotNull DataSetObserver observer) {
            mObservable.unregisterObserver(observer);
        }
    }

    /**
     * The pages of the expanded map's pager: a row for each marker, in the markers' order. The
     * selected marker and the page follow each other; a tap on a page is a tap on its marker.
     */
    public class ItemMapPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener,
            MapViewV2.OnSelectionChangedListener<Map.Entry<String, Locations.Coordinates>> {

        final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // The pages are refreshed whenever the markers change.
                notifyDataSetChanged();
            }
        };

        /**
         * The items of the pages.
         */
        @NotNull
        public List<Item.Overview> getItems() {
            // Follows the markers' order, so the detail pager's pages follow the map's order too.
            final List<Item.Overview> items = new ArrayList<>();
            for (int i = 0; i < mMapAdapter.getCount(); i++) {
                items.add(mMapAdapter.getItemOverview(mMapAdapter.getItem(i)));
            }
            return items;
        }

        @Override
        public int getCount() {
            return mMapAdapter.getCount();
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 85% of the pager's width, so the next page shows at the edge.
            return 0.85f;
        }

        @Override
        public int getItemPosition(@NotNull Object object) {
            // Every page is made again on notifyDataSetChanged, because pages are tied to marker
            // positions that change with each listing.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
            return view == object;
        }

        @SuppressWarnings("unchecked")
        @NotNull
        @Override
        public Object instantiateItem(@NotNull ViewGroup container, int position) {
            final Map.Entry<String, Locations.Coordinates> entry = mMapAdapter.getItem(position);
            final Item.Overview item = mMapAdapter.getItemOverview(entry);
            final ItemAdapterView row = newRow(container.getContext(), item, false);
            row.link(item, position, true, false);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMapView.performItemClick(entry);
                }
            });
            container.addView(row);
            return row;
        }

        @Override
        public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onPageSelected(int position) {
            // Ignores a page index left over from before the markers were cut down.
            if (position < mMapAdapter.getCount()) {
                mMapView.selectItem(mMapAdapter.getItem(position));
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onSelectionChanged(Map.Entry<String, Locations.Coordinates> selectedItem) {
            final int index = mMapAdapter.indexOf(selectedItem);
            final ViewPager pager = mMapView.findViewById(R.id.map_pager);
            // Skipping a page that already matches ends the round trip, since setting the page
            // calls onPageSelected, which selects the marker again.
            if (index != -1 && pager.getCurrentItem() != index) {
                pager.setCurrentItem(index);
            }
        }
    }

    /**
     * The detail pager: the detailed view of each sheet or route of the map's pages, as the
     * screen of the item would show it.
     */
    public class ChildPagerAdapter extends PagerAdapter {
        private final List<Item.Overview> mChildren = new ArrayList<>();

        /**
         * Takes the pages' items that have a detailed view; returns the index of item among them,
         * -1 when it is not.
         */
        public int show(@NotNull ViewPager pager, @NotNull ItemMapPagerAdapter pages, @NotNull Item.Overview item) {
            mChildren.clear();
            for (Item.Overview overview : pages.getItems()) {
                if (overview instanceof WithDetailedView) {
                    mChildren.add(overview);
                }
            }
            // Setting the adapter again makes the pager drop its old pages and build the new ones.
            pager.setAdapter(this);
            for (int i = 0; i < mChildren.size(); i++) {
                // Matched by full id rather than by object.
                if (mChildren.get(i).getFullId().equals(item.getFullId())) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return mChildren.size();
        }

        @Override
        public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
            return view == object;
        }

        @NotNull
        @Override
        public Object instantiateItem(@NotNull ViewGroup container, int position) {
            final FrameLayout page = new FrameLayout(container.getContext());
            final Item.Overview item = mChildren.get(position);
            // The page is returned empty and is filled when the detailed item arrives.
            Version.CURRENT.requestItem(item.getSource(), mListing.getFullId(), item.getFullId(), new Queue.Receiver<Item.Detailed>() {
                @Override
                public void onItemReceived(@NotNull Item.Detailed detailed) {
                    // The view of the item's class, else of its nearest superclass that has one.
                    for (Class<?> c = detailed.getClass(); c != null && Item.Detailed.class.isAssignableFrom(c); c = c.getSuperclass()) {
                        @SuppressWarnings("unchecked")
                        final View view = Selector.getView(page.getContext(), detailed, mFragment, ListingView.class.getPackage().getName(), (Class<? extends Item.Detailed>) c);
                        if (view != null) {
                            page.addView(view);
                            return;
                        }
                    }
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * The search field's keyboard action: searches the listing for the query typed.
     */
    static final class SearchListener implements TextView.OnEditorActionListener {
        final ListingView listingView;
        final TextView searchField;
        final Context context;
        final Listing.Detailed listing;

        SearchListener(ListingView listingView, TextView view, Context context, Listing.Detailed detailed) {
            this.listingView = listingView;
            this.searchField = view;
            this.context = context;
            this.listing = detailed;
        }

        /**
         * Starts a filtered search when the keyboard sends enter (IME_NULL) or its search action.
         * Returns false in every case, so the action is reported as unhandled.
         */
        public boolean onEditorAction(@NotNull TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                Events.MAIN.post(ListingView.UpdateBarStartEvent.INSTANCE);
                // Every path that posts the start event must run this exactly once so the update bar
                // finishes. Both the short-query branch and the result receiver call it.
                final Runnable callback = new Runnable() {
                    public void run() {
                        Events.MAIN.post(ListingView.UpdateBarCompleteEvent.INSTANCE);
                    }
                };

                CharSequence seq = searchField.getText();
                // Null text becomes an empty query, and surrounding spaces don't count toward the
                // minimum. For example, "  ab " trims to "ab", length 2, and is rejected.
                listingView.mQuery = (seq == null ? "" : seq.toString().trim());
                if (listingView.mQuery.length() < 3) {
                    Toast.makeText(App.get(), context.getString(R.string.min_search), Toast.LENGTH_SHORT).show();
                    callback.run();
                } else {
                    JSONObject filters = new JSONObject();
                    // Each facet writes its current value into the single filters object sent with the
                    // query.
                    for (Listing.Detailed.Facet facet : listing.getFacets()) {
                        facet.writeValue(filters);
                    }
                    // Searches within the listing given at init, the screen's own listing, not the
                    // result currently shown.
                    Version.CURRENT.requestFilteredSearchListing(listing.getSource(),
                            listing.getParentId(),
                            listing.getFullId(),
                            listingView.mQuery,
                            filters,
                            new Queue.Receiver<Listing.Detailed>() {
                                public void onItemReceived(@NotNull Listing.Detailed item) {
                                    // setItemDirect sees a new listing object and so records
                                    // mQuery as the query shown.
                                    listingView.setItemDirect(item);
                                    callback.run();
                                }
                            });
                }
            }

            return false;
        }
    }

    /**
     * The list under its map band: the count line and the map's pager follow the map's expansion.
     */
    static final class ListingMapAndListView extends MapAndListView {
        final ListingView listingView;
        final TextView count;

        ListingMapAndListView(ListingView listingView, Context context, TextView view) {
            super(context);
            this.listingView = listingView;
            this.count = view;
        }

        /**
         * The child at index 1 is taken as the map. The count is hidden (GONE) when empty, and the
         * map's filter-bar placeholder gets the same visibility.
         */
        public void setMapExpanded(boolean expanded, boolean animate) {
            super.setMapExpanded(expanded, animate);
            // getChildAt gives null when the band has no map, as for a listing shown without one.
            AbstractFullMapView<?> mapView = (AbstractFullMapView) getChildAt(1);
            if (mapView != null) {
                mapView.onMapExpanded(expanded);
            }

            if (count != null) {
                int visibility = count.getText().length() == 0 ? GONE : VISIBLE;
                count.setVisibility(visibility);
                if (mapView != null) {
                    mapView.setVisibilityFilterBarPlaceholder(visibility);
                }
            }

            CenteredViewPager mapPager = findViewById(R.id.map_pager);
            if (mapPager != null) {
                // Shown only when expanded. INVISIBLE hides it but keeps its layout space.
                mapPager.setVisibility(expanded ? VISIBLE : INVISIBLE);
            }

        }
    }
}
