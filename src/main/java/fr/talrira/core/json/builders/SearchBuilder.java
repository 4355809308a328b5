/*
 * Reuses the listing builders for search listings. Both constants map to subclasses of
 * ListingBuilder's Overview and Detailed. The detailed one adds only a SEARCH default display, and
 * it can be built either from JSON and a location or from JSON and a list of attachments.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.Bundleable;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Listing;

import java.util.List;

import org.json.JSONObject;

public enum SearchBuilder implements Builder<Listing> {
    /**
     * "search" items, and "list" detailed items with a "search" field: listings shown with their
     * search field.
     */
    OVERVIEW(Overview.class), DETAILED(Detailed.class);

    private Class<? extends Listing> mClass;

    SearchBuilder(Class<? extends Listing> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Listing> getItemClass() {
        return mClass;
    }

    static class Overview extends ListingBuilder.Overview {

        Overview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }
    }

    public static class Detailed extends ListingBuilder.Detailed {

        public Detailed(String source, String parentId, @NotNull JSONObject json, Location location) {
            super(source, parentId, json, location);
        }

        public Detailed(String source, String parentId, @NotNull JSONObject json, @NotNull List<Bundleable.Attachment> attachments) {
            super(source, parentId, json, attachments);
        }

        /**
         * Replaces the default display inherited from ListingBuilder.Detailed, so these listings
         * are shown with their search field.
         */
        @Override
        public Display getDefaultDisplay() {
            return Display.SEARCH;
        }
    }
}
