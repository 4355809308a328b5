package fr.talrira.ui.views;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Queue;
import fr.talrira.core.Version;
import fr.talrira.core.types.Listing;
import fr.talrira.ui.R;

import org.json.JSONObject;

class ListingView$1 implements TextView.OnEditorActionListener {
    final ListingView listingView;
    final TextView searchField;
    final Context context;
    final Listing.Detailed listing;

    ListingView$1(ListingView listingView, TextView view, Context context, Listing.Detailed detailed) {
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
                // 0 is Toast.LENGTH_SHORT.
                Toast.makeText(App.get(), context.getString(R.string.min_search), 0).show();
                callback.run();
            } else {
                JSONObject filters = new JSONObject();
                // Each facet writes its current value into the single filters object sent with the
                // query.
                for (Listing.Detailed.Facet facet : listing.getFacets()) {
                    facet.writeValue(filters);
                }
                Version.CURRENT.requestFilteredSearchListing(this.listing.getSource(),
                        listing.getParentId(),
                        listing.getFullId(),
                        listingView.mQuery,
                        filters,
                        new Queue.Receiver<Listing.Detailed>() {
                            public void onItemReceived(@NotNull Listing.Detailed item) {
                                ListingView$1.this.listingView.setItemDirect(item);
                                callback.run();
                            }
                        });
            }
        }

        return false;
    }
}
