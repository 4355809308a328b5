/*
 * Maps sheet-like JSON items to the Sheet type. The overview form reads category, sticker and
 * description straight from the JSON on each call. The detailed form's constructor parses every
 * nested list once into fields, which its getters return as they are, while single values are
 * still read from the JSON on demand. simplify turns a detailed sheet back into an overview,
 * choosing the coupon overview for "sheet_with_coupon" items. The static category helper is shared
 * by both forms.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.Locales;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public enum SheetBuilder implements Builder<Sheet> {
    /**
     * "sheet" and "linked_sheet" overviews; "sheet" and "sheet_with_coupon" detailed items.
     */
    OVERVIEW(Overview.class), DETAILED(Detailed.class);

    private Class<? extends Sheet> mClass;

    SheetBuilder(Class<? extends Sheet> clazz) {
        mClass = clazz;
    }

    @NotNull
    @Override
    public Class<? extends Sheet> getItemClass() {
        return mClass;
    }

    /**
     * The category named by "category" ("dining", "clipp_city", ...), NONE when unknown.
     */
    static Sheet.Category category(@NotNull JSONObject json) {
        for (Sheet.Category category : Sheet.Category.values()) {
            if (category.name().equalsIgnoreCase(GenericBuilder.Base.stringValue(json, "category", ""))) {
                return category;
            }
        }
        return Sheet.Category.NONE;
    }

    static class Overview extends GenericBuilder.Overview implements Sheet.Overview {

        Overview(String source, String parentId, @NotNull JSONObject data) {
            super(source, parentId, data);
        }

        @NotNull
        @Override
        public Sheet.Category getCategory() {
            // Derived again from the JSON on each call rather than stored.
            return category(getJSON());
        }

        @Override
        public String getStickerUrl() {
            // Not annotated @NotNull, so a sheet without a sticker may give callers null.
            return urlValue(getJSON(), "sticker");
        }

        @Override
        public String getDescription() {
            return stringValue(getJSON(), "description");
        }
    }

    static class Detailed extends GenericBuilder.Detailed implements Sheet.Detailed {
        /**
         * Every list field is filled once in the constructor and returned by reference;
         * mGroupCapacity is the only field that may be null.
         */
        private final Sheet.Picture[] mPictures;
        /**
         * The EnumMap iterates in SocialMedia declaration order and holds only media that have a
         * link.
         */
        private final Map<Sheet.SocialMedia, String> mSocialMediaLinks = new EnumMap<>(Sheet.SocialMedia.class);
        private final Sheet.BusinessHours[] mBusinessHours;
        private final Sheet.BusinessHours2[] mBusinessHours2;
        private final Sheet.BusinessHours70[] mBusinessHours70;
        private final Sheet.Video[] mVideos;
        private final Sheet.Logo[] mLogos;
        private final Sheet.GroupCapacity mGroupCapacity;
        private final Sheet.Service[] mServices;
        private final Sheet.Price[] mPrices;
        private final Sheet.Accessibility[] mAccessibilities;
        private final Sheet.AcceptedPayment[] mAcceptedPayments;
        private final Locales.Languages[] mSpokenLanguages;

        Detailed(String source, String parentId, @NotNull JSONObject json, Location location) {
            super(source, parentId, json);
            final List<Sheet.Picture> pictures = new ArrayList<>();
            for (final JSONObject img : objects(json, "pictures")) {
                // The url goes through fixEncode before the null and empty test, so that test is
                // applied to the encoded value.
                final String url = Web.Utils.fixEncode(stringValue(img, "url"));
                if (url != null && url.length() != 0) {
                    pictures.add(picture(url, stringValue(img, "author"), stringValue(img, "copyright")));
                }
            }
            final String url = urlValue(json, "img");
            if (pictures.isEmpty() && url != null) {
                pictures.add(picture(url, null, null));
            }
            mPictures = pictures.toArray(new Sheet.Picture[pictures.size()]);

            final JSONObject social = objectValue(json, "social_media");
            for (Sheet.SocialMedia media : Sheet.SocialMedia.values()) {
                // Each SocialMedia constant is looked up under its name lower-cased with
                // Locale.US, so a constant named ABC reads the key "abc" inside "social_media".
                final String link = stringValue(social, media.name().toLowerCase(Locale.US));
                // Media without a link get no entry, so callers must expect get() to return null
                // for some constants.
                if (link != null) {
                    mSocialMediaLinks.put(media, link);
                }
            }

            final List<Sheet.BusinessHours> hours = new ArrayList<>();
            // Each entry wraps its own JSON object; the getters read from it on every call, and
            // times default to 0.
            for (final JSONObject o : objects(json, "business_hours")) {
                hours.add(new Sheet.BusinessHours() {
                    @Override
                    public long getStartTime() {
                        return longValue(o, "start_time", 0);
                    }

                    @Override
                    public long getEndTime() {
                        return longValue(o, "end_time", 0);
                    }

                    @Override
                    public String getLabel() {
                        return stringValue(o, "label");
                    }

                    @Override
                    public String getDescription() {
                        return stringValue(o, "description");
                    }
                });
            }
            mBusinessHours = hours.toArray(new Sheet.BusinessHours[hours.size()]);

            final List<Sheet.BusinessHours2> hours2 = new ArrayList<>();
            // business_hours2 entries give each day as structured start and end periods built by
            // periods().
            for (final JSONObject o : objects(json, "business_hours2")) {
                hours2.add(new Sheet.BusinessHours2() {
                    @Override
                    public String getText() {
                        return stringValue(o, "text");
                    }

                    @Override
                    public long getStartTime() {
                        return longValue(o, "start_time", 0);
                    }

                    @Override
                    public long getEndTime() {
                        return longValue(o, "end_time", 0);
                    }

                    @Override
                    public Period[] getMondayPeriods() {
                        // Each call rebuilds the Period array from the JSON, so two calls return
                        // different arrays with the same contents.
                        return periods(o, "monday");
                    }

                    @Override
                    public Period[] getTuesdayPeriods() {
                        return periods(o, "tuesday");
                    }

                    @Override
                    public Period[] getWednesdayPeriods() {
                        return periods(o, "wednesday");
                    }

                    @Override
                    public Period[] getThursdayPeriods() {
                        return periods(o, "thursday");
                    }

                    @Override
                    public Period[] getFridayPeriods() {
                        return periods(o, "friday");
                    }

                    @Override
                    public Period[] getSaturdayPeriods() {
                        return periods(o, "saturday");
                    }

                    @Override
                    public Period[] getSundayPeriods() {
                        return periods(o, "sunday");
                    }

                    @Override
                    public Period[] getEverydayPeriods() {
                        return periods(o, "everyday");
                    }
                });
            }
            mBusinessHours2 = hours2.toArray(new Sheet.BusinessHours2[hours2.size()]);

            final List<Sheet.BusinessHours70> hours70 = new ArrayList<>();
            // Uses the same keys as business_hours2, but each day is a plain string array instead
            // of structured periods.
            for (final JSONObject o : objects(json, "business_hours70")) {
                hours70.add(new Sheet.BusinessHours70() {
                    @Override
                    public String getText() {
                        return stringValue(o, "text");
                    }

                    @Override
                    public long getStartTime() {
                        return longValue(o, "start_time", 0);
                    }

                    @Override
                    public long getEndTime() {
                        return longValue(o, "end_time", 0);
                    }

                    @Override
                    public String[] getMondayPeriods() {
                        return stringsValue(o, "monday");
                    }

                    @Override
                    public String[] getTuesdayPeriods() {
                        return stringsValue(o, "tuesday");
                    }

                    @Override
                    public String[] getWednesdayPeriods() {
                        return stringsValue(o, "wednesday");
                    }

                    @Override
                    public String[] getThursdayPeriods() {
                        return stringsValue(o, "thursday");
                    }

                    @Override
                    public String[] getFridayPeriods() {
                        return stringsValue(o, "friday");
                    }

                    @Override
                    public String[] getSaturdayPeriods() {
                        return stringsValue(o, "saturday");
                    }

                    @Override
                    public String[] getSundayPeriods() {
                        return stringsValue(o, "sunday");
                    }

                    @Override
                    public String[] getEverydayPeriods() {
                        return stringsValue(o, "everyday");
                    }
                });
            }
            mBusinessHours70 = hours70.toArray(new Sheet.BusinessHours70[hours70.size()]);

            final List<Sheet.Video> videos = new ArrayList<>();
            for (final JSONObject o : objects(json, "videos")) {
                videos.add(new Sheet.Video() {
                    @NotNull
                    @Override
                    public String getName() {
                        // Name and url fall back to "" to keep their @NotNull contracts.
                        return stringValue(o, "name", "");
                    }

                    @NotNull
                    @Override
                    public String getUrl() {
                        return Web.Utils.fixEncode(stringValue(o, "url", ""));
                    }

                    @Override
                    public Origin getOrigin() {
                        // Matches "origin" against the Origin names ignoring case; unlike
                        // category, an unknown or missing origin gives null rather than a default
                        // value.
                        for (Origin origin : Origin.values()) {
                            if (origin.name().equalsIgnoreCase(stringValue(o, "origin", ""))) {
                                return origin;
                            }
                        }
                        return null;
                    }

                    @Override
                    public String getOriginId() {
                        return stringValue(o, "origin_id");
                    }
                });
            }
            mVideos = videos.toArray(new Sheet.Video[videos.size()]);

            final List<Sheet.Logo> logos = new ArrayList<>();
            // Logos keep only a url, and a missing url becomes "" instead of the entry being
            // skipped, as the picture loop does.
            for (final JSONObject o : objects(json, "logos")) {
                logos.add(new Sheet.Logo() {
                    @NotNull
                    @Override
                    public String getImageUrl() {
                        return Web.Utils.fixEncode(stringValue(o, "url", ""));
                    }
                });
            }
            mLogos = logos.toArray(new Sheet.Logo[logos.size()]);

            // Passing null as the fallback is what lets the next line tell that "group_capacity"
            // is missing; in that case getGroupCapacity returns null instead of an object with
            // zero capacities.
            final JSONObject group = objectValue(json, "group_capacity", null);
            mGroupCapacity = group == null ? null : new Sheet.GroupCapacity() {
                @Override
                public int getMaxCapacity() {
                    return intValue(group, "max", 0);
                }

                @Override
                public int getMeetingsRoomsCapacity() {
                    return intValue(group, "meetings_rooms", 0);
                }

                @Override
                public String getDescription() {
                    return stringValue(group, "description");
                }
            };

            final List<Sheet.Service> services = new ArrayList<>();
            // A service pairs a category with its list of values; the category falls back to "".
            for (final JSONObject o : objects(json, "services")) {
                services.add(new Sheet.Service() {
                    @NotNull
                    @Override
                    public String getCategory() {
                        return stringValue(o, "category", "");
                    }

                    @NotNull
                    @Override
                    public String[] getValues() {
                        return stringsValue(o, "values");
                    }
                });
            }
            mServices = services.toArray(new Sheet.Service[services.size()]);

            final List<Sheet.Price> prices = new ArrayList<>();
            // Price values and descriptions stay strings, with "" as the fallback; nothing is
            // parsed as a number.
            for (final JSONObject o : objects(json, "prices")) {
                prices.add(new Sheet.Price() {
                    @NotNull
                    @Override
                    public String getValue() {
                        return stringValue(o, "value", "");
                    }

                    @NotNull
                    @Override
                    public String getDescription() {
                        return stringValue(o, "description", "");
                    }
                });
            }
            mPrices = prices.toArray(new Sheet.Price[prices.size()]);

            final List<Sheet.Accessibility> accessibilities = new ArrayList<>();
            // An accessibility's category falls back to "", but its value has no default and may
            // be null.
            for (final JSONObject o : objects(json, "accessibilities")) {
                accessibilities.add(new Sheet.Accessibility() {
                    @NotNull
                    @Override
                    public String getCategory() {
                        return stringValue(o, "category", "");
                    }

                    @Override
                    public String getValue() {
                        return stringValue(o, "value");
                    }
                });
            }
            mAccessibilities = accessibilities.toArray(new Sheet.Accessibility[accessibilities.size()]);

            final String[] payments = stringsValue(json, "accepted_payments");
            mAcceptedPayments = new Sheet.AcceptedPayment[payments.length];
            for (int i = 0; i < payments.length; i++) {
                // Copied into a final local so that the anonymous AcceptedPayment can capture it;
                // the payments keep the JSON order, and duplicates are kept.
                final String name = payments[i];
                mAcceptedPayments[i] = new Sheet.AcceptedPayment() {
                    @NotNull
                    @Override
                    public String getName() {
                        return name;
                    }
                };
            }

            final List<Locales.Languages> languages = new ArrayList<>();
            for (String code : stringsValue(json, "spoken_languages")) {
                final Locales.Languages language = Locales.Languages.parse(code);
                // Codes that Locales.Languages.parse maps to null are dropped, so the result can
                // be shorter than "spoken_languages".
                if (language != null) {
                    languages.add(language);
                }
            }
            mSpokenLanguages = languages.toArray(new Locales.Languages[languages.size()]);
        }

        @NotNull
        private static Sheet.Picture picture(@NotNull final String url, final String author, final String copyright) {
            return new Sheet.Picture() {
                @NotNull
                @Override
                public String getUrl() {
                    return url;
                }

                @Override
                public String getAuthor() {
                    return author;
                }

                @Override
                public String getCopyright() {
                    return copyright;
                }
            };
        }

        /**
         * Periods as {"start": "09:00", "end": "12:00"}.
         */
        @NotNull
        private static Sheet.BusinessHours2.Period[] periods(@NotNull JSONObject json, @NotNull String day) {
            // Reads the day's array from the given hours object; start and end stay as the JSON
            // strings, with "" when absent, so {"start":"09:00"} gives start "09:00" and end "".
            final List<JSONObject> list = objects(json, day);
            final Sheet.BusinessHours2.Period[] periods = new Sheet.BusinessHours2.Period[list.size()];
            for (int i = 0; i < periods.length; i++) {
                final JSONObject o = list.get(i);
                periods[i] = new Sheet.BusinessHours2.Period() {
                    @NotNull
                    @Override
                    public String getStart() {
                        return stringValue(o, "start", "");
                    }

                    @NotNull
                    @Override
                    public String getEnd() {
                        return stringValue(o, "end", "");
                    }
                };
            }
            return periods;
        }

        @NotNull
        @Override
        public Sheet.Overview simplify() {
            // The item type picks the overview class: "sheet_with_coupon" becomes a
            // CouponBuilder.Overview and any other type a plain SheetBuilder.Overview. Both are
            // built from the same source, parent id and JSON, so nothing parsed in this
            // constructor is passed on.
            return "sheet_with_coupon".equals(getType()) ? new CouponBuilder.Overview(getSource(), getParentId(), getJSON())
                    : new SheetBuilder.Overview(getSource(), getParentId(), getJSON());
        }

        @NotNull
        @Override
        public Sheet.Picture[] getPictures() {
            return mPictures;
        }

        @Override
        public String getDescription() {
            return stringValue(getJSON(), "description");
        }

        @Override
        public String getCatchphrase() {
            return stringValue(getJSON(), "catchphrase");
        }

        @Override
        public String getSubtitle() {
            return stringValue(getJSON(), "subtitle");
        }

        @Override
        public float getLatitude() {
            // Coordinates come from the nested "geolocation" object, and NaN marks a missing
            // value; test it with Float.isNaN, because NaN never compares equal to itself.
            return floatValue(objectValue(getJSON(), "geolocation"), "latitude", Float.NaN);
        }

        @Override
        public float getLongitude() {
            return floatValue(objectValue(getJSON(), "geolocation"), "longitude", Float.NaN);
        }

        @Override
        public int getRating() {
            // Both rating figures come from "comment_summary" and default to 0; the average is
            // read through intValue, so it is returned as a whole number.
            return intValue(objectValue(getJSON(), "comment_summary"), "average", 0);
        }

        @Override
        public int getRatingCount() {
            return intValue(objectValue(getJSON(), "comment_summary"), "count", 0);
        }

        @Override
        public String getBookingUrl() {
            // Unlike the overview builders' url getters, these url getters have no "" fallback, so
            // when the key is missing, fixEncode receives whatever two-argument stringValue
            // returns.
            return Web.Utils.fixEncode(stringValue(getJSON(), "booking_url"));
        }

        @Override
        public String getAvailabilityCalendarUrl() {
            return Web.Utils.fixEncode(stringValue(getJSON(), "availability_calendar_url"));
        }

        @Override
        public long getStartTime() {
            // start_time and end_time are each 0 when they are absent.
            return longValue(getJSON(), "start_time", 0);
        }

        @Override
        public long getEndTime() {
            return longValue(getJSON(), "end_time", 0);
        }

        @NotNull
        @Override
        public LabelRating[] getLabelRatings() {
            // Always an empty array here; label ratings are never read from the JSON.
            return new LabelRating[0];
        }

        @Override
        public String getAddress() {
            return stringValue(getJSON(), "address");
        }

        @Override
        public String getPhoneNumber() {
            return stringValue(getJSON(), "phone");
        }

        @Override
        public String getEmailAddress() {
            return stringValue(getJSON(), "email");
        }

        @Override
        public String getWebsiteUrl() {
            return Web.Utils.fixEncode(stringValue(getJSON(), "website"));
        }

        @Override
        public String getShareUrl() {
            return Web.Utils.fixEncode(stringValue(getJSON(), "share_url"));
        }

        @Override
        public boolean canLinkToApp() {
            // False when "can_link_to_app" is missing.
            return booleanValue(getJSON(), "can_link_to_app", false);
        }

        @NotNull
        @Override
        public Map<Sheet.SocialMedia, String> getSocialMediaLinks() {
            // Returns the internal EnumMap itself, so a caller's changes affect every later call.
            return mSocialMediaLinks;
        }

        @Override
        public Sheet.BusinessHours[] getBusinessHours() {
            return mBusinessHours;
        }

        @Override
        public Sheet.BusinessHours2[] getBusinessHours2() {
            return mBusinessHours2;
        }

        @Override
        public Sheet.BusinessHours70[] getBusinessHours70() {
            return mBusinessHours70;
        }

        @NotNull
        @Override
        public Sheet.Video[] getVideos() {
            return mVideos;
        }

        @NotNull
        @Override
        public Sheet.Logo[] getLogos() {
            return mLogos;
        }

        @NotNull
        @Override
        public String[] getAudioUrls() {
            // Unlike the other lists, audio urls are read on each call, and each entry of the
            // array from stringsValue is replaced in place by its encoded form.
            final String[] urls = stringsValue(getJSON(), "audios");
            for (int i = 0; i < urls.length; i++) {
                urls[i] = Web.Utils.fixEncode(urls[i]);
            }
            return urls;
        }

        @Override
        public Sheet.GroupCapacity getGroupCapacity() {
            // Null when the JSON had no "group_capacity" object.
            return mGroupCapacity;
        }

        @NotNull
        @Override
        public Sheet.Service[] getServices() {
            return mServices;
        }

        @NotNull
        @Override
        public Sheet.Price[] getPrices() {
            return mPrices;
        }

        @NotNull
        @Override
        public Sheet.Accessibility[] getAccessibilities() {
            return mAccessibilities;
        }

        @NotNull
        @Override
        public Sheet.AcceptedPayment[] getAcceptedPayments() {
            return mAcceptedPayments;
        }

        @NotNull
        @Override
        public Locales.Languages[] getSpokenLanguages() {
            return mSpokenLanguages;
        }
    }
}
