/*
 * Acts as the app's single request facade. Every Requests call is forwarded to mRequests, which
 * starts as Offline.DATA and is replaced once a data source is chosen. After start() registers it
 * on Events.MAIN, an OfflineStartedEvent picks online, offline or none, then posts the matching
 * DataSourceSelectionEvent and a StartupEvent. The selection handler cancels the old delegate's
 * work, swaps the delegate and sets mReady. Only requestItem waits for that flag, by queueing the
 * call as an event that polls until ready. The StartupEvent handler deletes older version
 * directories under the app files dir when the current one is absent.
 */
package fr.talrira.core;

import android.graphics.Bitmap;
import android.location.Location;

import fr.talrira.core.json.builders.WebBuilder;
import fr.talrira.core.json.requests.None;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Web;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current app version. Delegates all requests to the selected data source
 * (online, offline or none) and cleans up data of older versions on first launch.
 */
public enum Version implements Requests {
    CURRENT;

    /**
     * Also names the per-version directory, such as "v78", under the app files dir that
     * firstLaunch checks for.
     */
    public final int number = 78;

    /**
     * Only ever set to true here, after a DataSourceSelectionEvent is handled. It is read by
     * requestItem and by the waiting async handler, which is why the flag is atomic.
     */
    private AtomicBoolean mReady = new AtomicBoolean(false);
    /**
     * Current delegate. Until a selection event arrives, every call except requestItem goes
     * straight to Offline.DATA.
     */
    private Requests mRequests = Offline.DATA;

    /**
     * Must run before any handler here can fire. A second call throws IllegalStateException
     * instead of registering twice.
     */
    public void start() {
        if (!Events.MAIN.isRegistered(this)) {
            Events.MAIN.register(this);
        } else {
            throw new IllegalStateException("Already started.");
        }
    }

    /**
     * Returns the source selected at the moment of the call, so a caller that keeps the result
     * still holds the old source after a switch.
     */
    public
    @NotNull
    Requests getDelegate() {
        return mRequests;
    }

    /**
     * Builds a web item from fixed JSON: not shown as a menu, not available offline, and of type
     * "web". A JSONException is rethrown unchecked rather than declared.
     */
    public Web.Prebuilt createWeb(@NotNull String source, String parentId, @NotNull String id, @NotNull String name, @NotNull String url, boolean needsAccount) {
        JSONObject json = new JSONObject();
        try {
            json.put("can_display_as_menu", "NO");
            json.put("available_offline", "NO");
            json.put("name", name);
            json.put("type", "web");
            json.put("needs_account", needsAccount);
            json.put("id", id);
            json.put("url", url);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return new WebBuilder.Prebuilt(source, parentId, json, null);
    }

    /**
     * Cancels only on the current delegate. Calls still queued as RequestItemWhenReadyEvent are
     * not affected.
     */
    @Override
    public void cancelAllRequests() {
        mRequests.cancelAllRequests();
    }

    @Override
    public void cancelRequest(int requestId) {
        mRequests.cancelRequest(requestId);
    }

    @Override
    public <T extends Item.Detailed> int requestItem(@NotNull String source, String parentId, @NotNull String id, @NotNull ItemEventCreator<T> evtCreator) {
        // Returns 0 when the source is not ready yet. The real id, produced later in the async
        // handler, is discarded.
        int requestId = 0;
        if (mReady.get()) {
            requestId = mRequests.requestItem(source, parentId, id, evtCreator);
        } else Events.MAIN.post(new RequestItemWhenReadyEvent(source, parentId, id, evtCreator));
        return requestId;
    }

    @Override
    public int requestFilteredListing(@NotNull String source, String parentId, @NotNull String id, @NotNull JSONObject filters, @NotNull ItemEventCreator<Listing.Detailed> evtCreator) {
        return mRequests.requestFilteredListing(source, parentId, id, filters, evtCreator);
    }

    @Override
    public int requestPage(@NotNull String source, String parentId, @NotNull String id, int start, @NotNull JSONObject filters, Location location, Runnable callback) {
        return mRequests.requestPage(source, parentId, id, start, filters, location, callback);
    }

    @Override
    public int requestSearchListing(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, @NotNull ItemEventCreator<Listing.Detailed> evtCreator) {
        return mRequests.requestSearchListing(source, parentId, id, query, evtCreator);
    }

    @Override
    public int requestFilteredSearchListing(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, @NotNull JSONObject filters, @NotNull ItemEventCreator<Listing.Detailed> evtCreator) {
        return mRequests.requestFilteredSearchListing(source, parentId, id, query, filters, evtCreator);
    }

    @Override
    public int requestSearchPage(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, int start, @NotNull JSONObject filters, Location location, Runnable callback) {
        return mRequests.requestSearchPage(source, parentId, id, query, start, filters, location, callback);
    }

    @Override
    public int requestWebBitmap(@NotNull String url, int width, int height, boolean crop) {
        return mRequests.requestWebBitmap(url, width, height, crop);
    }

    @Override
    public int requestWebBitmap(@NotNull String url, int width, int height, boolean crop, @NotNull Events eventBus, @NotNull EventCreator<Bitmap> evtCreator) {
        return mRequests.requestWebBitmap(url, width, height, crop, eventBus, evtCreator);
    }

    @Override
    public int submitComment(@NotNull String fullId, @NotNull Item.Comment comment) {
        return mRequests.submitComment(fullId, comment);
    }

    @Override
    public int submitPicture(@NotNull String fullId, @NotNull String itemName, @NotNull String author, @NotNull byte[] bytes) {
        return mRequests.submitPicture(fullId, itemName, author, bytes);
    }


    // ############
    // Private
    // ############

    private boolean firstLaunch() {
        // True when filesDir has no "v" + number subdirectory. Only the directory's existence is
        // checked, not its contents.
        File root = App.get().getFilesDir();
        assert (root != null);
        File directory = new File(root, "v" + number + "/");
        return !directory.exists();
    }

    private void cleanupOnFirstLaunch() {
        File root = App.get().getFilesDir();
        assert (root != null);
        // Lists the entries directly under filesDir. For example, "v77" and "v123456" match the
        // pattern, while "v1234567" and "version" don't. Plain files and read-only directories are
        // skipped.
        File[] directories = root.listFiles();
        assert (directories != null);
        for (File inner : directories) {
            if (inner == null || !inner.isDirectory() || !inner.canWrite()) {
                continue;
            }
            if (inner.getName().matches("v" + "[0-9]{1,6}")) {
                // Deletion is posted rather than done inline, so each matching directory is
                // removed by the async DeleteFileRequestEvent handler.
                Events.MAIN.post(new DeleteFileRequestEvent(inner));
            }
        }
    }

    /**
     * Deletes depth-first: children go before their directory because File.delete fails on a
     * non-empty directory. A null entry is ignored and delete results are not checked.
     */
    private void delete(File entry) {
        if (entry != null) {
            if (entry.isDirectory()) {
                for (File child : entry.listFiles()) {
                    delete(child);
                }
            }
            //noinspection ResultOfMethodCallIgnored
            entry.delete();
        }
    }


    // ############
    // Event handlers
    // ############

    public void onEventBackgroundThread(@NotNull OfflineStartedEvent evt) {
        // Online is chosen only when it is available and the device is connected. Otherwise
        // offline is chosen if available, else none. The selection is posted before StartupEvent.
        if (Online.DATA.isAvailable() && ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.ONLINE);
        } else if (Offline.DATA.isAvailable()) {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.OFFLINE);
        } else {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.NONE);
        }
        Events.MAIN.post(StartupEvent.INSTANCE);
    }

    /**
     * Cleanup runs only when the current version directory is missing.
     */
    public void onEventAsync(@NotNull StartupEvent evt) {
        if (firstLaunch()) {
            cleanupOnFirstLaunch();
        }
    }

    public void onEventMainThread(@NotNull Events.Sticky.DataSourceSelectionEvent evt) {
        // Removes the posted selection from Events.MAIN before acting on it.
        Events.MAIN.remove(evt);

        // Pending requests on the outgoing delegate are cancelled before it is replaced.
        mRequests.cancelAllRequests();

        switch (evt) {
            case ONLINE:
                mRequests = Online.DATA;
                break;

            case OFFLINE:
                mRequests = Offline.DATA;
                break;

            case NONE:
                mRequests = None.DATA;
                break;
        }

        // Set only after mRequests is assigned. The atomic write makes that assignment visible to
        // any thread that then reads mReady as true in waitUntilReady or requestItem.
        mReady.set(true);
    }

    public void onEventAsync(@NotNull DeleteFileRequestEvent evt) {
        delete(evt.file);
    }

    /**
     * Polls every 250 ms with no timeout. An interrupt is swallowed and polling continues.
     */
    private void waitUntilReady() {
        while (!mReady.get()) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Replays a requestItem call that was deferred before the source was chosen. The returned
     * request id is dropped.
     */
    public void onEventAsync(@NotNull RequestItemWhenReadyEvent<? extends Item.Detailed> evt) {
        waitUntilReady();
        mRequests.requestItem(evt.source, evt.parentId, evt.id, evt.evtCreator);
    }

    // ############
    // Events
    // ############

    private static class RequestItemWhenReadyEvent<T extends Item.Detailed> implements Events.Event {

        /**
         * The requestItem arguments, kept until the source is ready.
         */
        public final String source;
        public final String parentId;
        public final String id;
        public final ItemEventCreator<T> evtCreator;

        public RequestItemWhenReadyEvent(@NotNull String source, String parentId, @NotNull String id, @NotNull ItemEventCreator<T> evtCreator) {
            this.source = source;
            this.parentId = parentId;
            this.id = id;
            this.evtCreator = evtCreator;
        }
    }

    /**
     * Carries one file or directory for the async recursive delete.
     */
    public static final class DeleteFileRequestEvent implements Events.Event {

        public final File file;

        public DeleteFileRequestEvent(File file) {
            this.file = file;
        }
    }

    /**
     * Posted by the OfflineStartedEvent handler right after the data source selection.
     */
    public enum StartupEvent implements Events.Event {INSTANCE}

    /**
     * Its handler here chooses the data source and then posts StartupEvent.
     */
    public enum OfflineStartedEvent implements Events.Event {INSTANCE}
}
