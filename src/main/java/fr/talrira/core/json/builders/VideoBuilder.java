/*
 * Describes a source's video pages. The enum's only constant hands out the Detailed class, whose
 * items keep their JSON and read the video's address from it when asked.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Video;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum VideoBuilder implements Builder<Video> {
    /**
     * "video" detailed items, with the video's "url".
     */
    DETAILED(Detailed.class);

    private Class<? extends Video> mClass;

    VideoBuilder(Class<? extends Video> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Video> getItemClass() {
        return mClass;
    }

    static class Detailed extends GenericBuilder.Detailed implements Video.Detailed {

        Detailed(String source, String parentId, @NotNull JSONObject data, Location location) {
            super(source, parentId, data);
        }

        @NotNull
        @Override
        public String getUrl() {
            // The URL is read from the JSON on every call, with an empty string when "url" is
            // missing, and passed through Web.Utils.fixEncode before it is returned.
            return Web.Utils.fixEncode(stringValue(getJSON(), "url", ""));
        }
    }
}
