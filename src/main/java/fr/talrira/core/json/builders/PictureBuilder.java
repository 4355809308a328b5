/*
 * Maps "picture" JSON items to the Picture type through the single OVERVIEW constant, whose class
 * wraps the item's source, parent id and JSON and derives the picture url from that JSON on each
 * call.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Picture;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum PictureBuilder implements Builder<Picture> {
    /**
     * "picture" overviews, with the picture's "url"; they have no detailed form.
     */
    OVERVIEW(Overview.class);

    private Class<? extends Picture> mClass;

    PictureBuilder(Class<? extends Picture> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Picture> getItemClass() {
        return mClass;
    }

    static class Overview extends GenericBuilder.Overview implements Picture.Overview {

        Overview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }

        @NotNull
        @Override
        public String getUrl() {
            // A missing "url" is replaced by an empty string before Web.Utils.fixEncode, so
            // fixEncode is given the "" default rather than an absent value.
            return Web.Utils.fixEncode(stringValue(getJSON(), "url", ""));
        }
    }
}
