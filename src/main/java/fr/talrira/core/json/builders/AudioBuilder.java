/*
 * Builds detailed audio items from JSON, taking the sound's address from the item's "url" field.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum AudioBuilder implements Builder<Audio> {
    /**
     * "audio" detailed items, with the sound's "url".
     */
    DETAILED(Detailed.class);

    private Class<? extends Audio> mClass;

    AudioBuilder(Class<? extends Audio> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Audio> getItemClass() {
        return mClass;
    }

    static class Detailed extends GenericBuilder.Detailed implements Audio.Detailed {

        /**
         * Takes a Location to match the four-argument constructor that Bundleable.Extractor looks
         * up for Item.Detailed classes saved without attachments.
         */
        Detailed(String source, String parentId, @NotNull JSONObject data, Location location) {
            super(source, parentId, data);
        }

        @NotNull
        @Override
        public String getUrl() {
            // The empty string stands in when "url" is missing or null, before encoding.
            return Web.Utils.fixEncode(stringValue(getJSON(), "url", ""));
        }
    }
}
