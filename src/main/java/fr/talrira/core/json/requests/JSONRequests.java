/*
 * Implements the request interface on top of load for JSON, loadBytes for raw bytes and submit for
 * uploads; an implementation supplies those and pending(). Every request goes through run. run
 * numbers the request and records the number in pending(), then does the work on the shared pool.
 * It posts the resulting event unless the number was removed in the meantime, which is how
 * cancelling works. Detailed requests store any listing they build in LISTINGS, and page requests
 * look it up there by the same key to append pages on the main thread.
 */
package fr.talrira.core.json.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.json.builders.GenericBuilder;
import fr.talrira.core.json.builders.ListingBuilder;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * A data source that reads items as JSON: it makes every request of Requests from the JSON that
 * load gives for a full id and its query values (start, query, filters, lat, lng; a listing's
 * "content" is then the page at start), and from the bytes that loadBytes gives for a URL.
 * Requests run on a thread pool; a request cancelled before it ends posts nothing.
 */
public interface JSONRequests extends Requests {

    /**
     * One cached pool is shared by every implementation, so tasks start at once on an idle or new
     * thread.
     */
    ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * The last listing built for each full id (and search query), to which pages are added.
     */
    Map<String, Listing.Detailed> LISTINGS = new ConcurrentHashMap<>();

    /**
     * The JSON of the item with that full id for those query values; throws when there is none.
     */
    @NotNull
    JSONObject load(@NotNull String fullId, @NotNull Map<String, String> query) throws Exception;

    /**
     * The bytes at that URL; throws when there are none.
     */
    @NotNull
    byte[] loadBytes(@NotNull String url) throws Exception;

    /**
     * Sends form fields, and a picture when not null, to the item with that full id.
     */
    void submit(@NotNull String fullId, @NotNull Map<String, String> fields, byte[] picture) throws Exception;

    /**
     * The ids of the requests still running.
     */
    @NotNull
    Set<Integer> pending();

    final class RequestsId {

        /**
         * The counter is shared by all sources in the process, so no two requests get the same id;
         * incrementAndGet makes the first id 1.
         */
        private static final AtomicInteger sLastId = new AtomicInteger();

        private RequestsId() {
        }

        /**
         * A new id, never 0.
         */
        public static int nextRequestId() {
            return sLastId.incrementAndGet();
        }
    }

    /**
     * Posted on Events.DATA when a comment or a picture was sent, or failed.
     */
    class SubmitEvent implements Events.Event {

        public final int requestId;
        public final boolean success;

        public SubmitEvent(int requestId, boolean success) {
            this.requestId = requestId;
            this.success = success;
        }
    }

    /**
     * One request: its event on success; failure's event when success throws.
     */
    abstract class Task {

        /**
         * Runs on a pool thread. Returning null posts nothing, which page requests rely on because
         * they report through their own callback.
         */
        abstract Events.Event success(int requestId) throws Exception;

        /**
         * Called on the pool thread with the same id when success throws; it may return null too.
         */
        abstract Events.Event failure(int requestId);
    }

    /**
     * Runs the task on the pool and posts its event on the bus, unless the request was cancelled.
     */
    default int run(@NotNull final Events bus, @NotNull final Task task) {
        final int requestId = RequestsId.nextRequestId();
        // The id is recorded before the task is queued, so a cancel that comes before the task
        // ends still finds it.
        pending().add(requestId);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Events.Event event;
                try {
                    // Any exception from loading, parsing or building becomes the task's failure
                    // event instead of escaping the pool thread.
                    event = task.success(requestId);
                } catch (Exception e) {
                    Log.w("Requests", "Request " + requestId + " failed: " + e);
                    event = task.failure(requestId);
                }
                // remove returns false when a cancel already took the id out, so a cancelled
                // request runs to its end but posts nothing. The id is removed even when the event
                // is null, so a finished request never stays pending.
                if (pending().remove(requestId) && event != null) {
                    bus.post(event);
                }
            }
        });
        // The id is returned before the work is done; callers match it against the requestId of
        // the event they receive later.
        return requestId;
    }

    /**
     * Builds the detailed item from the JSON of id for the query values; a listing is kept for
     * its pages.
     */
    default <T extends Item.Detailed> int requestDetailed(@NotNull final String source, final String parentId, @NotNull final String id, @NotNull final Map<String, String> query, @NotNull final ItemEventCreator<T> evtCreator) {
        return run(Events.DATA, new Task() {
            @Override
            Events.Event success(int requestId) throws Exception {
                String fullId = GenericBuilder.Base.fullId(source, id);
                T item = Builder.Helper.buildDetailed(source, parentId, load(fullId, query), null);
                if (item instanceof Listing.Detailed) {
                    // The key is the full id, "?" and the search query. A listing requested
                    // without a query is therefore stored under its full id followed by "?null",
                    // the same key that requestPage builds when its query is null. A newer listing
                    // for a key replaces the older one.
                    LISTINGS.put(fullId + "?" + query.get("query"), (Listing.Detailed) item);
                }
                return evtCreator.success(requestId, item);
            }

            @Override
            Events.Event failure(int requestId) {
                return evtCreator.failure(requestId);
            }
        });
    }

    /**
     * Adds the page that starts at start to the listing last built for id and query, then runs
     * the callback, on the main thread; the callback runs when the page fails too.
     */
    default int requestPage(@NotNull final String source, final String parentId, @NotNull final String id, final String query, int start, @NotNull JSONObject filters, Location location, final Runnable callback) {
        // The query values are built on the calling thread, so filters and location are taken when
        // the page is asked for.
        final Map<String, String> values = values(query, filters);
        values.put("start", String.valueOf(start));
        // lat and lng are sent only when a location is given.
        if (location != null) {
            values.put("lat", String.valueOf(location.getLatitude()));
            values.put("lng", String.valueOf(location.getLongitude()));
        }
        return run(Events.DATA, new Task() {
            private void done(final Listing.Detailed listing, final Listing.Detailed.Page page) {
                // addPage and the callback are posted to the main looper, so the listing is only
                // changed on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A missing listing or page leaves the listing as it is, but the callback
                        // still runs, so a caller waiting for the page always hears that it
                        // finished.
                        if (listing != null && page != null) {
                            listing.addPage(page);
                        }
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            }

            @Override
            Events.Event success(int requestId) throws Exception {
                String fullId = GenericBuilder.Base.fullId(source, id);
                Listing.Detailed listing = LISTINGS.get(fullId + "?" + query);
                // When no listing is stored under the key, load is skipped and done gets two
                // nulls. The new page's parent is the stored listing's full id.
                done(listing, listing == null ? null : new ListingBuilder.Page(source, listing.getFullId(), load(fullId, values)));
                return null;
            }

            @Override
            Events.Event failure(int requestId) {
                done(null, null);
                return null;
            }
        });
    }

    /**
     * The query values of a search (when query is not null) with filters (when not empty).
     */
    @NotNull
    static Map<String, String> values(String query, JSONObject filters) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            values.put("query", query);
        }
        // Empty filters are left out, so a request without filters sends no "filters" key; filters
        // go as their JSON text.
        if (filters != null && filters.length() > 0) {
            values.put("filters", filters.toString());
        }
        return values;
    }

    /**
     * The bitmap scaled to fit in width x height, or to fill it and cropped to it; as it is when
     * either is not positive.
     */
    static Bitmap decode(@NotNull byte[] bytes, int width, int height, boolean crop) {
        // decodeByteArray gives null for bytes it cannot decode, and that null is returned as it
        // is.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        float scaleX = width / (float) bitmap.getWidth();
        float scaleY = height / (float) bitmap.getHeight();
        // Fitting takes the smaller ratio and filling takes the larger. For example, a 400x200
        // bitmap aimed at 100x100 gives ratios 0.25 and 0.5, so it fits as 100x50 or fills as
        // 200x100.
        float scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        // Each side is rounded and kept at 1 or more, so a very thin picture still gives a valid
        // bitmap.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (!crop) {
            return scaled;
        }
        // The crop is centred: the 200x100 filled bitmap is cut from x 50, y 0 to 100x100. min
        // keeps the box inside when rounding left a side short.
        int w = Math.min(width, scaled.getWidth());
        int h = Math.min(height, scaled.getHeight());
        return Bitmap.createBitmap(scaled, (scaled.getWidth() - w) / 2, (scaled.getHeight() - h) / 2, w, h);
    }

    // ############
    // Requests
    // ############

    @Override
    default void cancelAllRequests() {
        // Running tasks are not stopped; they just post nothing when they finish.
        pending().clear();
    }

    @Override
    default void cancelRequest(int requestId) {
        pending().remove(requestId);
    }

    @Override
    default <T extends Item.Detailed> int requestItem(@NotNull String source, String parentId, @NotNull String id, @NotNull ItemEventCreator<T> evtCreator) {
        // A plain item is asked for with empty query values, so a listing built here is stored
        // under the "?null" key.
        return requestDetailed(source, parentId, id, values(null, null), evtCreator);
    }

    @Override
    default int requestFilteredListing(@NotNull String source, String parentId, @NotNull String id, @NotNull JSONObject filters, @NotNull ItemEventCreator<Listing.Detailed> evtCreator) {
        return requestDetailed(source, parentId, id, values(null, filters), evtCreator);
    }

    @Override
    default int requestPage(@NotNull String source, String parentId, @NotNull String id, int start, @NotNull JSONObject filters, Location location, Runnable callback) {
        return requestPage(source, parentId, id, null, start, filters, location, callback);
    }

    @Override
    default int requestSearchListing(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, @NotNull ItemEventCreator<Listing.Detailed> evtCreator) {
        return requestDetailed(source, parentId, id, values(query, null), evtCreator);
    }

    @Override
    default int requestFilteredSearchListing(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, @NotNull JSONObject filters, @NotNull ItemEventCreator<Listing.Detailed> evtCreator) {
        return requestDetailed(source, parentId, id, values(query, filters), evtCreator);
    }

    @Override
    default int requestSearchPage(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, int start, @NotNull JSONObject filters, Location location, Runnable callback) {
        return requestPage(source, parentId, id, query, start, filters, location, callback);
    }

    @Override
    default int requestWebBitmap(@NotNull final String url, final int width, final int height, final boolean crop) {
        return run(Events.IMAGE, new Task() {
            @Override
            Events.Event success(int requestId) throws Exception {
                // The bitmap is null when the bytes do not decode, and it is still sent in a
                // BitmapEvent, as on failure. Listeners on Events.IMAGE therefore get one event
                // per request, carrying the URL.
                return new BitmapEvent(requestId, url, decode(loadBytes(url), width, height, crop));
            }

            @Override
            Events.Event failure(int requestId) {
                return new BitmapEvent(requestId, url, null);
            }
        });
    }

    @Override
    default int requestWebBitmap(@NotNull final String url, final int width, final int height, final boolean crop, @NotNull Events eventBus, @NotNull final EventCreator<Bitmap> evtCreator) {
        return run(eventBus, new Task() {
            @Override
            Events.Event success(int requestId) throws Exception {
                Bitmap bitmap = decode(loadBytes(url), width, height, crop);
                // Bytes that do not decode count as a failure here, unlike the Events.IMAGE
                // variant.
                return bitmap == null ? evtCreator.failure(requestId) : evtCreator.success(requestId, bitmap);
            }

            @Override
            Events.Event failure(int requestId) {
                return evtCreator.failure(requestId);
            }
        });
    }

    @Override
    default int submitComment(@NotNull final String fullId, @NotNull Item.Comment comment) {
        final Map<String, String> fields = new HashMap<>();
        fields.put("author", comment.author);
        fields.put("text", comment.text);
        // rating and date are sent as their String.valueOf text; author and text go as they are.
        fields.put("rating", String.valueOf(comment.rating));
        fields.put("date", String.valueOf(comment.date));
        return send(fullId, fields, null);
    }

    @Override
    default int submitPicture(@NotNull String fullId, @NotNull String itemName, @NotNull String author, @NotNull byte[] bytes) {
        final Map<String, String> fields = new HashMap<>();
        fields.put("name", itemName);
        fields.put("author", author);
        return send(fullId, fields, bytes);
    }

    /**
     * Submits in the background and posts a SubmitEvent when done.
     */
    default int send(@NotNull final String fullId, @NotNull final Map<String, String> fields, final byte[] picture) {
        return run(Events.DATA, new Task() {
            @Override
            Events.Event success(int requestId) throws Exception {
                submit(fullId, fields, picture);
                // Success only means that submit returned without throwing; any exception gives a
                // SubmitEvent whose success is false.
                return new SubmitEvent(requestId, true);
            }

            @Override
            Events.Event failure(int requestId) {
                return new SubmitEvent(requestId, false);
            }
        });
    }
}
