package fr.talrira.core.types;

import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Selection;

/**
 * A route item that opens a detailed view. Its detailed form simplifies back to Route.Overview.
 * Tracks, points of interest, observation points, stages and transportations are plain nested
 * types, not items. A point of interest reaches lists only when wrapped in POIOverview.
 */
public interface Route extends Item, WithDetailedView {

    /**
     * The simplest route possible.
     */
    interface Overview extends Route, Item.Overview {
    }

    /**
     * The route to be detailed by a detailed view.
     */
    interface Detailed extends Route, Simplifiable {

        /**
         * Description of the route.
         */
        String getLongDescription();

        /**
         * The number of score values for the rating.
         */
        int getRatingCount();

        /**
         * The rating of the route.
         */
        int getRating();

        /**
         * Holds the different tracks of the route. The first track is the main.
         */
        @NotNull
        Track[] getTracks();

        /**
         * The total amount of quiz questions available for this route.
         */
        int getTotalQuizQuestionCount();

        /**
         * The total amount of quiz points available for this route.
         */
        int getTotalQuizQuestionPoints();

        /**
         * Simplifies the route to a route overview.
         */
        @NotNull
        Route.Overview simplify();
    }

    /**
     * A track of the route.
     * Not an item, but handle many items IE POI + Stages.
     */
    interface Track {

        /**
         * The color of the track.
         */
        int getColor();

        /**
         * The coordinates of the track in the order of the route.
         * The first coordinate is the starting point.
         * The last coordinate is the ending point.
         */
        @NotNull
        Locations.Coordinates[] getCoordinates();

        /**
         * The points of interest of this track.
         */
        @NotNull
        PointOfInterest[] getPointsOfInterest();

        /**
         * The observation points of this track.
         */
        @NotNull
        ObservationPoint[] getObservationPoints();

        /**
         * Returns a section of the track.
         */
        @NotNull
        Section section(@NotNull String name, @NotNull Detailed parent, @NotNull String startPOIId, @NotNull String finishPOIId);
    }

    /**
     * A section of a route.
     */
    interface Section extends Detailed, SelectorEndPoint {

        /**
         * The parent route of this section.
         */
        @NotNull
        Route.Detailed getParentRoute();
    }

    /**
     * The difficulty of the route.
     */
    enum Difficulty {

        /**
         * An easy route.
         */
        EASY,

        /**
         * A route with medium difficulties.
         */
        MEDIUM,

        /**
         * A hard route.
         */
        HARD;

        /**
         * Parses a string providing one of the difficulty values.
         * The provided values can be "easy", "medium", "hard".
         * Returns null if the value hasn't been resolved.
         */
        public static Difficulty parse(String value) {
            // Matching is exact and case-sensitive, so "Easy" or " easy" gives null, as does a
            // null input. This does not read the names written by name(), such as "EASY".
            // fromBundle therefore uses Difficulty.valueOf instead.
            return value == null ? null : "easy".equals(value) ? EASY : "medium".equals(value) ?
                    MEDIUM : "hard".equals(value) ? HARD : null;
        }
    }

    /**
     * Returns the catchphrase of the route.
     */
    @NotNull
    String getCatchphrase();

    /**
     * The length of the route.
     */
    float getLength();

    /**
     * Returns all the transportations available for this route.
     */
    Transportation[] getTransportations();

    /**
     * @return The pictures displayed for the route.
     * The first element should be the image displayed.
     */
    @NotNull
    Sheet.Picture[] getPictures();

    /**
     * An observation point.
     * Not an item, but still clickable (when tapping to its position).
     */
    interface ObservationPoint {

        /**
         * The local (to the route) identifier of the observation point.
         */
        @NotNull
        String getId();

        /**
         * The latitude of the point.
         */
        float getLatitude();

        /**
         * The longitude of the point.
         */
        float getLongitude();

        /**
         * The points of interest triggered by this. Cannot be null, but can be empty.
         */
        @NotNull
        PointOfInterest[] getPointsOfInterest();
    }

    /**
     * A point of interest.
     * Not an item, but still clickable, depending of the context. 
     */
    interface PointOfInterest {

        /**
         * The local (to the route) identifier of the poi.
         */
        @NotNull
        String getId();

        /**
         * The full identifier of the route containing the poi.
         */
        @NotNull
        String getRouteFullId();

        /**
         * The name of the point of interest.
         */
        @NotNull
        String getName();

        /**
         * The latitude of the point of interest.
         */
        float getLatitude();

        /**
         * The longitude of the point of interest.
         */
        float getLongitude();

        /**
         * The items that are triggered from this POI.
         */
        @NotNull
        Item[] getItems();

        /**
         * The distance from which the point of interest is triggered.
         */
        int getTriggerDistance();

        /**
         * The point of interest as represented in the POIs list.
         */
        class POIOverview implements PointOfInterestItem {

            /**
             * Required non-null by the constructor; returned as is by getSource.
             */
            private final String mSource;
            /**
             * May be null, since the constructor leaves it unannotated; stored and restored under
             * PARENTID.
             */
            private final String mParentId;
            /**
             * The same object getPointOfInterest returns; public so callers can reach it directly.
             */
            public final PointOfInterest poi;

            /**
             * Chooses which selected route getRoute returns; persisted as IS_SECTION.
             */
            private final boolean mIsSection;

            public POIOverview(@NotNull String source, String parentId, @NotNull PointOfInterest poi, boolean isSection) {
                this.poi = poi;
                mSource = source;
                mParentId = parentId;
                mIsSection = isSection;
            }

            /**
             * Always null; a point of interest carries no location name here.
             */
            @Override
            public String getLocationName() {
                return null;
            }

            @Override
            public float getLatitude() {
                return poi.getLatitude();
            }

            @Override
            public float getLongitude() {
                return poi.getLongitude();
            }

            /**
             * Always 0, like getEndTime; a point of interest has no time span.
             */
            @Override
            public long getStartTime() {
                return 0;
            }

            @Override
            public long getEndTime() {
                return 0;
            }

            /**
             * 0 is never a valid Android resource identifier, so no sticker image is given.
             */
            @Override
            public int getStickerImageResourceId() {
                return 0;
            }

            /**
             * Read from the current selection at call time, not derived from poi.getRouteFullId().
             * The result follows whatever route or section is selected when called.
             */
            @Override
            public Route.Detailed getRoute() {
                return mIsSection ? Selection.MANAGER.getRouteSection() : Selection.MANAGER.getRoute();
            }

            @Override
            public PointOfInterest getPointOfInterest() {
                return poi;
            }

            /**
             * A new empty array on every call, never null.
             */
            @Override
            public Comment[] getComments() {
                return new Comment[0];
            }

            @Override
            public Deal[] getDeals() {
                return new Deal[0];
            }

            @Override
            public String getImageUrl() {
                return null;
            }

            @Override
            public boolean canDisplayAsMenu() {
                return false;
            }

            /**
             * Always true; everything it returns comes from the wrapped point of interest.
             */
            @Override
            public boolean isAvailableOffline() {
                return true;
            }

            @Override
            public int getRatingCount() {
                return 0;
            }

            @Override
            public int getRating() {
                return 0;
            }

            @Override
            public boolean hasDeals() {
                return false;
            }

            @Override
            @NotNull
            public String getName() {
                return poi.getName();
            }

            @Override
            @NotNull
            public LabelRating[] getLabelRatings() {
                return new LabelRating[0];
            }

            /**
             * Fixed type tag for every point of interest list entry.
             */
            @Override
            @NotNull
            public String getType() {
                return "poi";
            }

            /**
             * Route full id, a slash, then the local POI id. For example "route-4" and "17" give
             * "route-4/17". The bundle stores only the route part under FULLID.
             */
            @Override
            @NotNull
            public String getFullId() {
                return poi.getRouteFullId() + "/" + poi.getId();
            }

            @Override
            @NotNull
            public String getSource() {
                return mSource;
            }

            @Override
            public String getParentId() {
                return mParentId;
            }

            /**
             * Stage-only keys are always written. A non-Stage gets null label, coordinate index
             * -1, zeros, false and no transportations. fromBundle reads those same defaults back.
             * CLASSNAME is written but fromBundle does not read it, and the trigger distance is
             * not stored.
             */
            @Override
            @NotNull
            public Bundle toBundle() {
                Bundle bundle = new Bundle();
                bundle.putString("CLASSNAME", POIOverview.class.getName());
                bundle.putString("SOURCE", mSource);
                bundle.putString("FULLID", poi.getRouteFullId());
                bundle.putString("PARENTID", mParentId);
                bundle.putBoolean("IS_SECTION", mIsSection);
                bundle.putString("POI_ID", poi.getId());
                bundle.putString("POI_NAME", poi.getName());
                bundle.putFloat("POI_LAT", poi.getLatitude());
                bundle.putFloat("POI_LNG", poi.getLongitude());
                // fromBundle tells a stage from a plain point only by this label being non-null. A
                // Stage must therefore honour its @NotNull label, or it comes back as a plain
                // point.
                bundle.putString("STAGE_LABEL", poi instanceof Stage ? ((Stage) poi).getLabel() : null);
                bundle.putInt("STAGE_COORDINDEX", poi instanceof Stage ? ((Stage) poi).getCoordinateIndex() : -1);
                bundle.putInt("STAGE_LENGTH", poi instanceof Stage ? ((Stage) poi).getLength() : 0);
                bundle.putInt("STAGE_ASCENT", poi instanceof Stage ? ((Stage) poi).getAscent() : 0);
                bundle.putInt("STAGE_DESCENT", poi instanceof Stage ? ((Stage) poi).getDescent() : 0);
                bundle.putBoolean("STAGE_SPECIAL", poi instanceof Stage && ((Stage) poi).isSpecial());
                // Keys are 1-based. Three items give POI_ITEM_COUNT 3 and POI_ITEM_1 to
                // POI_ITEM_3, each holding the item's own bundle.
                Item[] items = poi.getItems();
                bundle.putInt("POI_ITEM_COUNT", items.length);
                for (int i = 0; i < items.length; i++) {
                    Item item = items[i];
                    bundle.putBundle("POI_ITEM_" + (i + 1), item.toBundle());
                }
                // A non-Stage writes a count of 0 and no per-transportation keys.
                Transportation[] transportations = poi instanceof Stage ? ((Stage) poi).getTransportations() : new Transportation[0];
                bundle.putInt("STAGE_TRANSPORTATION_COUNT", transportations.length);
                for (int i = 0; i < transportations.length; i++) {
                    Transportation t = transportations[i];
                    bundle.putInt("STAGE_TRANSPORTATION_" + (i + 1) + "_DURATION", t.getDuration());
                    bundle.putString("STAGE_TRANSPORTATION_" + (i + 1) + "_IMG", t.getImageUrl());
                    // Stage transportations may have no difficulty; none is stored for them.
                    bundle.putString("STAGE_TRANSPORTATION_" + (i + 1) + "_DIFFICULTY", t.getDifficulty() == null ? null : t.getDifficulty().name());
                }
                return bundle;
            }

            /**
             * Inverse of toBundle; key names and the 1-based numbering must stay in step with it.
             * The rebuilt point always reports a trigger distance of 30, whatever the original
             * had.
             */
            @NotNull
            public static POIOverview fromBundle(@NotNull Bundle bundle) {
                final String source = bundle.getString("SOURCE");
                final String routeFullId = bundle.getString("FULLID");
                final String parentId = bundle.getString("PARENTID");
                final String poiName = bundle.getString("POI_NAME");
                final String poiId = bundle.getString("POI_ID");
                final boolean isSection = bundle.getBoolean("IS_SECTION");
                final float poiLat = bundle.getFloat("POI_LAT");
                final float poiLng = bundle.getFloat("POI_LNG");
                // Null here, written for every non-Stage, selects the plain PointOfInterest branch
                // below.
                final String label = bundle.getString("STAGE_LABEL", null);
                final int coordindex = bundle.getInt("STAGE_COORDINDEX", -1);
                final int length = bundle.getInt("STAGE_LENGTH", 0);
                final int ascent = bundle.getInt("STAGE_ASCENT", 0);
                final int descent = bundle.getInt("STAGE_DESCENT", 0);
                final boolean special = bundle.getBoolean("STAGE_SPECIAL", false);
                // getInt yields 0 when the key is absent, giving an empty items array rather than
                // an error.
                final int itemCount = bundle.getInt("POI_ITEM_COUNT");
                final Item[] items = new Item[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    // Each nested bundle is rebuilt by Bundleable.Extractor. A result that is not
                    // an Item fails the cast with ClassCastException.
                    items[i] = (Item) Bundleable.Extractor.fromBundle(bundle.getBundle("POI_ITEM_" + (i + 1)));
                }
                // 0 for bundles written from a non-Stage, so the loop is skipped.
                final int transportationCount = bundle.getInt("STAGE_TRANSPORTATION_COUNT");
                final Transportation[] transportations = new Transportation[transportationCount];
                for (int i = 0; i < transportationCount; i++) {
                    final int duration = bundle.getInt("STAGE_TRANSPORTATION_" + (i + 1) + "_DURATION", 0);
                    final String url = bundle.getString("STAGE_TRANSPORTATION_" + (i + 1) + "_IMG");
                    final String difficultyName = bundle.getString("STAGE_TRANSPORTATION_" + (i + 1) + "_DIFFICULTY");
                    // valueOf needs the exact constant name written by name() and throws
                    // IllegalArgumentException on any other string. A missing name gives a null
                    // difficulty.
                    final Difficulty difficulty = difficultyName == null ? null : Difficulty.valueOf(difficultyName);
                    // Captures the final locals of this iteration, so each transportation keeps
                    // its own values.
                    transportations[i] = new Transportation() {
                        @Override
                        public Difficulty getDifficulty() {
                            return difficulty;
                        }
                        @Override
                        public int getDuration() {
                            return duration;
                        }
                        @Override
                        public String getImageUrl() {
                            return url;
                        }
                    };
                }

                // A stored label means the point of interest was a stage
                return label == null ? new POIOverview(source, parentId, new PointOfInterest() {
                    @Override
                    @NotNull
                    public String getRouteFullId() {
                        return routeFullId;
                    }
                    @NotNull
                    @Override
                    public String getId() {
                        return poiId;
                    }
                    @NotNull
                    @Override
                    public String getName() {
                        return poiName;
                    }
                    @Override
                    public float getLatitude() {
                        return poiLat;
                    }
                    @Override
                    public float getLongitude() {
                        return poiLng;
                    }
                    @NotNull
                    @Override
                    public Item[] getItems() {
                        return items;
                    }
                    @Override
                    public int getTriggerDistance() {
                        // Fixed value; the original trigger distance is not in the bundle.
                        return 30;
                    }
                }, isSection) : new POIOverview(source, parentId, new Stage() {
                    @Override
                    @NotNull
                    public String getRouteFullId() {
                        return routeFullId;
                    }
                    @NotNull
                    @Override
                    public String getId() {
                        return poiId;
                    }
                    @NotNull
                    @Override
                    public String getName() {
                        return poiName;
                    }
                    @Override
                    public float getLatitude() {
                        return poiLat;
                    }
                    @Override
                    public float getLongitude() {
                        return poiLng;
                    }
                    @NotNull
                    @Override
                    public Item[] getItems() {
                        // Both branches share the single items array built above.
                        return items;
                    }
                    @Override
                    public int getTriggerDistance() {
                        // Fixed value; the original trigger distance is not in the bundle.
                        return 30;
                    }
                    @Override
                    public int getCoordinateIndex() {
                        // -1 when the bundle had no index, matching the value toBundle writes for
                        // a non-Stage.
                        return coordindex;
                    }
                    @Override
                    public int getLength() {
                        return length;
                    }
                    @NotNull
                    @Override
                    public Transportation[] getTransportations() {
                        return transportations;
                    }
                    @Override
                    public int getAscent() {
                        return ascent;
                    }
                    @Override
                    public int getDescent() {
                        return descent;
                    }
                    @NotNull
                    @Override
                    public String getLabel() {
                        // Never null here, since this branch is taken only when the stored label
                        // is non-null.
                        return label;
                    }
                    @Override
                    public boolean isSpecial() {
                        return special;
                    }
                }, isSection);
            }
        }
    }

    /**
     * A point of interest element to be displayed as a list element.
     * This list element is able to refer to the parent route.
     */
    interface PointOfInterestItem extends Item.Overview, Item.Detailed {

        /**
         * The point of interest this item represents.
         */
        @NotNull PointOfInterest getPointOfInterest();

        /**
         * The route to which the POI belongs.
         */
        Route.Detailed getRoute();
    }

    /**
     * A stage of a route.
     * It extends a POI adding more information about its location.
     */
    interface Stage extends PointOfInterest {

        /**
         * The index of the coordinate of the track which apply to this stage.
         */
        int getCoordinateIndex();

        /**
         * The length of the stage.
         */
        int getLength();

        /**
         * The label to be displayed on the stage.
         */
        @NotNull
        String getLabel();

        /**
         * The transportations of the stage.
         */
        @NotNull
        Transportation[] getTransportations();

        /**
         * The ascent of the stage.
         */
        int getAscent();

        /**
         * The descent of the stage.
         */
        int getDescent();

        /**
         * Is this stage a special one ?
         */
        boolean isSpecial();
    }

    /**
     * A transportation mode for reaching a route or a stage.
     */
    interface Transportation {

        /**
         * The duration of the transportation.
         */
        int getDuration();

        /**
         * The difficulty according to this transportation mode.
         */
        @NotNull
        Difficulty getDifficulty();

        /**
         * The url of the image describing the transportation.
         */
        @NotNull
        String getImageUrl();
    }
}
