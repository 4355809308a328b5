package fr.talrira.core.types;

import android.location.Location;
import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A list of items that can be displayed in a list, map or grid. Will be fetched in pages.
 * You can ask from listing criteria for refining the search using manual or automatic filters.
 */
public interface Listing extends Item {

    /**
     * Is, at time of display, the count known ?
     */
    boolean displayCount();

    /**
     * The identifier of the playlist of this listing.
     */
    String getPlaylistId();

    /**
     * An overview of a listing.
     * Allow to display the number of items of this listing.
     */
    interface Overview extends Listing, Item.Overview {

        /**
         * The number of items of the listing.
         */
        int getCount();
    }

    /**
     * The detailed listing interface to be displayed when a listing is the active selection.
     * Can contain facets.
     */
    interface Detailed extends Listing, Item.Detailed {

        /**
         * The total number of items in this listing.
         */
        int getCount();

        /**
         * Returns the default display.
         */
        Display getDefaultDisplay();

        /**
         * The location the listing was requested for.
         */
        Location getRequestLocation();

        /**
         * Has this listing more items ? For pagination.
         */
        boolean hasMore();

        /**
         * The current facets that helping refine the search criteria.
         */
        @NotNull List<Facet> getFacets();

        /**
         * Reverts every modification set on facets without validating these changes.
         */
        void revertFacets();

        /**
         * Get all the coordinates of the items.
         */
        @NotNull Map<String, Locations.Coordinates> getAllCoordinates();

        /**
         * The points of interest of the listing, for displaying them on a map.
         */
        Route.PointOfInterestItem[] getPois();

        /**
         * Display as a grid ?
         */
        boolean displayGrid();

        /**
         * Display as a list ?
         */
        boolean displayList();

        /**
         * Display in Augmented Reality ?
         */
        boolean displayAugmentedReality();

        /**
         * Display as a map ?
         */
        boolean displayMap();

        /**
         * Does the view must select the first item by default.
         */
        boolean displaySelectionByDefault();

        /**
         * Is the listing composed of a single page ? (in other words, is the size of the list < Page.PAGE_COUNT).
         */
        boolean isSinglePage();

        /**
         * Adds a page to the listing.
         */
        void addPage(@NotNull Page page);

        /**
         * Replaces the pages from index on with the pages of the given listing.
         */
        void replacePages(int index, @NotNull Listing.Detailed listing);

        /**
         * A page of a listing.
         * Contains the number of data, and the data.
         */
        interface Page {

            /**
             * The maximum number of data that a page can contain.
             */
            int PAGE_COUNT = 20;

            /**
             * The number of data on this page. Not necessarily PAGE_COUNT data, as the
             * last page often contains less data.
             */
            int getCount();

            /**
             * @return The items of this page.
             */
            @NotNull List<? extends Item.Overview> getContent();
        }

        /**
         * Defines the display mode in what is displayed accordingly a listing.
         */
        enum Display {
            /**
             * How a detailed listing is first shown, as returned by getDefaultDisplay. Grid, list
             * and map each have a matching display flag on Detailed. Augmented reality has a flag
             * but no constant here, and SEARCH has a constant but no flag, so the flags and this
             * enum cannot be mapped one to one. Renaming or reordering constants changes name()
             * and ordinal(), which matters wherever either is stored or switched over.
             */
            LIST, GRID, MAP, SEARCH;
        }

        /**
         * A facet of a listing.
         */
        interface Facet extends Bundleable {

            /**
             * A unique key to find the facet in a group of facets.
             */
            @NotNull String getKey();

            /**
             * The name of the facet as it should be displayed to the user.
             */
            String getName();

            /**
             * Resets the value of the facet to the default one.
             */
            void resetValue();

            /**
             * Reverts back the value to the last commited value.
             */
            void revertValue();

            /**
             * Writes the value of this facet into a JSON object.
             */
            void writeValue(@NotNull JSONObject jsonObject);

            /**
             * Copy other facet values to this facet. Can be called only for facet of the same type.
             */
            void sync(@NotNull Facet otherFacet);

            /**
             * Commits the value currently selected in the facet.
             */
            void commitValue();
        }

        /**
         * A facet choosing a single value among several predefined values.
         */
        interface RadioButtonsFacet extends Facet {

            /**
             * Returns the defined choices for the facet.
             */
            @NotNull List<Choice> getChoices();

            /**
             * Returns the value of the facet.
             */
            String getValue();

            /**
             * Set the value of the facet.
             */
            void setValue(String value);

            /**
             * A choice in the radio buttons facet.
             */
            interface Choice {

                /**
                 * The key of the choice, opposed to the name displayed to the user.
                 */
                @NotNull String getKey();

                /**
                 * The name of the choice as it should be displayed to the user.
                 */
                @NotNull String getName();

                /**
                 * The number of items that matched this choice.
                 */
                int getCount();
            }
        }

        /**
         * A facet choosing several predefined values.
         */
        interface CheckBoxesFacet extends Facet {

            /**
             * Returns the defined choices for the facet.
             */
            @NotNull List<Choice> getChoices();

            /**
             * Returns the values of the facet.
             */
            @NotNull Set<String> getValue();

            /**
             * Set the values of the facet.
             */
            void setValue(@NotNull Set<String> values);

            /**
             * Changes the value of a single choice.
             */
            void setValue(@NotNull String key, boolean enabled);

            /**
             * A choice in the checkboxes facet.
             */
            interface Choice {

                /**
                 * The key of the choice, opposed to the name displayed to the user.
                 */
                @NotNull String getKey();

                /**
                 * The name of the choice as it should be displayed to the user.
                 */
                @NotNull String getName();

                /**
                 * The number of items that matched this choice.
                 */
                int getCount();
            }
        }

        /**
         * A facet choosing several predefined values, displayed horizontally.
         */
        interface CheckBoxesHorizontalFacet extends Facet {

            /**
             * Returns the defined choices for the facet.
             */
            @NotNull List<Choice> getChoices();

            /**
             * Returns the values of the facet.
             */
            @NotNull Set<String> getValue();

            /**
             * Set the values of the facet.
             */
            void setValue(@NotNull Set<String> values);

            /**
             * Changes the value of a single choice.
             */
            void setValue(@NotNull String key, boolean enabled);

            /**
             * A choice in the checkboxes facet.
             */
            interface Choice {

                /**
                 * The key of the choice, opposed to the name displayed to the user.
                 */
                @NotNull String getKey();

                /**
                 * The name of the choice as it should be displayed to the user.
                 */
                @NotNull String getName();

                /**
                 * The number of items that matched this choice.
                 */
                int getCount();
            }
        }


        /**
         * A facet choosing several predefined values, each of them having a sub-facet.
         */
        interface ExpandableCheckBoxesFacet extends Facet {

            /**
             * Returns the defined choices for the facet.
             */
            @NotNull List<Choice> getChoices();

            /**
             * Returns the values of the facet.
             */
            @NotNull Map<String, Bundle> getValue();

            /**
             * Set the values of the facet.
             */
            void setValue(@NotNull Map<String, Bundle> values);

            /**
             * Changes the value of a single choice.
             */
            void setValue(@NotNull String key, boolean enabled, boolean listening);

            /**
             * A choice in the checkboxes facet.
             */
            interface Choice {

                /**
                 * The key of the choice, opposed to the name displayed to the user.
                 */
                @NotNull String getKey();

                /**
                 * The name of the choice as it should be displayed to the user.
                 */
                @NotNull String getName();

                /**
                 * The number of items that matched this choice.
                 */
                int getCount();

                /**
                 * The sub-facet of this choice.
                 */
                @NotNull
                CheckBoxesFacet getFacet();
            }
        }

        /**
         * A facet selecting a range of values between a minimum value and a maximum value.
         */
        interface NumberRangeFacet extends Facet {

            /**
             * The minimum selected value for this facet (included).
             */
            int getLowValue();

            /**
             * The maximum selected value for this facet (included).
             */
            int getHighValue();

            /**
             * The minimum value for this facet range (included).
             */
            int getMin();

            /**
             * The maximum value for this facet range (included).
             */
            int getMax();

            /**
             * The step between two selectable values of this facet.
             */
            int getStep();

            /**
             * The unit to display after the value of the facet.
             */
            String getUnit();

            /**
             * Set the low and high values of the facet.
             */
            void setValue(int lowValue, int highValue);
        }

        /**
         * A facet selecting a single value between a minimum value and a maximum value.
         */
        interface SliderFacet extends Facet {

            /**
             * The minimum range of this facet.
             */
            int getMin();

            /**
             * The selected value.
             */
            int getValue();

            /**
             * The maximum range of this facet.
             */
            int getMax();

            /**
             * Is the value of this facet a distance ?
             */
            boolean isDistance();

            /**
             * Set the value of the facet.
             */
            void setValue(int upperValue);
        }

        /**
         * A facet selecting a date range. getMinValue and getMaxValue are the selected bounds,
         * while getMin and getMax limit what may be selected; all four are inclusive. The naming
         * differs from NumberRangeFacet, whose selected bounds are getLowValue and getHighValue,
         * so do not carry code over by method name. setValue takes the selection in min, max
         * order. revertValue returns to the last committed selection, and resetValue returns to
         * the default. sync is declared only between facets of the same type.
         */
        interface DateRangeFacet extends Facet {

            /**
             * The minimum selected value for this facet (included).
             */
            Date getMinValue();

            /**
             * The maximum selected value for this facet (included).
             */
            Date getMaxValue();

            /**
             * The minimum value for this facet range (included).
             */
            Date getMin();

            /**
             * The maximum value for this facet range (included).
             */
            Date getMax();

            /**
             * Set the low and high values of the facet.
             */
            void setValue(Date minValue, Date maxValue);
        }

        /**
         * Same selected and allowed bounds as DateRangeFacet, all inclusive, plus
         * getDefaultMinValue and getDefaultMaxValue for the default selection as opposed to the
         * current one. It does not extend DateRangeFacet, so an instanceof DateRangeFacet check
         * never matches it. Code handling date facets must test for both types, and sync cannot
         * pair one with the other. setValue takes min then max.
         */
        interface DateRangePeriodFacet extends Facet {

            /**
             * The minimum selected value for this facet (included).
             */
            Date getMinValue();

            /**
             * The maximum selected value for this facet (included).
             */
            Date getMaxValue();

            /**
             * The default minimum selected value for this facet.
             */
            Date getDefaultMinValue();

            /**
             * The default maximum selected value for this facet.
             */
            Date getDefaultMaxValue();

            /**
             * The minimum value for this facet range (included).
             */
            Date getMin();

            /**
             * The maximum value for this facet range (included).
             */
            Date getMax();

            /**
             * Set the low and high values of the facet.
             */
            void setValue(Date minValue, Date maxValue);
        }


    }
}
