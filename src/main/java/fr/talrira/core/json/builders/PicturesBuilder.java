/*
 * Maps "pictures" JSON items to the Pictures type through the single DETAILED constant. Unlike the
 * overview builders, its Detailed class parses the "pictures" array once, in the constructor, into
 * two parallel arrays. Later getters return those same arrays without touching the JSON again.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Web;

import java.util.List;

import org.json.JSONObject;

public enum PicturesBuilder implements Builder<Pictures> {
    /**
     * "pictures" detailed items: "pictures" as {"url", "name"}.
     */
    DETAILED(Detailed.class);

    private Class<? extends Pictures> mClass;

    PicturesBuilder(Class<? extends Pictures> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Pictures> getItemClass() {
        return mClass;
    }

    static class Detailed extends GenericBuilder.Detailed implements Pictures.Detailed {
        /**
         * mNames[i] and mUrls[i] always describe the same picture, and both arrays have the length
         * of the "pictures" list.
         */
        private final String[] mNames;
        private final String[] mUrls;

        Detailed(String source, String parentId, @NotNull JSONObject json, Location location) {
            super(source, parentId, json);
            final List<JSONObject> pictures = objects(json, "pictures");
            mNames = new String[pictures.size()];
            mUrls = new String[pictures.size()];
            for (int i = 0; i < mUrls.length; i++) {
                // Missing names or urls become empty strings, so an entry is kept even without a
                // url; for [{"name":"A"}] the names are ["A"] and the single url is fixEncode("").
                mNames[i] = stringValue(pictures.get(i), "name", "");
                mUrls[i] = Web.Utils.fixEncode(stringValue(pictures.get(i), "url", ""));
            }
        }

        @NotNull
        @Override
        public String[] getPictureNames() {
            // Returns the internal array itself, so a caller's changes to it are seen by every
            // later call.
            return mNames;
        }

        @NotNull
        @Override
        public String[] getPictureUrls() {
            return mUrls;
        }
    }
}
