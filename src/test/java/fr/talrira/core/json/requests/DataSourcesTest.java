/*
 * Exercises data-source selection and the Online, Offline and None sources against a ContentServer
 * stub under Robolectric. Results arrive asynchronously as events on the MAIN, DATA and IMAGE
 * buses. Each bus gets a Stubs.Collector whose next(type) waits for the next event of that type,
 * and Creator turns item callbacks into Result events with a null item on failure. select()
 * triggers a fresh DataSourceSelectionEvent, then drains the main looper before callers check
 * Version.CURRENT. checkContent runs one shared scenario so that Online and Offline are held to
 * the same expectations.
 */
package fr.talrira.core.json.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.ListingBuilder;
import fr.talrira.core.types.Home;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Pictures;
import fr.talrira.stubs.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J3: Version's choice of data source and the Online, Offline and None sources.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {

    /**
     * Started anew for every test; the offline test replaces it with a second server.
     */
    private ContentServer mServer;
    /**
     * Base URL of the first server; checkContent compares content URLs against it even after that
     * server is stopped.
     */
    private String mBase;
    /**
     * Receives the selection events; setUp registers it before the other two collectors.
     */
    private final Stubs.Collector mMain = new Stubs.Collector();
    /**
     * Receives item Results and SubmitEvents.
     */
    private final Stubs.Collector mData = new Stubs.Collector();
    /**
     * Receives BitmapEvents.
     */
    private final Stubs.Collector mImages = new Stubs.Collector();

    /**
     * Carries the built item, or null when the request failed.
     */
    private static class Result implements Events.Event {
        final Item item;

        Result(Item item) {
            this.item = item;
        }
    }

    /**
     * Ignores the request id and wraps the outcome in a Result for the DATA collector.
     */
    private static class Creator<T extends Item> implements Requests.ItemEventCreator<T> {
        @Override
        public Events.Event success(int requestId, T item) {
            return new Result(item);
        }

        @Override
        public Events.Event failure(int requestId) {
            return new Result(null);
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = Stubs.startServer();
        mBase = mServer.url();
        Events.MAIN.register(mMain);
        // The selection that the app made on its start.
        mMain.next(Events.Sticky.DataSourceSelectionEvent.class);
        // Draining the main looper lets work left from the startup selection finish before the
        // test begins.
        shadowOf(Looper.getMainLooper()).idle();
        Events.DATA.register(mData);
        Events.IMAGE.register(mImages);
    }

    @After
    public void tearDown() {
        Events.MAIN.unregister(mMain);
        Events.DATA.unregister(mData);
        Events.IMAGE.unregister(mImages);
        mServer.stop();
    }

    private Events.Sticky.DataSourceSelectionEvent select() throws Exception {
        // Restarting Offline.DATA makes the app choose a source again and post a new sticky
        // selection event.
        Offline.DATA.start();
        Events.Sticky.DataSourceSelectionEvent selection = mMain.next(Events.Sticky.DataSourceSelectionEvent.class);
        shadowOf(Looper.getMainLooper()).idle();
        return selection;
    }

    private Item item(Requests source, String id) throws Exception {
        // Passes a null second argument and blocks until the matching Result reaches the DATA bus.
        source.requestItem("demo", null, id, new Creator<Item.Detailed>());
        return mData.next(Result.class).item;
    }

    @Test
    public void versionSelectsOnlineOfflineOrNoneAndCleansOldFoldersOnFirstLaunch() throws Exception {
        final File root = App.get().getFilesDir();
        // The test expects selection to remove the v77 folder and to leave the unrelated "keep"
        // folder alone.
        assertTrue(new File(root, "v77/offline/demo").mkdirs());
        assertTrue(new File(root, "keep").mkdirs());
        assertEquals(Events.Sticky.DataSourceSelectionEvent.ONLINE, select());
        assertSame(Online.DATA, Version.CURRENT.getDelegate());
        // The removal happens in the background, so the test polls until it is done.
        Stubs.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !new File(root, "v77").exists();
            }
        });
        assertTrue(new File(root, "keep").exists());

        // With the active network cleared and no archive on disk, the next selection must be NONE.
        shadowOf((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Events.Sticky.DataSourceSelectionEvent.NONE, select());
        assertSame(None.DATA, Version.CURRENT.getDelegate());

        // A home.json in the offline folder counts as an archive, so with still no network the
        // selection becomes OFFLINE.
        File home = new File(Offline.getFolder(), "demo/home.json");
        assertTrue(home.getParentFile().mkdirs());
        Files.write(home.toPath(), "{\"type\": \"home\"}".getBytes());
        assertEquals(Events.Sticky.DataSourceSelectionEvent.OFFLINE, select());
        assertSame(Offline.DATA, Version.CURRENT.getDelegate());
    }

    @Test
    public void anItemRequestedBeforeTheSelectionIsDeliveredAfterIt() throws Exception {
        // Clearing mReady puts Version back into its state before any selection. A request made
        // then returns 0 and is held: nothing arrives within 300 ms, and the held request is
        // delivered once select() runs.
        Field ready = Version.class.getDeclaredField("mReady");
        ready.setAccessible(true);
        ((AtomicBoolean) ready.get(Version.CURRENT)).set(false);

        assertEquals(0, Version.CURRENT.requestItem("demo", null, "/home", new Creator<Item.Detailed>()));
        Thread.sleep(300);
        assertNull(mData.mEvents.peek());
        select();
        assertTrue(mData.next(Result.class).item instanceof Home.Detailed);
    }

    /**
     * The home, the listing and its next page, a filtered search and a bitmap from the source.
     */
    private void checkContent(Requests source) throws Exception {
        Home.Detailed home = (Home.Detailed) item(source, "/home");
        assertEquals(2, home.getContent().size());
        // Block URLs are resolved against the base URL of the server the content came from.
        assertEquals(mBase + "demo/blocks/welcome.html", home.getBlocks().get(0).getUrl());

        final ListingBuilder.Detailed listing = (ListingBuilder.Detailed) item(source, "demo:/listing");
        // 23 entries with 20 on the first page. requestPage from offset 20 should append the
        // remaining 3 as a second page and then run the Runnable, which sets done only once two
        // pages exist.
        assertEquals(23, listing.getCount());
        assertEquals(20, listing.getPages().get(0).getCount());
        final AtomicBoolean done = new AtomicBoolean();
        source.requestPage("demo", null, "/listing", 20, new JSONObject(), null, new Runnable() {
            @Override
            public void run() {
                done.set(listing.getPages().size() == 2);
            }
        });
        Stubs.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.get();
            }
        });
        // Index 2 is the last of the three entries on the second page.
        assertEquals("Lighthouse", listing.getPages().get(1).getContent().get(2).getName());
        assertFalse(listing.hasMore());

        // The query "CA" combined with the dining category must narrow the listing to the single
        // sheet with id 2.
        source.requestFilteredSearchListing("demo", null, "/listing", "CA", new JSONObject("{\"category\": [\"dining\"]}"), new Creator<Listing.Detailed>());
        Listing.Detailed found = (Listing.Detailed) mData.next(Result.class).item;
        assertEquals(1, found.getCount());
        assertEquals("demo:/allsheets/detail/2", ((ListingBuilder.Detailed) found).getPages().get(0).getContent().get(0).getFullId());

        // The bitmap is delivered on the IMAGE bus at the requested 16 by 4 size.
        source.requestWebBitmap(mBase + "demo/images/a.png", 16, 4, true);
        Requests.BitmapEvent bitmap = mImages.next(Requests.BitmapEvent.class);
        assertEquals(16, bitmap.bitmap.getWidth());
        assertEquals(4, bitmap.bitmap.getHeight());
    }

    @Test
    public void onlineServesContentAndTakesCommentsAndPictures() throws Exception {
        checkContent(Online.DATA);

        // A submitted comment must show up, with its author and rating, when the route is fetched
        // again.
        Online.DATA.submitComment("demo:/route", new Item.Comment("Zoe", "Lovely.", 5, 1500000000000L));
        assertTrue(mData.next(JSONRequests.SubmitEvent.class).success);
        Item.Comment[] comments = ((Item.Detailed) item(Online.DATA, "/route")).getComments();
        assertEquals("Zoe", comments[0].author);
        assertEquals(5, comments[0].rating);

        // After the upload the gallery holds three URLs, and the third must return the exact bytes
        // sent.
        byte[] picture = Files.readAllBytes(new File("stubs/content/demo/images/b.png").toPath());
        Online.DATA.submitPicture("demo:/pictures", "Photo gallery", "Zoe", picture);
        assertTrue(mData.next(JSONRequests.SubmitEvent.class).success);
        String[] urls = ((Pictures.Detailed) item(Online.DATA, "/pictures")).getPictureUrls();
        assertEquals(3, urls.length);
        assertArrayEquals(picture, Online.DATA.loadBytes(urls[2]));
    }

    @Test
    public void offlineServesTheArchiveFromItsFolder() throws Exception {
        final List<Long> progress = new ArrayList<>();
        // Downloads the demo archive, reporting progress totals on the way, and returns true once
        // it has succeeded.
        assertTrue(Updater.DATA.download("demo", new Updater.ProgressCallback() {
            @Override
            public void onProgressUpdate(String url, long total) {
                progress.add(total);
            }
        }));
        assertTrue(progress.size() > 0);
        assertTrue(Offline.DATA.isAvailable());
        assertTrue(new File(Offline.getFolder(), "demo/images/a.png").isFile());
        // Another server, so that nothing comes from the first one.
        mServer.stop();
        // mBase still names the stopped server, so everything checkContent receives, including the
        // bitmap at that address, has to come from the offline folder.
        mServer = new ContentServer().start(0);

        checkContent(Offline.DATA);
        // The offline source cannot take submissions, so it reports a failed SubmitEvent.
        Offline.DATA.submitComment("demo:/route", new Item.Comment("Zoe", "Lovely.", 5, 0));
        assertFalse(mData.next(JSONRequests.SubmitEvent.class).success);
    }

    @Test
    public void noneFailsEveryRequest() throws Exception {
        // None answers with a null item, a failed bitmap event and a failed submit event.
        assertNull(item(None.DATA, "/home"));
        None.DATA.requestWebBitmap(mServer.url() + "demo/images/a.png", 8, 8, false);
        assertFalse(mImages.next(Requests.BitmapEvent.class).success);
        None.DATA.submitPicture("demo:/pictures", "Photo gallery", "Zoe", new byte[]{1});
        assertFalse(mData.next(JSONRequests.SubmitEvent.class).success);
        final AtomicBoolean called = new AtomicBoolean();
        // Even a failing page request still runs its Runnable, and the test waits until it does.
        None.DATA.requestPage("demo", null, "/listing", 20, new JSONObject(), null, new Runnable() {
            @Override
            public void run() {
                called.set(true);
            }
        });
        Stubs.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return called.get();
            }
        });
    }
}
