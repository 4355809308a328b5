/*
 * Turns JSON item descriptions into Item objects by picking a concrete class from the "type" field
 * and constructing it by reflection. Each Builder constant exposes one item class. Helper maps
 * type names, several of them aliases, to those classes, but first tries an extension class named
 * after the type under this package. That extension class is loaded with Class.forName and cached
 * per type. Overview items are built through a (source, parentId, JSONObject) constructor, and
 * detailed ones through a constructor that adds a Location. Unknown overview types fall back to
 * GenericBuilder, while unknown detailed types throw.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public interface Builder<T extends Item> {

    /**
     * Class whose constructor Helper reflects on. It must declare the constructor signature that
     * build expects for its kind.
     */
    public @NotNull Class<? extends T> getItemClass();


    class Helper {

        /**
         * Per-type caches of extension lookups. A type whose class was not found is stored with a
         * null value, so later lookups skip Class.forName. There is one map per kind because
         * overview and detailed extensions use different class names.
         */
        private static Map<String, Class<? extends Item>> mOverviewExtensions = new HashMap<>(0);
        private static Map<String, Class<? extends Item>> mDetailedExtensions = new HashMap<>(0);

        /**
         * A missing "type" yields null here, which selects the generic overview class. The cast to
         * the caller's T is unchecked, so a mismatch surfaces only where the result is used.
         */
        public static <T extends Item.Overview> T buildOverview(@NotNull String source, String parentId, @NotNull JSONObject data) {
            String type = data.optString("type", null);
            Class<? extends T> clazz = (Class<? extends T>) selectOverviewItemBuilder(type);
            return build(clazz, source, parentId, data);
        }

        public static <T extends Item.Detailed> T buildDetailed(@NotNull String source, String parentId, @NotNull JSONObject data, Location location) {
            String type = data.optString("type", null);
            Class<? extends T> clazz;
            // A list that carries a non-empty "search" string is built as a search item.
            // {"type":"list","search":"museum"} selects the search class, while an empty or
            // missing "search" keeps the listing class.
            if ("list".equals(type) && data.optString("search", "").length() > 0) {
                clazz = (Class<? extends T>) selectDetailedItemBuilder("search");
            } else {
                clazz = (Class<? extends T>) selectDetailedItemBuilder(type);
            }
            Item.Detailed item = build(clazz, source, parentId, data, location);
            // A Selector is not returned itself. The result of its getSelection() is returned
            // instead.
            return item instanceof Item.Selector ? (T) ((Item.Selector) item).getSelection() : (T) item;
        }

        private static @NotNull <T extends Item> T build(@NotNull Class<? extends T> clazz, @NotNull String source, String parentId, @NotNull JSONObject data) {
            T item;
            try {
                // getDeclaredConstructor also finds non-public constructors, and setAccessible
                // allows calling package-private ones such as PanoramaBuilder's. A missing
                // constructor, an access failure or an exception thrown inside the constructor all
                // come out as a RuntimeException wrapping the cause.
                Constructor<? extends T> constructor = clazz.getDeclaredConstructor(String.class, String.class, JSONObject.class);
                constructor.setAccessible(true);
                item = constructor.newInstance(source, parentId, data);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return item;
        }

        private static @NotNull <T extends Item> T build(@NotNull Class<? extends T> clazz, @NotNull String source, String parentId, @NotNull JSONObject data, Location location) {
            T item;
            try {
                // Detailed classes need this four-argument form. A class with only a
                // three-argument constructor fails here.
                Constructor<? extends T> constructor = clazz.getDeclaredConstructor(String.class, String.class, JSONObject.class, Location.class);
                constructor.setAccessible(true);
                item = constructor.newInstance(source, parentId, data, location);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return item;
        }


        private static Class<? extends Item> lookupOverviewExtension(@NotNull String type) {
            Class<? extends Item> clazz = null;
            // The key check is needed because a cached miss is a null value, which get alone could
            // not tell apart from an absent key.
            if (mOverviewExtensions.keySet().contains(type)) {
                clazz = mOverviewExtensions.get(type);
            } else {
                // For example, type "route" looks for
                // fr.talrira.core.json.builders.route.Overview.
                String classname = "fr.talrira.core.json.builders." + type + ".Overview";
                try {
                    clazz = (Class<? extends Item>) Class.forName(classname);
                    mOverviewExtensions.put(type, clazz);
                } catch (Exception e) {
                    mOverviewExtensions.put(type, null);
                }
            }
            return clazz;
        }

        private static Class<? extends Item> lookupDetailedExtension(@NotNull String type) {
            Class<? extends Item> clazz = null;
            if (mDetailedExtensions.keySet().contains(type)) {
                clazz = mDetailedExtensions.get(type);
            } else {
                // Names a nested class Detailed inside a class Builder in the type's package. For
                // "quiz" it looks for fr.talrira.core.json.builders.quiz.Builder$Detailed.
                String classname = "fr.talrira.core.json.builders." + type + ".Builder$Detailed";
                try {
                    clazz = (Class<? extends Item>) Class.forName(classname);
                    mDetailedExtensions.put(type, clazz);
                } catch (Exception e) {
                    // A caught failure, such as a missing class, is cached as a miss, so later
                    // calls return null without retrying.
                    mDetailedExtensions.put(type, null);
                }
            }
            return clazz;
        }

        /**
         * Several JSON types share one extension name or fallback. "list" and "list_highlighted"
         * both look for the "listing" extension. "list2" looks for "listing2" but falls back to
         * the same listing class. "sheet_with_coupon" looks for "coupon".
         */
        private static @NotNull Class<? extends Item> selectOverviewItemBuilder(String type) {
            Class<? extends Item> clazz;

            if (type != null) {
                if ("home".equals(type)) {
                    if ((clazz = lookupOverviewExtension(type)) == null) {
                        clazz = HomeBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("list".equals(type) || "list_highlighted".equals(type)) {
                    if ((clazz = lookupOverviewExtension("listing")) == null) {
                        clazz = ListingBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("list2".equals(type)) {
                    if ((clazz = lookupOverviewExtension("listing2")) == null) {
                        clazz = ListingBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("search".equals(type)) {
                    if ((clazz = lookupOverviewExtension(type)) == null) {
                        clazz = SearchBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("web".equals(type) || "webcam".equals(type)) {
                    if ((clazz = lookupOverviewExtension(type)) == null) {
                        clazz = WebBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("sheet".equals(type) || "linked_sheet".equals(type)) {
                    if ((clazz = lookupOverviewExtension(type)) == null) {
                        clazz = SheetBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("route".equals(type)) {
                    if ((clazz = lookupOverviewExtension(type)) == null) {
                        clazz = RouteBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("sheet_with_coupon".equals(type)) {
                    if ((clazz = lookupOverviewExtension("coupon")) == null) {
                        clazz = CouponBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("picture".equals(type)) {
                    if ((clazz = lookupOverviewExtension(type)) == null) {
                        clazz = PictureBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("pdf".equals(type)) {
                    if ((clazz = lookupOverviewExtension(type)) == null) {
                        clazz = PdfBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("postcard".equals(type)) {
                    if ((clazz = lookupOverviewExtension(type)) == null) {
                        clazz = PostcardBuilder.OVERVIEW.getItemClass();
                    }

                } else if ("alerts".equals(type)) {
                    if ((clazz = lookupOverviewExtension(type)) == null) {
                        clazz = Account.AlertsOverview.class;
                    }

                } else if ("people".equals(type)) {
                    if ((clazz = lookupOverviewExtension(type)) == null) {
                        clazz = Account.PeopleOverview.class;
                    }

                } else if ("settings".equals(type)) {
                    if ((clazz = lookupOverviewExtension(type)) == null) {
                        clazz = SettingsBuilder.OVERVIEW.getItemClass();
                    }

                } else {
                    // Types not listed above still get an extension lookup, but it is not cached,
                    // so Class.forName runs on each call. A failure yields the generic overview
                    // class rather than an error.
                    String classname = "fr.talrira.core.json.builders." + type + ".Overview";
                    try {
                        clazz = (Class<? extends Item>) Class.forName(classname);
                    } catch (Exception e) {
                        clazz = GenericBuilder.OVERVIEW.getItemClass();
                    }
                }

            } else {
                // A missing type is not an error for overviews.
                clazz = GenericBuilder.OVERVIEW.getItemClass();
            }

            return clazz;
        }

        /**
         * Aliases differ from the overview side. "sidebar" maps to the "sidemenu" extension and
         * "closable_list" to "listing". "aroundme" falls back to the listing class, and
         * "sheet_with_coupon" is built as a plain sheet.
         */
        private static @NotNull Class<? extends Item> selectDetailedItemBuilder(String type) {
            Class<? extends Item> clazz;

            if (type != null) {
                if ("sidebar".equals(type)) {
                    if ((clazz = lookupDetailedExtension("sidemenu")) == null) {
                        clazz = SideMenuBuilder.DETAILED.getItemClass();
                    }

                } else if ("home".equals(type)) {
                    if ((clazz = lookupDetailedExtension(type)) == null) {
                        clazz = HomeBuilder.DETAILED.getItemClass();
                    }

                } else if ("aroundme".equals(type)) {
                    if ((clazz = lookupDetailedExtension(type)) == null) {
                        clazz = ListingBuilder.DETAILED.getItemClass();
                    }

                } else if ("list".equals(type) || "closable_list".equals(type)) {
                    if ((clazz = lookupDetailedExtension("listing")) == null) {
                        clazz = ListingBuilder.DETAILED.getItemClass();
                    }

                } else if ("list2".equals(type)) {
                    if ((clazz = lookupDetailedExtension("listing2")) == null) {
                        clazz = ListingBuilder.DETAILED.getItemClass();
                    }

                } else if ("search".equals(type)) {
                    if ((clazz = lookupDetailedExtension("search")) == null) {
                        clazz = SearchBuilder.DETAILED.getItemClass();
                    }

                } else if ("web".equals(type)) {
                    if ((clazz = lookupDetailedExtension(type)) == null) {
                        clazz = WebBuilder.DETAILED.getItemClass();
                    }

                } else if ("sheet".equals(type) || "sheet_with_coupon".equals(type)) {
                    if ((clazz = lookupDetailedExtension("sheet")) == null) {
                        clazz = SheetBuilder.DETAILED.getItemClass();
                    }

                } else if ("route".equals(type)) {
                    if ((clazz = lookupDetailedExtension(type)) == null) {
                        clazz = RouteBuilder.DETAILED.getItemClass();
                    }

                } else if ("pictures".equals(type)) {
                    if ((clazz = lookupDetailedExtension(type)) == null) {
                        clazz = PicturesBuilder.DETAILED.getItemClass();
                    }

                } else if ("message".equals(type)) {
                    if ((clazz = lookupDetailedExtension(type)) == null) {
                        clazz = MessageBuilder.DETAILED.getItemClass();
                    }

                } else if ("audio".equals(type)) {
                    if ((clazz = lookupDetailedExtension(type)) == null) {
                        clazz = AudioBuilder.DETAILED.getItemClass();
                    }

                } else if ("video".equals(type)) {
                    if ((clazz = lookupDetailedExtension(type)) == null) {
                        clazz = VideoBuilder.DETAILED.getItemClass();
                    }

                } else if ("quiz".equals(type)) {
                    if ((clazz = lookupDetailedExtension(type)) == null) {
                        clazz = QuizBuilder.DETAILED.getItemClass();
                    }

                } else if ("panorama".equals(type)) {
                    if ((clazz = lookupDetailedExtension(type)) == null) {
                        clazz = PanoramaBuilder.DETAILED.getItemClass();
                    }

                } else if ("settings".equals(type)) {
                    if ((clazz = lookupDetailedExtension(type)) == null) {
                        clazz = SettingsBuilder.DETAILED.getItemClass();
                    }

                } else {
                    String classname = "fr.talrira.core.json.builders." + type + ".Builder$Detailed";
                    try {
                        clazz = (Class<? extends Item>) Class.forName(classname);
                    } catch (Exception e) {
                        // For detailed items an unknown type is fatal, and the message quotes it,
                        // e.g. Unknown item type: "foo".
                        throw new RuntimeException("Unknown item type: \"" + type + "\".");
                    }
                }
            } else {
                // Reached when "type" is absent, so the message reads "null" inside the quotes.
                throw new RuntimeException("Unknown item type: \"" + type + "\".");
            }

            return clazz;
        }
    }
}
