/*
 * Provides the base of every JSON-backed item and the generic overview type. Base keeps the
 * source, parent id, JSON and a text snapshot of that JSON, and derives the full id once. Its
 * static readers turn missing or mistyped values into defaults, and Overview and Detailed read
 * their fields through them on every call. toBundle writes what Bundleable.Extractor needs to
 * rebuild the same class; Detailed adds attachments when a subclass supplies them.
 */
package fr.talrira.core.json.builders;

import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base of every item built from JSON, and the overview built for types that no builder knows.
 */
public enum GenericBuilder implements Builder<Item> {
    OVERVIEW(Overview.class);

    /**
     * The item class this builder yields; for OVERVIEW, Overview.
     */
    private Class<? extends Item> mClass;

    GenericBuilder(Class<? extends Item> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Item> getItemClass() {
        return mClass;
    }

    /**
     * Holds the source, the parent id and the JSON of an item, and reads JSON values for the
     * builders. Its bundle keeps the JSON text as it was given, before a builder changes the
     * object, so Bundleable.Extractor rebuilds the same item through the same constructor.
     */
    public abstract static class Base implements Item {
        private final String mSource;
        private final String mParentId;
        private final JSONObject mJSON;
        private final String mJSONText;
        /**
         * Computed once from "id"; later changes to the JSON do not alter it.
         */
        private final String mFullId;

        /**
         * The JSON object is kept as given, not copied, so whoever still holds it shares it with
         * the item.
         */
        protected Base(String source, String parentId, @NotNull JSONObject data) {
            mSource = source;
            mParentId = parentId;
            mJSON = data;
            mJSONText = data.toString();
            mFullId = fullId(source, stringValue(data, "id", ""));
        }

        /**
         * Qualifies an id with the source, as route ids are: "12" gives "s:/allsheets/detail/12",
         * "/a/12" gives "s:/a/12" and "x:/a" is kept.
         */
        @NotNull
        public static String fullId(@NotNull String source, @NotNull String id) {
            final int slash = id.indexOf('/');
            if (slash == -1) {
                return source + ":/allsheets/detail/" + id;
            }
            final int colon = id.indexOf(':');
            // Traces: "/a:b" has its slash at 0 and its colon at 2, after the slash, so it becomes
            // "s:/a:b". "x:/a" has its colon at 1, before the slash at 2, so it is kept. "" has no
            // slash and becomes "s:/allsheets/detail/".
            return colon == -1 || colon > slash ? source + ":" + id : id;
        }

        @NotNull
        public JSONObject getJSON() {
            return mJSON;
        }

        @NotNull
        @Override
        public String getFullId() {
            return mFullId;
        }

        @NotNull
        @Override
        public String getSource() {
            return mSource;
        }

        @Override
        public String getParentId() {
            return mParentId;
        }

        @NotNull
        @Override
        public String getName() {
            return stringValue(mJSON, "name", "");
        }

        @NotNull
        @Override
        public String getType() {
            return stringValue(mJSON, "type", "");
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle bundle = new Bundle();
            // The runtime class name is saved, so a subclass is rebuilt as itself and needs a
            // matching constructor.
            bundle.putString("CLASSNAME", getClass().getName());
            bundle.putString("SOURCE", mSource);
            bundle.putString("PARENT_ID", mParentId);
            bundle.putString("JSON", mJSONText);
            return bundle;
        }

        /**
         * The value, or def when it is missing or null.
         */
        public static String stringValue(@NotNull JSONObject json, @NotNull String key, String def) {
            // isNull is true both for a missing key and for JSON null. Other values are turned
            // into text, so 12 becomes "12".
            return json.isNull(key) ? def : json.optString(key, def);
        }

        /**
         * The value, or null when it is missing.
         */
        public static String stringValue(@NotNull JSONObject json, @NotNull String key) {
            return stringValue(json, key, null);
        }

        public static int intValue(@NotNull JSONObject json, @NotNull String key, int def) {
            // optInt coerces: 3.9 and "3" both give 3, and def is used for missing or non-numeric
            // values.
            return json.optInt(key, def);
        }

        public static float floatValue(@NotNull JSONObject json, @NotNull String key, float def) {
            // Missing or non-numeric values give def. Overview passes NaN, so a missing position
            // is not mistaken for 0, 0.
            return (float) json.optDouble(key, def);
        }

        public static long longValue(@NotNull JSONObject json, @NotNull String key, long def) {
            return json.optLong(key, def);
        }

        /**
         * Reads true, false, "YES", "NO", "true", "false", or a number (true when not 0).
         */
        public static boolean booleanValue(@NotNull JSONObject json, @NotNull String key, boolean def) {
            // A JSON null comes back as JSONObject.NULL, which matches none of the cases, so def
            // is returned.
            final Object value = json.opt(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            } else if (value instanceof Number) {
                return ((Number) value).doubleValue() != 0;
            } else if (value instanceof String) {
                final String s = (String) value;
                // Case-insensitive: "yes" is true and "no" is false, while any other string, such
                // as "maybe", gives def. A number gives false only when it is 0 or 0.0.
                return "YES".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || (!"NO".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s) && def);
            }
            return def;
        }

        public static JSONArray arrayValue(@NotNull JSONObject json, @NotNull String key, JSONArray def) {
            final JSONArray array = json.optJSONArray(key);
            // def is also returned when the key holds a value that is not an array.
            return array == null ? def : array;
        }

        /**
         * The array, or an empty one when it is missing.
         */
        @NotNull
        public static JSONArray arrayValue(@NotNull JSONObject json, @NotNull String key) {
            // A new empty array on each call, so a caller that fills it affects no other caller.
            return arrayValue(json, key, new JSONArray());
        }

        public static JSONObject objectValue(@NotNull JSONObject json, @NotNull String key, JSONObject def) {
            final JSONObject object = json.optJSONObject(key);
            return object == null ? def : object;
        }

        /**
         * The object, or an empty one when it is missing.
         */
        @NotNull
        public static JSONObject objectValue(@NotNull JSONObject json, @NotNull String key) {
            return objectValue(json, key, new JSONObject());
        }

        /**
         * The URL of an {"url": ...} object under key, encoded, or null.
         */
        public static String urlValue(@NotNull JSONObject json, @NotNull String key) {
            final JSONObject object = json.optJSONObject(key);
            // Null only when the key holds no JSON object, as with a plain string or a missing
            // key.
            return object == null ? null : Web.Utils.fixEncode(stringValue(object, "url"));
        }

        /**
         * The strings of an array, empty when it is missing.
         */
        @NotNull
        public static String[] stringsValue(@NotNull JSONObject json, @NotNull String key) {
            final JSONArray array = arrayValue(json, key);
            final String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                // optString turns each element into text, so the number 5 gives "5".
                strings[i] = array.optString(i);
            }
            return strings;
        }

        /**
         * The objects of an array, skipping other values.
         */
        @NotNull
        public static List<JSONObject> objects(@NotNull JSONObject json, @NotNull String key) {
            final JSONArray array = arrayValue(json, key);
            final List<JSONObject> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not objects are skipped: [{}, 3, {}] gives a list of two.
                if (array.optJSONObject(i) != null) {
                    list.add(array.optJSONObject(i));
                }
            }
            return list;
        }
    }

    /**
     * An overview with the values that every item type shares.
     */
    public static class Overview extends Base implements Item.Overview {

        /**
         * Protected; Bundleable.Extractor reaches it through setAccessible.
         */
        protected Overview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }

        @Override
        public String getImageUrl() {
            // The image is an object such as {"url": ...} under "img", not a plain string.
            return urlValue(getJSON(), "img");
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public boolean canDisplayAsMenu() {
            // Read with booleanValue, so "YES" or 1 count as true; false when missing.
            return booleanValue(getJSON(), "can_display_as_menu", false);
        }

        @Override
        public boolean isAvailableOffline() {
            return booleanValue(getJSON(), "available_offline", false);
        }

        @Override
        public int getRatingCount() {
            // A missing "comment_summary" reads as an empty object, so both the count and the
            // average fall back to 0.
            return intValue(objectValue(getJSON(), "comment_summary"), "count", 0);
        }

        @Override
        public int getRating() {
            return intValue(objectValue(getJSON(), "comment_summary"), "average", 0);
        }

        @Override
        public boolean hasDeals() {
            return booleanValue(getJSON(), "has_deals", false);
        }

        @NotNull
        @Override
        public LabelRating[] getLabelRatings() {
            return new LabelRating[0];
        }

        @Override
        public String getLocationName() {
            // Null, not empty, when absent.
            return stringValue(getJSON(), "location_name");
        }

        @Override
        public float getLatitude() {
            // NaN when "geolocation" or its "latitude" is missing.
            return floatValue(objectValue(getJSON(), "geolocation"), "latitude", Float.NaN);
        }

        @Override
        public float getLongitude() {
            return floatValue(objectValue(getJSON(), "geolocation"), "longitude", Float.NaN);
        }

        @Override
        public long getStartTime() {
            // 0 when missing.
            return longValue(getJSON(), "start_time", 0);
        }

        @Override
        public long getEndTime() {
            return longValue(getJSON(), "end_time", 0);
        }
    }

    /**
     * A detailed item with its comments. Types whose items keep state beyond their JSON save it as
     * attachments.
     */
    public abstract static class Detailed extends Base implements Item.Detailed {

        /**
         * For Extractor to rebuild them, subclasses need a (String, String, JSONObject, Location)
         * constructor. When getAttachments returns non-null, they need a constructor taking a List
         * of attachments instead.
         */
        protected Detailed(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }

        /**
         * Comments as {"author", "text", "rating", "date"}.
         */
        @NotNull
        @Override
        public Comment[] getComments() {
            // Entries that are not objects are skipped, and missing fields fall back to "", 0 and
            // 0, so the result never holds null.
            final JSONArray array = arrayValue(getJSON(), "comments");
            final List<Comment> comments = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                final JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    comments.add(new Comment(stringValue(json, "author", ""), stringValue(json, "text", ""), intValue(json, "rating", 0), longValue(json, "date", 0)));
                }
            }
            return comments.toArray(new Comment[comments.size()]);
        }

        @NotNull
        @Override
        public Deal[] getDeals() {
            return new Deal[0];
        }

        /**
         * The state to save beside the JSON, or null for none.
         */
        protected List<Bundleable.Attachment> getAttachments() {
            // Returning null rather than an empty list keeps ATTACHMENT_COUNT out of the bundle,
            // so the Location constructor is used when rebuilding.
            return null;
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle bundle = super.toBundle();
            final List<Bundleable.Attachment> attachments = getAttachments();
            if (attachments != null) {
                // Written only when the list exists. A non-null empty list stores 0, which still
                // sends Extractor to the List constructor.
                bundle.putInt("ATTACHMENT_COUNT", attachments.size());
                for (int i = 0; i < attachments.size(); i++) {
                    // Stored by index, so Extractor reads the attachments back in the same order.
                    bundle.putString("ATTACHMENT_NAME_" + i, attachments.get(i).name);
                    bundle.putBundle("ATTACHMENT_" + i, attachments.get(i).bundle);
                }
            }
            return bundle;
        }
    }
}
