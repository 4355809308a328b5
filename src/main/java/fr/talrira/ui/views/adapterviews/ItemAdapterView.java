/*
 * A cell is made in two steps. The constructor fixes grid or list mode and, optionally, a fixed
 * row height; inflate then adds the layout that matches mGrid, and it must run before link looks
 * up views by id. link delegates to doLink, which fills the title, subtitle, image and distance,
 * and for list rows the background. Subclasses change what a cell shows by overriding getName,
 * getSubtitle, getSubtitleAlpha, getLabelRatings or doLink. A cell can be linked again to another
 * item, so doLink sets every field each time.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

/**
 * Row or grid cell of an item overview: inflate once, then link it to an item at a position. The
 * subclasses show the item types that need more than a name, a subtitle, an image and a distance.
 */
@SuppressLint("ViewConstructor")
public class ItemAdapterView<T extends Item.Overview> extends FrameLayout {

    /**
     * A grid cell rather than a list row.
     */
    protected final boolean mGrid;

    /**
     * fixedRowHeight gives every row the height listing_row_height, whatever it shows.
     */
    public ItemAdapterView(@NotNull Context context, boolean grid, boolean fixedRowHeight) {
        super(context);
        mGrid = grid;
        if (fixedRowHeight) {
            // AbsListView.LayoutParams, because the cell is a child of a list or grid view.
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.listing_row_height)));
        }
    }

    /**
     * Returns this, so that construction and inflation can be chained.
     */
    public ItemAdapterView<T> inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_item : R.layout.listing_list_item, this);
        return this;
    }

    /**
     * Shows the item; pager rows are those of a map's pager rather than of a list.
     */
    public void link(@NotNull T item, int position, boolean pager, boolean fixedRowHeight) {
        doLink(item, position, pager, fixedRowHeight);
    }

    @NotNull
    protected String getName(@NotNull T item) {
        return item.getName();
    }

    /**
     * The line under the name, or null for none.
     */
    protected String getSubtitle(@NotNull T item) {
        return item.getLocationName();
    }

    protected float getSubtitleAlpha() {
        return 0.7f;
    }

    @NotNull
    protected Item.LabelRating[] getLabelRatings(@NotNull T item) {
        return item.getLabelRatings();
    }

    protected void doLink(@NotNull T item, int position, boolean pager, boolean fixedRowHeight) {
        ((TextView) findViewById(R.id.title)).setText(getName(item));

        final TextView subtitle = findViewById(R.id.subtitle);
        final String text = getSubtitle(item);
        subtitle.setText(text);
        subtitle.setAlpha(getSubtitleAlpha());
        // The text is set even when it will be hidden; a null or empty subtitle hides the line.
        subtitle.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);

        final RequestFixedWidthImageView image = findViewById(R.id.image);
        final String url = item.getImageUrl();
        // Clears the previous item's image first, so a reused cell does not show it while the new
        // one loads.
        image.setImageDrawable(null);
        // An item without an image URL loads the app's default image; the second argument is true
        // only when the item has a real URL.
        image.setBitmapAsync(url == null || url.isEmpty() ? App.Images.DEFAULT.getUrl() : url, url != null && !url.isEmpty());

        // The distance from the user, for items that have a position.
        final TextView location = findViewById(R.id.location);
        // A NaN latitude or longitude means the item has no position, so no distance is shown.
        if (Float.isNaN(item.getLatitude()) || Float.isNaN(item.getLongitude())) {
            location.setVisibility(GONE);
        } else {
            final Location me = Locations.LISTENER.getLocationOrOverride();
            final float[] result = new float[1];
            // result[0] receives the distance in metres, which formatDistance turns into text.
            Location.distanceBetween(me.getLatitude(), me.getLongitude(), item.getLatitude(), item.getLongitude(), result);
            location.setText(getResources().getString(R.string.distance_away, Locations.formatDistance(result[0])));
            location.setVisibility(VISIBLE);
        }

        if (!mGrid) {
            // Grid cells keep their background. Pager rows get one fixed colour; other list rows
            // alternate, with odd positions taking the source's alternate colour and even
            // positions white.
            setBackgroundColor(pager ? 0xfff4f4f4 : position % 2 != 0 ? App.Colors.ALTERNATE.getColor(item.getSource()) : 0xffffffff);
        }
    }
}
