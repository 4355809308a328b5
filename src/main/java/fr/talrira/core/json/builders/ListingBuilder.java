/*
 * Builds listing items from JSON: Page turns one "content" array into item overviews, and Detailed
 * gathers the pages, the filter facets and the points of interest of one listing. A Detailed is
 * built either from fresh JSON, which becomes its first page, or from the attachments that its
 * getAttachments produced. In both cases the facets and points of interest are parsed from the
 * JSON first. Later pages arrive through addPage or replacePages, and hasMore compares the entries
 * loaded so far with the listing's total. Each facet keeps a default, a committed and a current
 * value: editing changes the current value, commitValue saves it, revertValue and resetValue go
 * back, and writeValue puts the current value into a request JSON under the facet's key.
 */
package fr.talrira.core.json.builders;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Route;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum ListingBuilder implements Builder<Listing> {
    /**
     * "list", "list_highlighted" and "list2" overviews; "list", "closable_list", "aroundme" and
     * "list2" detailed items.
     */
    OVERVIEW(Overview.class), DETAILED(Detailed.class);

    private Class<? extends Listing> mClass;

    ListingBuilder(Class<? extends Listing> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Listing> getItemClass() {
        return mClass;
    }

    static class Overview extends GenericBuilder.Overview implements Listing.Overview {

        Overview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }

        @Override
        public int getCount() {
            return intValue(getJSON(), "count", 0);
        }

        @Override
        public boolean displayCount() {
            return booleanValue(getJSON(), "display_count", true);
        }

        @Override
        public String getPlaylistId() {
            return stringValue(getJSON(), "playlist_id");
        }
    }

    /**
     * An entry whose planned item could not be found.
     */
    private static class MissingOverview extends GenericBuilder.Overview implements Item.Missing {

        MissingOverview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }
    }

    /**
     * The items of a listing JSON's "content", or of a page of it that a data source fetched. An
     * entry with "planning_start_day" is a planned "item" (an Item.Missing when it has none). Items
     * that fail to build are logged and skipped; hidden items are built but not listed.
     */
    public static class Page implements Listing.Detailed.Page {
        /**
         * The page is kept as text so that getAttachments can save it and the attachments
         * constructor can parse it back into an equal page.
         */
        private final String mJSONText;
        private final List<Item.Overview> mContent = new ArrayList<>();
        /**
         * The number of entries, hidden ones included, which counts against the listing's total.
         */
        private final int mSize;

        public Page(@NotNull String source, String parentId, @NotNull JSONObject json) {
            mJSONText = json.toString();
            final JSONArray content = GenericBuilder.Base.arrayValue(json, "content");
            // The size is taken before any filtering, so entries that are not objects, fail to
            // build or are hidden all count toward it.
            mSize = content.length();
            for (int i = 0; i < mSize; i++) {
                final JSONObject entry = content.optJSONObject(i);
                if (entry != null) {
                    try {
                        final Item.Overview item;
                        // An entry carrying "planning_start_day" is wrapped with its start time,
                        // "" when absent, and its day; any exception while building it is caught
                        // below and the entry is skipped.
                        if (entry.has("planning_start_day")) {
                            final JSONObject planned = entry.optJSONObject("item");
                            item = new Plannings.PlanningActivityOverview(
                                    planned == null ? new MissingOverview(source, parentId, entry) : Builder.Helper.<Item.Overview>buildOverview(source, parentId, planned),
                                    GenericBuilder.Base.stringValue(entry, "planning_start_time", ""), entry.getString("planning_start_day"));
                        } else {
                            item = Builder.Helper.buildOverview(source, parentId, entry);
                        }
                        // Hidden items still count in mSize but are left out of mContent and
                        // getCount.
                        if (!(item instanceof Item.Hidden)) {
                            mContent.add(item);
                        }
                    } catch (Exception e) {
                        Log.e("Talrira", "Failed to parse listing item.", e);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // Counts only the listed items; for example, 20 entries of which 2 are hidden and 1
            // fails give 17 here but 20 in mSize.
            return mContent.size();
        }

        @NotNull
        @Override
        public List<? extends Item.Overview> getContent() {
            return mContent;
        }
    }

    /**
     * A listing: its first page comes with its JSON, later pages are added as they are fetched.
     * Saved with its pages, facet values, total and request location as attachments.
     */
    public static class Detailed extends GenericBuilder.Detailed implements Listing.Detailed {
        private Location mLocation;
        private int mCount;
        /**
         * Iterations in hasMore, getAllCoordinates and getAttachments run over a snapshot of this
         * list, so a page added meanwhile does not break them.
         */
        private final List<ListingBuilder.Page> mPages = new CopyOnWriteArrayList<>();
        private final List<AbstractFacet> mFacets = new ArrayList<>();
        private final Route.PointOfInterest.POIOverview[] mPois;

        public Detailed(String source, String parentId, @NotNull JSONObject json, Location location) {
            this(source, parentId, json, location, null);
        }

        public Detailed(String source, String parentId, @NotNull JSONObject json, @NotNull List<Bundleable.Attachment> attachments) {
            this(source, parentId, json, null, attachments);
        }

        /**
         * "pois" are points of several routes, each naming its "route_id".
         */
        private Detailed(String source, String parentId, @NotNull JSONObject json, Location location, List<Bundleable.Attachment> attachments) {
            super(source, parentId, json);
            mLocation = location;
            final JSONArray facets = arrayValue(json, "facets");
            for (int i = 0; i < facets.length(); i++) {
                // Facet entries that are not objects, or whose "type" build does not know, are
                // skipped.
                final AbstractFacet facet = facets.optJSONObject(i) == null ? null : AbstractFacet.build(facets.optJSONObject(i));
                if (facet != null) {
                    mFacets.add(facet);
                }
            }
            final Route.PointOfInterest[] pois = RouteBuilder.Detailed.buildPointsOfInterest(source, null, arrayValue(json, "pois"), new Locations.Coordinates[0]);
            // Each point of interest is wrapped as an overview whose parent is this listing's full
            // id.
            mPois = new Route.PointOfInterest.POIOverview[pois.length];
            for (int i = 0; i < pois.length; i++) {
                mPois[i] = new Route.PointOfInterest.POIOverview(source, getFullId(), pois[i], false);
            }
            if (attachments == null) {
                // Fresh build: the same JSON is the first page, and the total defaults to that
                // page's size when "count" is missing, so a 20-entry page without "count" gives 20
                // and hasMore is false.
                mPages.add(new ListingBuilder.Page(source, getFullId(), json));
                mCount = intValue(json, "count", mPages.get(0).mSize);
            } else {
                // Attachments are read in their saved order: state, then the pages in order, then
                // the facets. Pages are therefore re-added in the order they were loaded.
                for (Bundleable.Attachment attachment : attachments) {
                    final Bundle bundle = attachment.bundle;
                    if ("state".equals(attachment.name)) {
                        mCount = bundle.getInt("COUNT");
                        mLocation = bundle.getParcelable("LOCATION");
                    } else if ("page".equals(attachment.name)) {
                        try {
                            mPages.add(new ListingBuilder.Page(source, getFullId(), new JSONObject(bundle.getString("JSON"))));
                        } catch (JSONException e) {
                            // A page that no longer parses makes the whole rebuild fail instead of
                            // losing that page.
                            throw new RuntimeException(e);
                        }
                    } else {
                        for (AbstractFacet facet : mFacets) {
                            if (facet.getKey().equals(bundle.getString("KEY"))) {
                                // The facets already hold values parsed from the JSON; a saved
                                // bundle overwrites both the current and committed values of the
                                // facet with the same key, and a bundle whose key matches no facet
                                // is ignored.
                                facet.restore(bundle, true);
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected List<Bundleable.Attachment> getAttachments() {
            // Saves the total and the request location, every loaded page's JSON text, and each
            // facet's bundle; the attachments constructor reads them back by name.
            final List<Bundleable.Attachment> attachments = new ArrayList<>();
            final Bundle state = new Bundle();
            state.putInt("COUNT", mCount);
            state.putParcelable("LOCATION", mLocation);
            attachments.add(new Bundleable.Attachment("state", state));
            for (ListingBuilder.Page page : mPages) {
                final Bundle bundle = new Bundle();
                bundle.putString("JSON", page.mJSONText);
                attachments.add(new Bundleable.Attachment("page", bundle));
            }
            for (AbstractFacet facet : mFacets) {
                attachments.add(new Bundleable.Attachment("facet", facet.toBundle()));
            }
            return attachments;
        }

        @Override
        public boolean displayCount() {
            return booleanValue(getJSON(), "display_count", true);
        }

        @Override
        public String getPlaylistId() {
            return stringValue(getJSON(), "playlist_id");
        }

        @Override
        public int getCount() {
            return mCount;
        }

        /**
         * "display": "list", "grid", "map" or "search".
         */
        @Override
        public Display getDefaultDisplay() {
            // The "display" value is matched case-insensitively against the Display names; a
            // missing or unknown value gives LIST.
            for (Display display : Display.values()) {
                if (display.name().equalsIgnoreCase(stringValue(getJSON(), "display", ""))) {
                    return display;
                }
            }
            return Display.LIST;
        }

        @Override
        public Location getRequestLocation() {
            return mLocation;
        }

        @Override
        public boolean hasMore() {
            // Sums mSize, not getCount, so hidden and failed entries count as loaded; for example
            // two pages of 20 entries with a total of 45 give 40 < 45, so more can be fetched.
            int loaded = 0;
            for (ListingBuilder.Page page : mPages) {
                loaded += page.mSize;
            }
            return loaded < mCount;
        }

        @NotNull
        @Override
        public List<Listing.Detailed.Facet> getFacets() {
            // The list is read-only, but the facets in it are the live objects, so their values
            // can still be changed through it.
            return Collections.<Listing.Detailed.Facet>unmodifiableList(mFacets);
        }

        @Override
        public void revertFacets() {
            for (AbstractFacet facet : mFacets) {
                facet.revertValue();
            }
        }

        /**
         * The positions of the listed items and of the points of interest, by full id.
         */
        @NotNull
        @Override
        public Map<String, Locations.Coordinates> getAllCoordinates() {
            // Keys keep page order, and items with a NaN latitude or longitude are left out.
            final Map<String, Locations.Coordinates> map = new LinkedHashMap<>();
            for (ListingBuilder.Page page : mPages) {
                for (Item.Overview item : page.getContent()) {
                    if (!Float.isNaN(item.getLatitude()) && !Float.isNaN(item.getLongitude())) {
                        map.put(item.getFullId(), new Locations.Coordinates(item.getLatitude(), item.getLongitude()));
                    }
                }
            }
            // Points of interest are added after the items with no NaN check, so one sharing an
            // item's full id replaces that item's coordinates.
            for (Route.PointOfInterest.POIOverview poi : mPois) {
                map.put(poi.getFullId(), new Locations.Coordinates(poi.getLatitude(), poi.getLongitude()));
            }
            return map;
        }

        @Override
        public Route.PointOfInterestItem[] getPois() {
            return mPois;
        }

        @Override
        public boolean displayGrid() {
            return booleanValue(getJSON(), "display_grid", false);
        }

        @Override
        public boolean displayList() {
            return booleanValue(getJSON(), "display_list", true);
        }

        @Override
        public boolean displayAugmentedReality() {
            return booleanValue(getJSON(), "display_ar", false);
        }

        @Override
        public boolean displayMap() {
            return booleanValue(getJSON(), "display_map", false);
        }

        @Override
        public boolean displaySelectionByDefault() {
            return booleanValue(getJSON(), "select_first", false);
        }

        @Override
        public boolean isSinglePage() {
            // Compares the total, not the loaded entries, with PAGE_COUNT; a total equal to
            // PAGE_COUNT is not a single page.
            return mCount < Listing.Detailed.Page.PAGE_COUNT;
        }

        /**
         * Takes a ListingBuilder.Page.
         */
        @Override
        public void addPage(@NotNull Listing.Detailed.Page page) {
            // A page of another Listing.Detailed.Page implementation fails here with a
            // ClassCastException.
            mPages.add((ListingBuilder.Page) page);
        }

        /**
         * Takes the pages and the total of another ListingBuilder.Detailed, such as the result of a
         * filtered request.
         */
        @Override
        public void replacePages(int index, @NotNull Listing.Detailed listing) {
            // The other listing must also be a ListingBuilder.Detailed. Its facets, points of
            // interest and location are not taken.
            final ListingBuilder.Detailed other = (ListingBuilder.Detailed) listing;
            // Pages from index on are dropped from the end; for example, with three pages and
            // index 1, only the first page stays before the other listing's pages are appended.
            while (mPages.size() > index) {
                mPages.remove(mPages.size() - 1);
            }
            // The other listing's page objects themselves are appended, so both listings then
            // share them.
            mPages.addAll(other.mPages);
            mCount = other.mCount;
        }

        /**
         * The loaded pages, in order.
         */
        @NotNull
        public List<Listing.Detailed.Page> getPages() {
            return Collections.<Listing.Detailed.Page>unmodifiableList(mPages);
        }
    }

    /**
     * A facet read from {"key", "name", "type", "value", "default", ...}. "value" is the current
     * value, in the same shape that writeValue sends under the facet's key; "default" falls back
     * to the type's own default.
     */
    private abstract static class AbstractFacet<V> implements Listing.Detailed.Facet {
        /**
         * mKey is "" when the JSON has no "key", and every facet lookup by key compares against
         * it.
         */
        private final String mKey;
        private final String mName;
        /**
         * mDefault comes from "default" or from the type's default; mValue is the value being
         * edited, and mCommitted is the one revertValue returns to.
         */
        final JSONObject mJSON;
        final V mDefault;
        V mValue;
        V mCommitted;

        AbstractFacet(@NotNull JSONObject json, V def) {
            mJSON = json;
            mKey = GenericBuilder.Base.stringValue(json, "key", "");
            mName = GenericBuilder.Base.stringValue(json, "name");
            // mJSON is assigned first because read implementations such as NumberRange consult it
            // through getMin and getMax.
            mDefault = json.isNull("default") ? def : read(json.opt("default"));
            // The current and committed values start as the same object, so subclasses replace
            // values instead of changing them in place.
            mValue = mCommitted = json.isNull("value") ? mDefault : read(json.opt("value"));
        }

        /**
         * Builds the facet of a "type": radio, checkboxes, checkboxes_horizontal,
         * expandable_checkboxes, number_range, slider, date_range or date_range_period; null for
         * another type.
         */
        static AbstractFacet build(@NotNull JSONObject json) {
            // The switch is on the "type" string, and a missing type reads as "", which falls to
            // null.
            switch (GenericBuilder.Base.stringValue(json, "type", "")) {
                case "radio":
                    return new RadioButtons(json);
                case "checkboxes":
                    return new CheckBoxes(json);
                case "checkboxes_horizontal":
                    return new CheckBoxesHorizontal(json);
                case "expandable_checkboxes":
                    return new ExpandableCheckBoxes(json);
                case "number_range":
                    return new NumberRange(json);
                case "slider":
                    return new Slider(json);
                case "date_range":
                    return new DateRange(json);
                case "date_range_period":
                    return new DateRangePeriod(json);
                default:
                    return null;
            }
        }

        /**
         * The value of a JSON value; null gives the default.
         */
        abstract V read(Object json);

        abstract Object write(V value) throws JSONException;

        @NotNull
        @Override
        public String getKey() {
            return mKey;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public void resetValue() {
            mValue = mDefault;
        }

        @Override
        public void revertValue() {
            mValue = mCommitted;
        }

        @Override
        public void commitValue() {
            mCommitted = mValue;
        }

        @Override
        public void sync(@NotNull Listing.Detailed.Facet otherFacet) {
            // The other facet must be of the same class with the same value type; its values are
            // copied by reference.
            final AbstractFacet<V> other = (AbstractFacet<V>) otherFacet;
            mValue = other.mValue;
            mCommitted = other.mCommitted;
        }

        @Override
        public void writeValue(@NotNull JSONObject jsonObject) {
            try {
                // The value goes under the facet's key in the given request object; any earlier
                // value under that key is replaced.
                jsonObject.put(mKey, write(mValue));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The key, the current value and the committed value.
         */
        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle bundle = new Bundle();
            bundle.putString("KEY", mKey);
            try {
                // Each value is wrapped as {"v": value} because it may be a bare string, number or
                // array, and restore needs object text it can parse with JSONObject and unwrap
                // with opt("v").
                bundle.putString("VALUE", new JSONObject().put("v", write(mValue)).toString());
                bundle.putString("COMMITTED", new JSONObject().put("v", write(mCommitted)).toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return bundle;
        }

        /**
         * Sets the value of a bundle from toBundle, and the committed value too when asked.
         */
        void restore(@NotNull Bundle bundle, boolean committed) {
            try {
                // With committed false only the current value changes, which is how
                // ExpandableCheckBoxes restores a sub-facet's selection without touching what was
                // committed.
                mValue = read(new JSONObject(bundle.getString("VALUE")).opt("v"));
                if (committed) {
                    mCommitted = read(new JSONObject(bundle.getString("COMMITTED")).opt("v"));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The choices of "choices": {"key", "name", "count"}.
         */
        @NotNull
        static List<ListingBuilder.Choice> choices(@NotNull JSONObject json) {
            final List<ListingBuilder.Choice> choices = new ArrayList<>();
            for (JSONObject choice : GenericBuilder.Base.objects(json, "choices")) {
                choices.add(new ListingBuilder.Choice(choice));
            }
            return choices;
        }
    }

    private static class Choice implements Listing.Detailed.RadioButtonsFacet.Choice, Listing.Detailed.CheckBoxesFacet.Choice,
            Listing.Detailed.CheckBoxesHorizontalFacet.Choice {
        final JSONObject mJSON;

        Choice(@NotNull JSONObject json) {
            mJSON = json;
        }

        @NotNull
        @Override
        public String getKey() {
            return GenericBuilder.Base.stringValue(mJSON, "key", "");
        }

        @NotNull
        @Override
        public String getName() {
            return GenericBuilder.Base.stringValue(mJSON, "name", "");
        }

        @Override
        public int getCount() {
            // A choice without "count" reports 0.
            return mJSON.optInt("count", 0);
        }
    }

    private static class RadioButtons extends AbstractFacet<String> implements Listing.Detailed.RadioButtonsFacet {
        private final List<ListingBuilder.Choice> mChoices;

        RadioButtons(@NotNull JSONObject json) {
            super(json, null);
            mChoices = choices(json);
        }

        @Override
        String read(Object json) {
            // A missing value or JSON null means no selection; other values go through toString,
            // so a number becomes its text.
            return json == null || json == JSONObject.NULL ? null : json.toString();
        }

        @Override
        Object write(String value) {
            return value;
        }

        @NotNull
        @Override
        public List<Listing.Detailed.RadioButtonsFacet.Choice> getChoices() {
            return Collections.<Listing.Detailed.RadioButtonsFacet.Choice>unmodifiableList(mChoices);
        }

        @Override
        public String getValue() {
            return mValue;
        }

        @Override
        public void setValue(String value) {
            mValue = value;
        }
    }

    /**
     * Values are never changed in place, so the committed and default sets stay as they were.
     */
    private abstract static class Checks extends AbstractFacet<Set<String>> {
        final List<ListingBuilder.Choice> mChoices;

        Checks(@NotNull JSONObject json) {
            super(json, Collections.<String>emptySet());
            mChoices = choices(json);
        }

        @Override
        Set<String> read(Object json) {
            final Set<String> set = new LinkedHashSet<>();
            if (json instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) json).length(); i++) {
                    // Non-string elements are read as their text; duplicates collapse, keeping the
                    // first position.
                    set.add(((JSONArray) json).optString(i));
                }
            }
            return set;
        }

        @Override
        Object write(Set<String> value) {
            return new JSONArray(value);
        }

        @NotNull
        public Set<String> getValue() {
            // A read-only view of the current set; setValue replaces the set instead of changing
            // it.
            return Collections.unmodifiableSet(mValue);
        }

        public void setValue(@NotNull Set<String> values) {
            mValue = new LinkedHashSet<>(values);
        }

        public void setValue(@NotNull String key, boolean enabled) {
            // A new set is built and assigned, so the committed or default set that mValue may
            // share is left unchanged.
            final Set<String> set = new LinkedHashSet<>(mValue);
            if (enabled) {
                set.add(key);
            } else {
                set.remove(key);
            }
            mValue = set;
        }
    }

    private static class CheckBoxes extends Checks implements Listing.Detailed.CheckBoxesFacet {

        CheckBoxes(@NotNull JSONObject json) {
            super(json);
        }

        @NotNull
        @Override
        public List<Listing.Detailed.CheckBoxesFacet.Choice> getChoices() {
            return Collections.<Listing.Detailed.CheckBoxesFacet.Choice>unmodifiableList(mChoices);
        }
    }

    private static class CheckBoxesHorizontal extends Checks implements Listing.Detailed.CheckBoxesHorizontalFacet {

        CheckBoxesHorizontal(@NotNull JSONObject json) {
            super(json);
        }

        @NotNull
        @Override
        public List<Listing.Detailed.CheckBoxesHorizontalFacet.Choice> getChoices() {
            return Collections.<Listing.Detailed.CheckBoxesHorizontalFacet.Choice>unmodifiableList(mChoices);
        }
    }

    /**
     * Its value is the set of enabled choices, each with the value of its own checkboxes facet
     * ("facet" of the choice). writeValue sends {choice key: [sub-values]} for the enabled
     * choices.
     */
    private static class ExpandableCheckBoxes extends AbstractFacet<Set<String>> implements Listing.Detailed.ExpandableCheckBoxesFacet {
        /**
         * Choices are keyed by their key; a later choice with a duplicate key replaces the earlier
         * one but keeps its position.
         */
        private final Map<String, ExpandableChoice> mChoices = new LinkedHashMap<>();

        ExpandableCheckBoxes(@NotNull JSONObject json) {
            super(json, Collections.<String>emptySet());
            for (JSONObject choice : GenericBuilder.Base.objects(json, "choices")) {
                final ExpandableChoice c = new ExpandableChoice(choice);
                mChoices.put(c.getKey(), c);
            }
        }

        @Override
        Set<String> read(Object json) {
            final Set<String> set = new LinkedHashSet<>();
            if (json instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) json).length(); i++) {
                    set.add(((JSONArray) json).optString(i));
                }
            }
            return set;
        }

        @Override
        Object write(Set<String> value) {
            return new JSONArray(value);
        }

        @NotNull
        @Override
        public List<Listing.Detailed.ExpandableCheckBoxesFacet.Choice> getChoices() {
            // A new list is built on every call, in the order the choices appeared in the JSON.
            return new ArrayList<Listing.Detailed.ExpandableCheckBoxesFacet.Choice>(mChoices.values());
        }

        /**
         * The enabled choices, each with the bundle of its facet.
         */
        @NotNull
        @Override
        public Map<String, Bundle> getValue() {
            final Map<String, Bundle> map = new LinkedHashMap<>();
            for (String key : mValue) {
                final ExpandableChoice choice = mChoices.get(key);
                // An enabled key without a matching choice maps to an empty Bundle.
                map.put(key, choice == null ? new Bundle() : choice.mFacet.toBundle());
            }
            return map;
        }

        @Override
        public void setValue(@NotNull Map<String, Bundle> values) {
            // The map's keys become the enabled set; a bundle carrying "VALUE" sets only the
            // current value of that choice's sub-facet.
            mValue = new LinkedHashSet<>(values.keySet());
            for (Map.Entry<String, Bundle> entry : values.entrySet()) {
                final ExpandableChoice choice = mChoices.get(entry.getKey());
                if (choice != null && entry.getValue().containsKey("VALUE")) {
                    choice.mFacet.restore(entry.getValue(), false);
                }
            }
        }

        /**
         * listening is not used: the choice's facet keeps its own value either way.
         */
        @Override
        public void setValue(@NotNull String key, boolean enabled, boolean listening) {
            final Set<String> set = new LinkedHashSet<>(mValue);
            if (enabled) {
                set.add(key);
            } else {
                set.remove(key);
            }
            mValue = set;
        }

        @Override
        public void resetValue() {
            // Every sub-facet is reset as well, including those of choices that are not enabled.
            super.resetValue();
            for (ExpandableChoice choice : mChoices.values()) {
                choice.mFacet.resetValue();
            }
        }

        @Override
        public void revertValue() {
            // Reverting also reverts every sub-facet, so the nested selections go back together
            // with the enabled set.
            super.revertValue();
            for (ExpandableChoice choice : mChoices.values()) {
                choice.mFacet.revertValue();
            }
        }

        @Override
        public void commitValue() {
            // Committing also commits every sub-facet, so a later revert restores the whole nested
            // state.
            super.commitValue();
            for (ExpandableChoice choice : mChoices.values()) {
                choice.mFacet.commitValue();
            }
        }

        @Override
        public void sync(@NotNull Listing.Detailed.Facet otherFacet) {
            super.sync(otherFacet);
            // Sub-facets are synced by choice key; choices found only in the other facet are
            // ignored.
            for (ExpandableChoice choice : ((ExpandableCheckBoxes) otherFacet).mChoices.values()) {
                final ExpandableChoice mine = mChoices.get(choice.getKey());
                if (mine != null) {
                    mine.mFacet.sync(choice.mFacet);
                }
            }
        }

        @Override
        public void writeValue(@NotNull JSONObject jsonObject) {
            try {
                final JSONObject value = new JSONObject();
                for (String key : mValue) {
                    final ExpandableChoice choice = mChoices.get(key);
                    // For example, key "tags" with "a" enabled and its sub-facet set to {"x","y"}
                    // writes "tags": {"a": ["x","y"]}; an enabled key without a choice writes an
                    // empty array.
                    value.put(key, choice == null ? new JSONArray() : choice.mFacet.write(choice.mFacet.mValue));
                }
                jsonObject.put(getKey(), value);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle bundle = super.toBundle();
            for (ExpandableChoice choice : mChoices.values()) {
                // Each choice's sub-facet bundle is stored under "CHOICE_" plus the choice key,
                // next to the parent's own key and values.
                bundle.putBundle("CHOICE_" + choice.getKey(), choice.mFacet.toBundle());
            }
            return bundle;
        }

        @Override
        void restore(@NotNull Bundle bundle, boolean committed) {
            super.restore(bundle, committed);
            for (ExpandableChoice choice : mChoices.values()) {
                final Bundle b = bundle.getBundle("CHOICE_" + choice.getKey());
                // A choice without a saved sub-bundle keeps its sub-facet's value as it was.
                if (b != null) {
                    choice.mFacet.restore(b, committed);
                }
            }
        }
    }

    private static class ExpandableChoice extends Choice implements Listing.Detailed.ExpandableCheckBoxesFacet.Choice {
        final CheckBoxes mFacet;

        ExpandableChoice(@NotNull JSONObject json) {
            super(json);
            // The sub-facet is a plain CheckBoxes built from the choice's "facet" object, so its
            // choices and values come from there.
            mFacet = new CheckBoxes(GenericBuilder.Base.objectValue(json, "facet"));
        }

        @NotNull
        @Override
        public Listing.Detailed.CheckBoxesFacet getFacet() {
            return mFacet;
        }
    }

    /**
     * "min", "max", "step", "unit"; value {"low", "high"}, by default the whole range.
     */
    private static class NumberRange extends AbstractFacet<int[]> implements Listing.Detailed.NumberRangeFacet {

        NumberRange(@NotNull JSONObject json) {
            // The default range is [min, max], which is [0, 0] when both are missing.
            super(json, new int[]{json.optInt("min", 0), json.optInt("max", 0)});
        }

        @Override
        int[] read(Object json) {
            // A missing "low" or "high" falls back to min or max from mJSON; a value that is not
            // an object gives mDefault.
            return json instanceof JSONObject ? new int[]{((JSONObject) json).optInt("low", getMin()), ((JSONObject) json).optInt("high", getMax())} : mDefault;
        }

        @Override
        Object write(int[] value) throws JSONException {
            return new JSONObject().put("low", value[0]).put("high", value[1]);
        }

        @Override
        public int getLowValue() {
            return mValue[0];
        }

        @Override
        public int getHighValue() {
            return mValue[1];
        }

        @Override
        public int getMin() {
            return mJSON.optInt("min", 0);
        }

        @Override
        public int getMax() {
            return mJSON.optInt("max", 0);
        }

        @Override
        public int getStep() {
            // A missing "step" gives 1.
            return mJSON.optInt("step", 1);
        }

        @Override
        public String getUnit() {
            return GenericBuilder.Base.stringValue(mJSON, "unit");
        }

        @Override
        public void setValue(int lowValue, int highValue) {
            mValue = new int[]{lowValue, highValue};
        }
    }

    /**
     * "min", "max", "distance"; an int value, by default the maximum.
     */
    private static class Slider extends AbstractFacet<Integer> implements Listing.Detailed.SliderFacet {

        Slider(@NotNull JSONObject json) {
            // The default is "max", so a slider without a value starts at its upper end; it is 0
            // when "max" is missing.
            super(json, json.optInt("max", 0));
        }

        @Override
        Integer read(Object json) {
            // A value that is not a number gives mDefault, and fractions are cut by intValue, so
            // 2.7 becomes 2.
            return json instanceof Number ? (Integer) ((Number) json).intValue() : mDefault;
        }

        @Override
        Object write(Integer value) {
            return value;
        }

        @Override
        public int getMin() {
            return mJSON.optInt("min", 0);
        }

        @Override
        public int getValue() {
            return mValue;
        }

        @Override
        public int getMax() {
            return mJSON.optInt("max", 0);
        }

        @Override
        public boolean isDistance() {
            return GenericBuilder.Base.booleanValue(mJSON, "distance", false);
        }

        @Override
        public void setValue(int upperValue) {
            mValue = upperValue;
        }
    }

    /**
     * Dates as "yyyy-MM-dd": "min", "max"; value {"min", "max"}, by default the whole range.
     */
    private abstract static class Dates extends AbstractFacet<Date[]> {

        Dates(@NotNull JSONObject json) {
            // The default range is the parsed "min" and "max"; either end is null when missing or
            // unparsable.
            super(json, new Date[]{date(json.optString("min")), date(json.optString("max"))});
        }

        static Date date(String text) {
            try {
                // The format is shared, so each parse and format locks it because DateFormat is
                // not thread-safe.
                synchronized (Plannings.PlanningActivityOverview.DAY_FORMAT) {
                    return text == null || text.length() == 0 ? null : Plannings.PlanningActivityOverview.DAY_FORMAT.parse(text);
                }
            } catch (ParseException e) {
                return null;
            }
        }

        static String format(Date date) {
            synchronized (Plannings.PlanningActivityOverview.DAY_FORMAT) {
                return date == null ? null : Plannings.PlanningActivityOverview.DAY_FORMAT.format(date);
            }
        }

        @Override
        Date[] read(Object json) {
            // optString gives "" for a missing key, and date turns that into null, so an open end
            // of the range is null.
            return json instanceof JSONObject ? new Date[]{date(((JSONObject) json).optString("min")), date(((JSONObject) json).optString("max"))} : mDefault;
        }

        @Override
        Object write(Date[] value) throws JSONException {
            // A null end is passed to put as null, which JSONObject treats as removing that key,
            // so the field is left out of the written object.
            return new JSONObject().put("min", format(value[0])).put("max", format(value[1]));
        }

        public Date getMinValue() {
            return mValue[0];
        }

        public Date getMaxValue() {
            return mValue[1];
        }

        public Date getMin() {
            // The bounds are parsed again from the JSON on each call, not cached.
            return date(mJSON.optString("min"));
        }

        public Date getMax() {
            return date(mJSON.optString("max"));
        }

        public void setValue(Date minValue, Date maxValue) {
            mValue = new Date[]{minValue, maxValue};
        }
    }

    private static class DateRange extends Dates implements Listing.Detailed.DateRangeFacet {

        DateRange(@NotNull JSONObject json) {
            super(json);
        }
    }

    private static class DateRangePeriod extends Dates implements Listing.Detailed.DateRangePeriodFacet {

        DateRangePeriod(@NotNull JSONObject json) {
            super(json);
        }

        @Override
        public Date getDefaultMinValue() {
            // The default comes from "default" when present, otherwise from "min" and "max".
            return mDefault[0];
        }

        @Override
        public Date getDefaultMaxValue() {
            return mDefault[1];
        }
    }
}
