/*
 * Builds the home-screen item from JSON at two levels, overview and detailed; each enum constant
 * pairs a level with the class that getItemClass returns. The detailed home turns its "content"
 * array into child overviews through the static overviews helper, which sends each object through
 * Builder.Helper.buildOverview. It also keeps the valid web blocks and reads the postcard frames
 * URL from the home's JSON on demand. No state is shared between instances; each Detailed holds
 * its own lists, filled once in its constructor.
 */
package fr.talrira.core.json.builders;

import android.location.Location;
import android.util.Log;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Home;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum HomeBuilder implements Builder<Home> {
    OVERVIEW(Overview.class), DETAILED(Detailed.class);

    private Class<? extends Home> mClass;

    HomeBuilder(Class<? extends Home> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Home> getItemClass() {
        return mClass;
    }

    /**
     * The overviews of the objects of an array; those that fail to build are logged and skipped.
     */
    @NotNull
    static List<Item.Overview> overviews(@NotNull String source, String parentId, @NotNull JSONArray array) {
        // The list is sized for the whole array, but entries that are not JSON objects are dropped
        // without a log line; only build failures are logged.
        final List<Item.Overview> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            final JSONObject json = array.optJSONObject(i);
            if (json != null) {
                try {
                    list.add(Builder.Helper.<Item.Overview>buildOverview(source, parentId, json));
                } catch (Exception e) {
                    Log.e("Talrira", "Failed to parse item.", e);
                }
            }
        }
        return list;
    }

    static class Overview extends GenericBuilder.Overview implements Home.Overview {

        Overview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }
    }

    /**
     * Slides from "content", web blocks from "blocks" ({"url", "height"}), and the postcard frames
     * from "postcard_frames_url".
     */
    static class Detailed extends GenericBuilder.Detailed implements Home.Detailed {
        private final List<Item.Overview> mContent;
        private final List<Block> mBlocks = new ArrayList<>();

        Detailed(String source, String parentId, @NotNull JSONObject json, Location location) {
            super(source, parentId, json);
            // The home's own full id, not the parentId it was given, becomes the parent id of
            // every content item.
            mContent = overviews(source, getFullId(), arrayValue(json, "content"));
            for (final JSONObject block : objects(json, "blocks")) {
                // A block is kept only when the encoded url is non-null; other blocks are dropped,
                // so the block list can be shorter than "blocks".
                final String url = Web.Utils.fixEncode(stringValue(block, "url"));
                if (url != null) {
                    mBlocks.add(new Block() {
                        @NotNull
                        @Override
                        public String getUrl() {
                            return url;
                        }

                        @Override
                        public int getHeight() {
                            // The height is read from the block's JSON on every call and is 150
                            // when "height" is absent.
                            return intValue(block, "height", 150);
                        }
                    });
                }
            }
        }

        @NotNull
        @Override
        public List<? extends Item.Overview> getContent() {
            return mContent;
        }

        @NotNull
        @Override
        public List<Block> getBlocks() {
            return mBlocks;
        }

        @Override
        public boolean hasPostcard() {
            // Depends on getPostcardFramesUrl mapping an empty string to null, so
            // "postcard_frames_url": "" means no postcard.
            return getPostcardFramesUrl() != null;
        }

        @Override
        public String getPostcardFramesUrl() {
            final String url = stringValue(getJSON(), "postcard_frames_url");
            // A missing or empty value gives null; otherwise the value is re-read and passed
            // through fixEncode on every call, not cached.
            return url == null || url.length() == 0 ? null : Web.Utils.fixEncode(url);
        }
    }
}
