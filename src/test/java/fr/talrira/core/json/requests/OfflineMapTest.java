/*
 * Exercises OfflineMap, which keeps MBTiles archives in v78/offline/map under the app's files
 * folder, through events on Events.MAIN and the OfflineMap.DATA queries. setUp starts the stub
 * server, reads the demo archive bytes to compare against, posts OfflineStartedEvent and waits for
 * StartupEvent, and only then makes the map folder. A download starts with DownloadMapEvent and
 * ends with DownloadMapDoneEvent on MAIN, or DownloadMapFailedEvent on DATA; the progress callback
 * records each reported byte total in mProgress. Several tests run a bare ServerSocket on loopback
 * to hold or shape the HTTP answer by hand, so they can abort at a chosen point.
 */
package fr.talrira.core.json.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Version;
import fr.talrira.stubs.ContentServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J7: offline map archives (MBTiles): download, resume, abort, scan, tiles, clear and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

    /**
     * The date in the name is what a scan reads as the archive version:
     * scansThenClearsOneSourceAndDeletesAll expects 20170803 from it.
     */
    private static final String NAME = "demo_2017-08-03.mbtiles";

    private ContentServer mServer;
    private byte[] mArchive;
    private File mMapDir;
    private final List<Long> mProgress = new ArrayList<>();
    private final Stubs.Collector mMain = new Stubs.Collector();
    private final Stubs.Collector mData = new Stubs.Collector();
    /**
     * Each call adds the byte total reached so far; tests wait for values such as 5000 or 6000 to
     * know the transfer reached that point.
     */
    private final Updater.ProgressCallback mCallback = new Updater.ProgressCallback() {
        @Override
        public void onProgressUpdate(String url, long total) {
            mProgress.add(total);
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = Stubs.startServer();
        mArchive = Files.readAllBytes(new File("stubs/content/demo/map/" + NAME).toPath());
        Events.MAIN.register(mMain);
        Events.DATA.register(mData);
        // The start's first-launch cleanup removes every v<N> folder that it finds: the folders
        // are made once it has run.
        Events.MAIN.post(Version.OfflineStartedEvent.INSTANCE);
        // StartupEvent comes before the folder is made, and mkdirs returns false for a folder that
        // already exists, so the assertion also shows no v78 folder was left in place.
        mMain.next(Version.StartupEvent.class);
        Thread.sleep(300);
        mMapDir = new File(App.get().getFilesDir(), "v78/offline/map");
        assertTrue(mMapDir.mkdirs());
    }

    @After
    public void tearDown() {
        Events.MAIN.unregister(mMain);
        Events.DATA.unregister(mData);
        mServer.stop();
    }

    /**
     * Posts a one-entry download (url, expected size, version) and blocks until
     * DownloadMapDoneEvent; the finished file is found as demo_<version>.mbtiles, so version 5
     * gives demo_5.mbtiles.
     */
    private void download(String url, int version) throws Exception {
        Events.MAIN.post(new OfflineMap.DownloadMapEvent(new String[]{url}, new long[]{mArchive.length}, new int[]{version}, mCallback));
        mMain.next(OfflineMap.DownloadMapDoneEvent.class);
    }

    @Test
    public void downloadsWithProgressThenGivesVersionSizeZoomsAndFlippedTiles() throws Exception {
        download(mServer.url() + "demo/map/" + NAME + "?v=1", 5);
        // The last progress total is the full archive length.
        assertEquals(mArchive.length, (long) mProgress.get(mProgress.size() - 1));
        assertArrayEquals(mArchive, Files.readAllBytes(new File(mMapDir, "demo_5.mbtiles").toPath()));
        OfflineMap map = OfflineMap.DATA;
        assertEquals(5, map.getArchiveVersion("demo"));
        assertEquals(mArchive.length, map.getSize());
        assertArrayEquals(new int[]{1, 2}, map.getZooms("demo"));
        // A source with no archive of its own gets {0, 17}, yet its tile lookups below still
        // return tiles from the demo archive.
        assertArrayEquals(new int[]{0, 17}, map.getZooms("elsewhere"));

        // XYZ row 0 at zoom 1 is TMS row 1; XYZ row 1 at zoom 2 is TMS row 2.
        byte[] z1 = map.getTileData("demo", 0, 0, 1);
        byte[] z2 = map.getTileData("elsewhere", 1, 1, 2);
        // 0x89 is the first byte of a PNG signature, so z1 is image data, and the zoom 2 tile
        // differs from it.
        assertTrue(z1 != null && z1[0] == (byte) 0x89 && z2 != null && !Arrays.equals(z1, z2));
        assertArrayEquals(z1, map.getTileData("elsewhere", 0, 0, 1));
        // XYZ row 1 at zoom 1 flips to TMS row 2 - 1 - 1 = 0, which the archive does not hold.
        assertNull(map.getTileData("demo", 0, 1, 1));
    }

    @Test
    public void resumesAPartialFileWithARangeRequest() throws Exception {
        // A 5000-byte prefix as the .tmp file makes the download resume there, so the first
        // progress total is 5000, not a count from zero.
        Files.write(new File(mMapDir, "demo_6.mbtiles.tmp").toPath(), Arrays.copyOf(mArchive, 5000));
        download(mServer.url() + "demo/map/" + NAME, 6);
        assertEquals(5000L, (long) mProgress.get(0));
        assertArrayEquals(mArchive, Files.readAllBytes(new File(mMapDir, "demo_6.mbtiles").toPath()));

        // A server that ignores the Range request sends the whole file, which replaces the partial one.
        Files.write(new File(mMapDir, "demo_9.mbtiles.tmp").toPath(), new byte[5000]);
        // Port 0 takes a free port and a backlog of 1 is enough for the single request.
        try (ServerSocket whole = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + whole.getLocalPort() + "/demo/map/" + NAME;
            Events.MAIN.post(new OfflineMap.DownloadMapEvent(new String[]{url}, new long[]{mArchive.length}, new int[]{9}, mCallback));
            try (Socket connection = whole.accept()) {
                OutputStream out = connection.getOutputStream();
                // A plain 200 with the full length ignores the resume; the 5000 zero bytes in the
                // .tmp must be dropped for the file to match the archive.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + mArchive.length + "\r\n\r\n").getBytes());
                out.write(mArchive);
                out.flush();
                // Waiting inside the try keeps the socket open until the app has finished reading.
                mMain.next(OfflineMap.DownloadMapDoneEvent.class);
            }
        }
        assertArrayEquals(mArchive, Files.readAllBytes(new File(mMapDir, "demo_9.mbtiles").toPath()));
    }

    @Test
    public void stopsOnAbortBeforeTheAnswerAndMidTransferKeepingThePartialFile() throws Exception {
        // This server accepts the request but never answers it.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + stalled.getLocalPort() + "/demo/map/" + NAME;
            Events.MAIN.post(new OfflineMap.DownloadMapEvent(new String[]{url}, new long[]{mArchive.length}, new int[]{7}, mCallback));
            try (Socket connection = stalled.accept()) {
                // The abort comes while the app still waits for the headers; the failure arrives
                // on DATA, not MAIN.
                Events.MAIN.post(OfflineMap.AbortDownloadMapEvent.INSTANCE);
                mData.next(OfflineMap.DownloadMapFailedEvent.class);
            }

            // The server answers and sends part of the body, then holds the transfer.
            Events.MAIN.post(new OfflineMap.DownloadMapEvent(new String[]{url}, new long[]{mArchive.length}, new int[]{7}, mCallback));
            // The second attempt uses version 7 again, so it writes to the same
            // demo_7.mbtiles.tmp.
            try (Socket connection = stalled.accept()) {
                OutputStream out = connection.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + mArchive.length + "\r\n\r\n").getBytes());
                out.write(mArchive, 0, 5000);
                out.flush();
                // Aborting only after 5000 bytes were reported leaves a partial file of exactly
                // that size.
                Stubs.await(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return mProgress.contains(5000L);
                    }
                });
                Events.MAIN.post(OfflineMap.AbortDownloadMapEvent.INSTANCE);
                mData.next(OfflineMap.DownloadMapFailedEvent.class);
            }
        }
        assertTrue(!new File(mMapDir, "demo_7.mbtiles").exists());
        final File partial = new File(mMapDir, "demo_7.mbtiles.tmp");
        // An abort keeps the .tmp with what was received and never makes the final file.
        assertEquals(5000, partial.length());

        // A delete waits until the running download lets the folder go.
        try (ServerSocket resumed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + resumed.getLocalPort() + "/demo/map/" + NAME;
            // The third attempt resumes from 5000; the hand-written 206 gives the remaining length
            // but sends only 1000 bytes, for a total of 6000.
            Events.MAIN.post(new OfflineMap.DownloadMapEvent(new String[]{url}, new long[]{mArchive.length}, new int[]{7}, mCallback));
            try (Socket connection = resumed.accept()) {
                OutputStream out = connection.getOutputStream();
                out.write(("HTTP/1.1 206 Partial Content\r\nContent-Length: " + (mArchive.length - 5000) + "\r\n\r\n").getBytes());
                out.write(mArchive, 5000, 1000);
                out.flush();
                Stubs.await(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return mProgress.contains(6000L);
                    }
                });
                // The delete is posted while the transfer still holds the folder; one second later
                // the partial file is still 6000 bytes.
                Events.MAIN.post(OfflineMap.DeleteOfflineMapEvent.INSTANCE);
                Thread.sleep(1000);
                assertEquals(6000, partial.length());
                // The abort releases the folder, and the pending delete then removes the partial
                // file, which the wait below shows.
                Events.MAIN.post(OfflineMap.AbortDownloadMapEvent.INSTANCE);
                mData.next(OfflineMap.DownloadMapFailedEvent.class);
            }
        }
        Stubs.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !partial.exists();
            }
        });
    }

    @Test
    public void scansThenClearsOneSourceAndDeletesAll() throws Exception {
        // An archive that does not open gives no tiles.
        File broken = new File(mMapDir, "demo_2017-08-04.mbtiles");
        // The SQLite header padded with zero bytes to 8192 looks like an archive by its name and
        // header but does not open.
        Files.write(broken.toPath(), Arrays.copyOf("SQLite format 3".getBytes(), 8192));
        // The assertions right after start() rely on its scan being done when it returns.
        OfflineMap.DATA.start();
        assertNull(OfflineMap.DATA.getTileData("demo", 0, 0, 1));
        // With only that archive present, no offline map is available.
        assertFalse(OfflineMap.DATA.isAvailable());
        broken.delete();

        final File archive = new File(mMapDir, NAME);
        Files.write(archive.toPath(), mArchive);
        OfflineMap.DATA.start();
        assertEquals(20170803, OfflineMap.DATA.getArchiveVersion("demo"));

        // ClearEvent removes the demo archive off the test thread, so the test waits for the file
        // to go, then checks the version falls back to -1.
        Events.MAIN.post(new OfflineMap.ClearEvent("demo"));
        Stubs.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !archive.exists();
            }
        });
        assertEquals(-1, OfflineMap.DATA.getArchiveVersion("demo"));

        Files.write(archive.toPath(), mArchive);
        // A stray .tmp is put next to the archive to show that the delete takes partial files too.
        Files.write(new File(mMapDir, "demo_8.mbtiles.tmp").toPath(), new byte[10]);
        OfflineMap.DATA.start();
        Events.MAIN.post(OfflineMap.DeleteOfflineMapEvent.INSTANCE);
        Stubs.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends only when the folder is empty and the reported size is back to 0.
                return mMapDir.list().length == 0 && OfflineMap.DATA.getSize() == 0;
            }
        });
        assertEquals(-1, OfflineMap.DATA.getArchiveVersion("demo"));
    }
}
