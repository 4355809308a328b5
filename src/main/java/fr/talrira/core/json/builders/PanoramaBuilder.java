/*
 * Holds a panorama's URL in both an overview and a detailed form. Each reads the "url" field and
 * passes it through Web.Utils.fixEncode once, at construction.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum PanoramaBuilder implements Builder<Panorama> {
    /**
     * Builder.Helper uses DETAILED as the fallback class for the "panorama" type.
     */
    OVERVIEW(Overview.class), DETAILED(Detailed.class);

    private Class<? extends Panorama> mClass;

    PanoramaBuilder(Class<? extends Panorama> clazz) {
        mClass = clazz;
    }

    @Override
    public @NotNull Class<? extends Panorama> getItemClass() {
        return mClass;
    }


    static class Overview extends GenericBuilder.Overview implements Panorama.Overview {

        private final String mUrl;

        Overview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
            mUrl = Web.Utils.fixEncode(stringValue(data, "url"));
        }

        @Override
        public String getUrl() {
            return mUrl;
        }
    }

    static class Detailed extends GenericBuilder.Detailed implements Panorama.Detailed {

        private final String mUrl;

        /**
         * The Location parameter is not used. Accepting it lets the reflective four-argument
         * lookup find this constructor.
         */
        Detailed(String source, String parentId, @NotNull JSONObject data, Location location) {
            super(source, parentId, data);
            mUrl = Web.Utils.fixEncode(stringValue(data, "url"));
        }

        @Override
        public String getUrl() {
            return mUrl;
        }
    }
}
