/*
 * Declares what a data source offers. Each request method returns an id at once. When the request
 * ends, the caller's creator turns the result into an event, receiving that same id, so the caller
 * can match the event to its request and cancel it with cancelRequest. Listing and page requests
 * name a source, an optional parent id and the listing id, with filters given as JSON.
 */
package fr.talrira.core;

import android.graphics.Bitmap;
import android.location.Location;

import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;

import org.json.JSONObject;

/**
 * A data source. Every request returns its id at once and later posts the event that the caller's
 * creator makes from the result.
 */
public interface Requests {

    void cancelAllRequests();

    void cancelRequest(int requestId);

    <T extends Item.Detailed> int requestItem(@NotNull String source, String parentId, @NotNull String id, @NotNull ItemEventCreator<T> evtCreator);

    int requestFilteredListing(@NotNull String source, String parentId, @NotNull String id, @NotNull JSONObject filters, @NotNull ItemEventCreator<Listing.Detailed> evtCreator);

    /**
     * Pages are addressed by a start offset and report the end through a plain Runnable rather
     * than an event creator.
     */
    int requestPage(@NotNull String source, String parentId, @NotNull String id, int start, @NotNull JSONObject filters, Location location, Runnable callback);

    int requestSearchListing(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, @NotNull ItemEventCreator<Listing.Detailed> evtCreator);

    int requestFilteredSearchListing(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, @NotNull JSONObject filters, @NotNull ItemEventCreator<Listing.Detailed> evtCreator);

    int requestSearchPage(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, int start, @NotNull JSONObject filters, Location location, Runnable callback);

    /**
     * Posts a BitmapEvent on Events.IMAGE.
     */
    int requestWebBitmap(@NotNull String url, int width, int height, boolean crop);

    /**
     * Lets the caller choose both the bus and the event made from the bitmap.
     */
    int requestWebBitmap(@NotNull String url, int width, int height, boolean crop, @NotNull Events eventBus, @NotNull EventCreator<Bitmap> evtCreator);

    int submitComment(@NotNull String fullId, @NotNull Item.Comment comment);

    int submitPicture(@NotNull String fullId, @NotNull String itemName, @NotNull String author, @NotNull byte[] bytes);

    /**
     * Makes the event posted when an item request ends.
     */
    interface ItemEventCreator<T extends Item> {

        Events.Event success(int requestId, @NotNull T item);

        Events.Event failure(int requestId);
    }

    /**
     * Makes the event posted when a request of any other value ends.
     */
    interface EventCreator<T> {

        /**
         * Same shape as ItemEventCreator, but for values that are not items, such as a Bitmap.
         */
        Events.Event success(int requestId, @NotNull T item);

        Events.Event failure(int requestId);
    }

    /**
     * The result of a bitmap request; bitmap is null when it failed.
     */
    class BitmapEvent implements Events.Event {

        public final int requestId;
        public final String url;
        public final Bitmap bitmap;
        public final boolean success;

        public BitmapEvent(int requestId, String url, Bitmap bitmap) {
            this.requestId = requestId;
            this.url = url;
            this.bitmap = bitmap;
            // Derived from bitmap, so a non-null bitmap always means success.
            this.success = bitmap != null;
        }
    }
}
