/*
 * Fills one list or grid row for a web entry: inflate picks the layout, and doLink sets the title
 * and, for list rows, the background colour.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;

@SuppressLint("ViewConstructor")
public class WebAdapterView extends ItemAdapterView<Web.Overview> {

    public WebAdapterView(@NotNull final Context context, final boolean grid, final boolean fixedRowHeight) {

        super(context, grid, fixedRowHeight);
    }

    @Override
    public WebAdapterView inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_web : R.layout.listing_list_web, this);
        return this;
    }

    @Override
    @NotNull
    protected Item.LabelRating[] getLabelRatings(@NotNull final Web.Overview item) {
        // Web entries show no rating labels; the result is an empty array, never null.
        return new Item.LabelRating[0];
    }

    @Override
    protected void doLink(@NotNull final Web.Overview item, int position, boolean pager, boolean fixedRowHeight) {

        // The alternate row colour comes from the item's own source, not from the app-wide source.
        final String source = item.getSource();

        final TextView title = findViewById(R.id.title);
        assert title != null;
        title.setText(item.getName());

        // Grid cells keep their background. Pager rows are light grey, odd list positions take the
        // alternate colour, and even positions are white.
        if (!mGrid) {
            if (pager) {
                setBackgroundColor(0xFFF4F4F4);
            } else {
                if ((position % 2) != 0) {
                    setBackgroundColor(App.Colors.ALTERNATE.getColor(source));
                } else {
                    setBackgroundColor(0xFFFFFFFF);
                }
            }
        }

    }
}
