/*
 * Binds a Listing.Overview to a list row or grid cell. inflate chooses the layout from mGrid and
 * attaches it to this view. doLink then fills the title and item count and, in list mode only,
 * sets the row background. inflate has to run before doLink, because doLink asserts that the title
 * and count views from that layout exist.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.ui.R;

@SuppressLint("ViewConstructor")
public class ListingAdapterView extends ItemAdapterView<Listing.Overview>
{
    public ListingAdapterView(@NotNull Context context, boolean grid, boolean fixedRowHeight)
    {
        super(context, grid, fixedRowHeight);
    }

    @Override
    public ListingAdapterView inflate()
    {
        Context context = getContext();
        // mGrid selects the grid-cell layout; otherwise the list-row layout is used.
        @LayoutRes int layoutResId = (mGrid ? R.layout.listing_grid_listing : R.layout.listing_list_listing);
        inflate(context, layoutResId, this);
        return this;
    }

    @Override
    @NotNull
    protected Item.LabelRating[] getLabelRatings(@NotNull Listing.Overview item)
    {
        // Listings show no label ratings, so this returns an empty array rather than null to keep
        // the @NotNull contract.
        return new Item.LabelRating[0];
    }

    @Override
    protected void doLink(@NotNull Listing.Overview item, int position, boolean pager, boolean fixedRowHeight)
    {
        String source = item.getSource();

        TextView title = findViewById(R.id.title);
        assert title != null;
        title.setText(item.getName());

        TextView count = findViewById(R.id.count);
        assert count != null;

        int itemCount = item.getCount();
        // Zero or negative counts hide the label with GONE, so it takes no space. A count of 12
        // shows as "(12)".
        if (itemCount > 0)
        {
            count.setText("(" + itemCount + ")");
            count.setVisibility(VISIBLE);
        }
        else
        {
            count.setVisibility(GONE);
        }

        // Grid cells keep the layout's own background. In list mode, pager rows get a fixed light
        // grey. Other rows alternate: odd positions (for example 3) use the source's alternate
        // colour, and even positions (for example 4) use white.
        if (!mGrid)
        {
            if (pager)
            {
                setBackgroundColor(0xfff4f4f4);
            }
            else
            {
                setBackgroundColor(position % 2 != 0 ? App.Colors.ALTERNATE.getColor(source) : 0xffffffff);
            }
        }
    }
}
