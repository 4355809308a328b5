/*
 * Describes web pages. OVERVIEW and DETAILED each hand out the class of item built for them, and
 * both classes read the page address from the item's JSON each time it is asked for. The detailed
 * page also tells whether an account is needed. Prebuilt reuses it unchanged, with a public
 * constructor so that code outside this package can create such pages.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum WebBuilder implements Builder<Web> {
    /**
     * "web" and "webcam" overviews, "web" detailed items; all read "url".
     */
    OVERVIEW(Overview.class), DETAILED(Detailed.class);

    private Class<? extends Web> mClass;

    WebBuilder(Class<? extends Web> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Web> getItemClass() {
        return mClass;
    }

    static class Overview extends GenericBuilder.Overview implements Web.Overview {

        Overview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }

        @NotNull
        @Override
        public String getUrl() {
            return Web.Utils.fixEncode(stringValue(getJSON(), "url", ""));
        }
    }

    public static class Detailed extends GenericBuilder.Detailed implements Web.Detailed {

        Detailed(String source, String parentId, @NotNull JSONObject data, Location location) {
            super(source, parentId, data);
        }

        @NotNull
        @Override
        public String getUrl() {
            return Web.Utils.fixEncode(stringValue(getJSON(), "url", ""));
        }

        @Override
        public boolean needsAccount() {
            // A missing "needs_account" counts as false, so a page needs no account unless its
            // JSON says true.
            return booleanValue(getJSON(), "needs_account", false);
        }
    }

    /**
     * A page that the app builds from a URL (Version.createWeb).
     */
    public static class Prebuilt extends Detailed implements Web.Prebuilt {

        public Prebuilt(String source, String parentId, @NotNull JSONObject data, Location location) {
            super(source, parentId, data, location);
        }
    }
}
