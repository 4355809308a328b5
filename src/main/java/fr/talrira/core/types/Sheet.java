package fr.talrira.core.types;

import fr.talrira.core.Locales;
import fr.talrira.core.NotNull;

import java.util.Map;

/**
 * A content sheet representing an item of any kind. Contains fully-valuable information about any type of content.
 */
public interface Sheet extends Item, WithDetailedView {

    /**
     * A social website source of a social media URL.
     */
    enum SocialMedia {

        /**
         * The Facebook's social media brand.
         */
        FACEBOOK,

        /**
         * The Twitter's social media brand.
         */
        TWITTER,

        /**
         * The Google+ social media brand.
         */
        GOOGLE_PLUS,

        /**
         * The Instagram social media brand.
         */
        INSTAGRAM,

        /**
         * The Pinterest's social media brand.
         */
        PINTEREST,

        /**
         * The TripAdvisor's social media brand.
         */
        TRIP_ADVISOR
    }

    /**
     * A category of sheet.
     */
    enum Category {

        /**
         * Describes the current sheet as an activity.
         */
        ACTIVITY,

        /**
         * Describes the current sheet as a monument.
         */
        MONUMENT,

        /**
         * Describes the current sheet as an event.
         */
        EVENT,

        /**
         * Describes the current sheet as a restaurant.
         */
        DINING,

        /**
         * Describes the current sheet as an accommodation.
         */
        ACCOMMODATION,

        /**
         * Describes the current sheet as a service.
         */
        SERVICES,

        /**
         * Describes the current item as a route.
         */
        ROUTE,

        /**
         * Describes the current item as a clipp city.
         */
        CLIPP_CITY,

        /**
         * None of the previous categories.
         */
        NONE
    }

    /**
     * A video.
     */
    interface Video {

        /**
         * The name of the video.
         */
        @NotNull String getName();

        /**
         * The URL of the video.
         */
        @NotNull String getUrl();

        /**
         * The source of the video.
         */
        Origin getOrigin();

        /**
         * The Youtube or Vimeo or DailyMotion video ID.
         */
        String getOriginId();

        /**
         * Youtube or Vimeo or Dailymotion.
         */
        enum Origin {

            /**
             * The video is from YouTube.
             */
            YOUTUBE,
            /**
             * The video is from Vimeo.
             */
            VIMEO,
            /**
             * The video is from Dailymotion.
             */
            DAILYMOTION
        }
    }

    /**
     * A payment system name.
     */
    interface AcceptedPayment {

        /**
         * A payment system name.
         */
        @NotNull
        String getName();
    }

    /**
     * The group capacities of the sheet.
     */
    interface GroupCapacity {

        /**
         * The maximal capacity of groups.
         */
        int getMaxCapacity();

        /**
         * The maximal meetings rooms capacity provided by the sheet.
         */
        int getMeetingsRoomsCapacity();

        /**
         * The description that should be used when the group capacity is displayed.
         */
        String getDescription();
    }

    /**
     * A price depending of a given category.
     */
    interface Price {

        /**
         * The value representing the price.
         */
        @NotNull
        String getValue();

        /**
         * The description of the price.
         */
        @NotNull
        String getDescription();
    }

    /**
     * The services of a given category.
     */
    interface Service {

        /**
         * The category of the services.
         */
        @NotNull
        String getCategory();

        /**
         * The services of this category.
         */
        @NotNull
        String[] getValues();
    }

    /**
     * An accessibility information, with its category and value.
     */
    interface Accessibility {

        /**
         * The category of the accessibility.
         */
        @NotNull
        String getCategory();

        /**
         * The value representing the accessibility.
         */
        String getValue();
    }

    /**
     * A logo that can be displayed regarding the context.
     */
    interface Logo {

        /**
         * The URL of the logo image.
         */
        @NotNull
        String getImageUrl();
    }

    /**
     * A picture to be displayed in a gallery, or into a full-screen image view.
     */
    interface Picture {

        /**
         * The direct URL which allow to get the picture.
         */
        @NotNull
        String getUrl();

        /**
         * The author of the picture.
         */
        String getAuthor();

        /**
         * The copyright of the picture.
         */
        String getCopyright();
    }

    /**
     * The overview representation of the sheet,
     * with only important values.
     */
    interface Overview extends Sheet, Item.Overview {

        /**
         * The category of this sheet. Can be Category.NONE.
         */
        @NotNull
        Category getCategory();

        /**
         * The sticker URL to be displayed on the sheet.
         */
        String getStickerUrl();

        /**
         * The description to display as catchphrase.
         */
        String getDescription();
    }

    /**
     * A business hours interface.
     */
    interface BusinessHours {

        /**
         * The start time.
         */
        long getStartTime();

        /**
         * The end time.
         */
        long getEndTime();

        /**
         * The label of the business hours.
         */
        String getLabel();

        /**
         * The description of the business hours.
         */
        String getDescription();
    }
    /**
     * A business hours interface, with periods for every day of the week.
     */
    interface BusinessHours2 {

        /**
         * The textual representation of the hours.
         */
        String getText();

        /**
         * The start time of the period.
         */
        long getStartTime();

        /**
         * The end time of the period.
         */
        long getEndTime();

        /**
         * The periods of each day of the week.
         */
        BusinessHours2.Period[] getMondayPeriods();
        /**
         * Each weekday has its own array in the same shape as Monday, and any of them may be left
         * empty. Periods shared by all days come from getEverydayPeriods instead, so a full week
         * merges the two.
         */
        BusinessHours2.Period[] getTuesdayPeriods();
        BusinessHours2.Period[] getWednesdayPeriods();
        BusinessHours2.Period[] getThursdayPeriods();
        BusinessHours2.Period[] getFridayPeriods();
        BusinessHours2.Period[] getSaturdayPeriods();
        BusinessHours2.Period[] getSundayPeriods();

        /**
         * The periods applying to every day.
         */
        BusinessHours2.Period[] getEverydayPeriods();

        /**
         * A simple period of business hours.
         */
        interface Period {

            /**
             * The start hour of the period.
             */
            @NotNull String getStart();

            /**
             * The end hour of the period.
             */
            @NotNull String getEnd();
        }
    }

    /**
     * A business hours interface, with periods as strings for every day of the week.
     */
    interface BusinessHours70 {

        /**
         * The textual representation of the hours.
         */
        String getText();

        /**
         * The start time of the period.
         */
        long getStartTime();

        /**
         * The end time of the period.
         */
        long getEndTime();

        /**
         * The periods of each day of the week.
         */
        String[] getMondayPeriods();
        /**
         * Same weekday layout as BusinessHours2. Each period here is a single string, so start and
         * end are not split out as in BusinessHours2.Period.
         */
        String[] getTuesdayPeriods();
        String[] getWednesdayPeriods();
        String[] getThursdayPeriods();
        String[] getFridayPeriods();
        String[] getSaturdayPeriods();
        /**
         * Periods shared by every day come from getEverydayPeriods, not from repeating them in
         * each weekday array.
         */
        String[] getSundayPeriods();

        /**
         * The periods applying to every day.
         */
        String[] getEverydayPeriods();
    }

    /**
     * The detailed structure of a sheet, to be displayed when viewing the sheet.
     */
    interface Detailed extends Sheet, Item.Simplifiable {

        /**
         * The picture list.
         * The first picture is the one to be displayed in the application.
         */
        @NotNull
        Picture[] getPictures();

        /**
         * The description to be displayed into the sheet.
         */
        String getDescription();

        /**
         * The catchphrase of the sheet.
         */
        String getCatchphrase();

        /**
         * The subtitle to be displayed.
         */
        String getSubtitle();

        /**
         * The latitude of the location of this sheet.
         */
        float getLatitude();

        /**
         * The longitude of the location of this sheet.
         */
        float getLongitude();

        /**
         * The rating of the sheet.
         */
        int getRating();

        /**
         * The total number of rates regarding the rating.
         */
        int getRatingCount();

        /**
         * The URL for booking.
         */
        String getBookingUrl();

        /**
         * The URL of a web calendar of availabilities.
         */
        String getAvailabilityCalendarUrl();

        /**
         * The start time of the event.
         */
        long getStartTime();

        /**
         * The end time of the event.
         */
        long getEndTime();

        /**
         * The label ratings of the sheet.
         */
        @NotNull LabelRating[] getLabelRatings();

        /**
         * The postal address of the item.
         */
        String getAddress();

        /**
         * The phone number to be displayed on a card.
         */
        String getPhoneNumber();

        /**
         * The email address to be displayed on a card.
         */
        String getEmailAddress();

        /**
         * The website URL of the sheet.
         */
        String getWebsiteUrl();

        /**
         * The URL for sharing the sheet.
         */
        String getShareUrl();

        /**
         * Whether links to the app can be used for this sheet.
         */
        boolean canLinkToApp();

        /**
         * A map between a list of social media and their associated URLs.
         */
        @NotNull
        Map<SocialMedia, String> getSocialMediaLinks();

        /**
         * Opening time.
         */
        BusinessHours[] getBusinessHours();

        /**
         * Opening time, with periods for every day of the week.
         */
        BusinessHours2[] getBusinessHours2();

        /**
         * Opening time, with periods as strings for every day of the week.
         */
        BusinessHours70[] getBusinessHours70();

        /**
         * Videos of the places.
         */
        @NotNull Video[] getVideos();

        /**
         * Logos of brands for the item.
         */
        @NotNull Logo[] getLogos();

        /**
         * An audio tour separated by parts, in play order.
         */
        @NotNull String[] getAudioUrls();

        /**
         * Group capacities.
         */
        GroupCapacity getGroupCapacity();

        /**
         * The service categories.
         */
        @NotNull Service[] getServices();

        /**
         * The prices categories.
         */
        @NotNull Price[] getPrices();

        /**
         * The accessibilities categories.
         */
        @NotNull Accessibility[] getAccessibilities();

        /**
         * Payment methods accepted for this sheet.
         */
        @NotNull
        AcceptedPayment[] getAcceptedPayments();

        /**
         * Spoken languages for this sheet.
         */
        @NotNull
        Locales.Languages[] getSpokenLanguages();

        /**
         * Simplifies the sheet.
         */
        @NotNull
        Sheet.Overview simplify();
    }
}
