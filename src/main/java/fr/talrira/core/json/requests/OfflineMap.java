/*
 * Keeps offline map tiles as MBTiles SQLite archives in
 * filesDir/v<Version.CURRENT.number>/offline/map, one archive per source, and serves tile blobs
 * from them. A rescan opens the newest archive for the app's default source and for each zone,
 * records its version, size and zoom range, and deletes the other finished archives. Downloads run
 * one URL after another into .tmp files, resume with a Range header, and are renamed when
 * complete; after a whole batch, a rescan runs and DownloadMapDoneEvent is posted. Four per-source
 * maps are guarded by mLock, and the file-changing operations take turns through the mIsBusy flag,
 * each waiting in a sleep loop until it can set it.
 */
package fr.talrira.core.json.requests;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.core.types.SideMenu;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * The single constant DATA is the only instance; its constructor registers it with Events.MAIN, so
 * the onEvent methods below receive posted events.
 */
public enum OfflineMap {

    DATA;

    public static class ClearEvent implements Events.Event {
        public final String source;

        public ClearEvent(@NotNull String source) {
            this.source = source;
        }
    }

    public enum DeleteOfflineMapEvent implements Events.Event {
        INSTANCE
    }

    /**
     * urls, sizes and versions are parallel arrays read by the same index. Each URL's file name
     * must match mNamePattern, because the source is taken from its first group.
     */
    public static class DownloadMapEvent implements Events.Event {
        public final Updater.ProgressCallback progressCallback;
        public final String[] urls;
        public final long[] sizes;
        public final int[] versions;

        public DownloadMapEvent(@NotNull String[] urls, long[] sizes, int[] versions, Updater.ProgressCallback progressCallback) {
            this.progressCallback = progressCallback;
            this.urls = urls;
            this.sizes = sizes;
            this.versions = versions;
        }
    }

    public enum DownloadMapDoneEvent implements Events.Event {
        INSTANCE
    }

    public enum AbortDownloadMapEvent implements Events.Event {
        INSTANCE
    }

    public enum DownloadMapFailedEvent implements Events.Event {
        INSTANCE
    }

    /**
     * Group 1 is the source and takes letters, digits, dashes and underscores up to the last
     * underscore before eight digits; dashes may follow the fourth and sixth digit. Group 3 is
     * mbtiles, with or without .tmp.
     */
    private Pattern mNamePattern = Pattern.compile("^([a-zA-Z0-9-_]+)_([0-9]{4}-?[0-9]{2}-?[0-9]{2})\\.(mbtiles(?:\\.tmp)?)$");
    /**
     * Not reentrant: clear, the ClearEvent handler, update(zones) and downloadFile each set it
     * from false to true before touching files and reset it afterwards; start does not take it.
     */
    private AtomicBoolean mIsBusy = new AtomicBoolean(false);
    /**
     * Guards the four maps below; it is reentrant, which lets update run inside the ClearEvent
     * handler.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * Keyed by source name. A source whose scan found no usable archive is stored with a null
     * database, version -1, 0 bytes and null zooms.
     */
    private Map<String, SQLiteDatabase> mDatabases = new HashMap<>(8);
    private Map<String, Integer> mVersions = new HashMap<>(8);
    private Map<String, Long> mBytes = new HashMap<>(8);
    public Map<String, int[]> mZooms = new HashMap<>(8);
    /**
     * The call downloadFile is executing; volatile so the abort listener can read it while another
     * thread runs the download.
     */
    private volatile Call mCall;

    OfflineMap() {
        Events.MAIN.register(this);
    }

    /**
     * Entries holding null do not count, so a scanned source without an archive does not make this
     * true.
     */
    public boolean isAvailable() {
        mLock.lock();
        try {
            for (SQLiteDatabase database : mDatabases.values()) {
                if (database != null) {
                    return true;
                }
            }
            return false;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * -1 both for a source never scanned and for one with no archive; otherwise the version digits
     * with dashes removed.
     */
    public int getArchiveVersion(@NotNull String source) {
        Integer version = mVersions.get(source);
        return (version == null) ? -1 : version;
    }

    /**
     * Sums file lengths from the last scan; a source whose archive failed to open adds 0.
     */
    public long getSize() {
        long total = 0;

        for (long value : mBytes.values()) {
            total += value;
        }
        return total;
    }

    /**
     * Polls every 500 ms until it gets the busy flag, ignoring interrupts. It closes and forgets
     * every database under the lock and only then deletes files, so no open database points at a
     * deleted file. Partial .tmp downloads are deleted too.
     */
    void clear() {
        while (!mIsBusy.compareAndSet(false, true)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) { }
        }

        Context context = App.get();
        File filesDir = context.getFilesDir();
        String versionPath = "v" + Version.CURRENT.number + "/";
        File versionDir = new File(filesDir, versionPath);
        File offlineDir = new File(versionDir, "offline");
        File dataDir = new File(offlineDir, "map");

        mLock.lock();
        try {
            mVersions.clear();
            mBytes.clear();
            mZooms.clear();

            Iterator<Map.Entry<String, SQLiteDatabase>> iterator = mDatabases.entrySet().iterator();
            while (iterator.hasNext()) {
                SQLiteDatabase db = iterator.next().getValue();

                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception e) { }
                }
                iterator.remove();
            }
        } finally {
            mLock.unlock();
        }

        if (dataDir.exists()) {
            removeFiles(dataDir);
        }

        mIsBusy.set(false);
    }

    /**
     * Deletes only the direct entries of the folder. The results of delete are not checked, and
     * File.delete does not remove a directory that still has content.
     */
    private void removeFiles(@NotNull File directory) {
        final File[] files = directory.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Removes only the first finished archive for the event's source; partial .tmp files do not
     * match. The archive is deleted before the folder is rescanned, so the rescan drops it.
     */
    public void onEventMainThread(@NotNull ClearEvent event) {
        // Polls every 100 ms here rather than 500.
        while (!mIsBusy.compareAndSet(false, true)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) { }
        }

        try {
            mLock.lock();
            try {
                final Context context = App.get();
                final File filesDir = context.getFilesDir();
                final String versionPath = "v" + Version.CURRENT.number + "/";
                final File versionDir = new File(filesDir, versionPath);
                final File offlineDir = new File(versionDir, "offline");
                final File dataDir = new File(offlineDir, "map");

                if (dataDir.exists()) {
                    File[] dataFiles = dataDir.listFiles();

                    if (dataFiles != null) {
                        final Pattern mainPattern = Pattern.compile("^" + event.source + "_([0-9-]+)\\.mbtiles$");

                        for (File file : dataFiles) {
                            final String filename = file.getName();
                            final Matcher mainMatcher = mainPattern.matcher(filename);

                            if (mainMatcher.find()) {
                                file.delete();
                                break;
                            }
                        }

                        // This runs while mLock and the busy flag are held. update() takes the same
                        // lock again, which works because the lock is reentrant, and leaves the flag
                        // to this handler.
                        update();
                    }
                }
            } finally {
                mLock.unlock();
            }
        } finally {
            mIsBusy.set(false);
        }
    }

    /**
     * A lighter scan that opens only the default source's archive. It takes no busy flag, does not
     * empty the maps first and deletes nothing.
     */
    public void start() {
        App app = App.get();
        File filesDir = app.getFilesDir();
        String versionPath = "v" + Version.CURRENT.number + "/";
        File versionDir = new File(filesDir, versionPath);
        File offlineDir = new File(versionDir, "offline");
        File mapDir = new File(offlineDir, "map");

        if (mapDir.exists()) {
            File[] mapFiles = mapDir.listFiles();

            if (mapFiles != null && mapFiles.length > 0) {
                update(mapFiles, app.getSource());
            }
        }
    }

    /**
     * Rescans using the zone list from App.Sources.ZONES.
     */
    public void update() {
        update(App.Sources.ZONES.get());
    }

    public void update(@NotNull SideMenu.Zone[] zones) {
        // The ClearEvent handler calls this while it holds the lock and the busy flag.
        final boolean nested = mLock.isHeldByCurrentThread();
        // When nested, the caller already owns the flag, so waiting here would spin forever.
        while (!nested && !mIsBusy.compareAndSet(false, true)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) { }
        }

        try {
            mLock.lock();
            try {
                // Between this reset and the per-source puts below, tile reads find no databases
                // and return null.
                for (SQLiteDatabase db : mDatabases.values()) {
                    if (db != null) {
                        db.close();
                    }
                }
                mDatabases.clear();
                mVersions.clear();
                mBytes.clear();
                mZooms.clear();
            } finally {
                mLock.unlock();
            }

            Context context = App.get();
            File filesDir = context.getFilesDir();
            String versionPath = "v" + Version.CURRENT.number + "/";
            File versionDir = new File(filesDir, versionPath);
            File offlineDir = new File(versionDir, "offline");
            File mapDir = new File(offlineDir, "map");

            if (mapDir.exists()) {
                File[] mapFiles = mapDir.listFiles();

                if (mapFiles != null && mapFiles.length > 0) {
                    Set<File> tilesFiles = new HashSet<>();

                    // A file comes back only if it opened and its zoom queries worked. An archive
                    // that failed is left out of tilesFiles and is therefore deleted below.
                    File mainFile = update(mapFiles, App.get().getSource());
                    if (mainFile != null) {
                        tilesFiles.add(mainFile);
                    }

                    for (SideMenu.Zone zone : zones) {
                        File zoneFile = update(mapFiles, zone.label);
                        if (zoneFile != null) {
                            tilesFiles.add(zoneFile);
                        }
                    }

                    // Unused archives are removed; partial downloads are kept for resuming
                    for (File file : mapFiles) {
                        // Example: with default source a and files a_1.mbtiles, a_2.mbtiles and
                        // a_3.mbtiles.tmp, a_2 is kept, a_1 is deleted and the .tmp stays.
                        if (file != null && !tilesFiles.contains(file) && !file.getName().endsWith(".tmp")) {
                            final boolean deleted = file.delete();

                            if (!deleted) {
                                // The file is handed on as an event when it cannot be removed
                                // here.
                                Events.MAIN.post(new Version.DeleteFileRequestEvent(file));
                            }
                        }
                    }
                }
            }
        } finally {
            if (!nested) {
                mIsBusy.set(false);
            }
        }
    }

    /**
     * Picks the highest-versioned file named source_<digits and dashes>.mbtiles and reads its zoom
     * range. Its results are recorded even when nothing is found, replacing any earlier entry for
     * that source.
     */
    private File update(@NotNull File[] mapFiles, @NotNull String source) {
        SQLiteDatabase database = null;
        int[] zooms = null;
        File tilesFile = null;
        long bytes = 0;
        int tilesVersion = -1;

        final Pattern mainPattern = Pattern.compile("^" + source + "_([0-9-]+)\\.mbtiles$");

        for (File file : mapFiles) {
            if (file != null) {
                final String filename = file.getName();
                final Matcher matcher = mainPattern.matcher(filename);

                if (matcher.find()) {
                    // Versions compare as plain numbers: 1234-56-78 becomes 12345678. The digits
                    // must fit an int, or Integer.valueOf throws.
                    int version = Integer.valueOf(matcher.group(1).replaceAll("-", ""));

                    if (version > tilesVersion) {
                        tilesVersion = version;
                        tilesFile = file;
                    }
                }
            }
        }

        if (tilesFile != null) {
            try {
                // Any failure leaves database null, zooms null and bytes 0. That includes an empty
                // tiles table, where MIN returns NULL and Integer.valueOf cannot parse it.
                database = SQLiteDatabase.openDatabase(tilesFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

                SQLiteStatement statement = database.compileStatement("SELECT MIN(zoom_level) FROM tiles");
                int minZoom = Integer.valueOf(statement.simpleQueryForString());
                statement.close();

                statement = database.compileStatement("SELECT MAX(zoom_level) FROM tiles");
                int maxZoom = Integer.valueOf(statement.simpleQueryForString());
                statement.close();
                zooms = new int[] { minZoom, maxZoom };

                // Set last, so bytes is nonzero only when both zoom queries succeeded and the file
                // is not empty.
                bytes = tilesFile.length();
            } catch (Exception e) {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception ex) { }
                    database = null;
                }
            }
        }

        mLock.lock();
        try {
            mDatabases.put(source, database);
            mVersions.put(source, tilesVersion);
            mBytes.put(source, bytes);
            mZooms.put(source, zooms);
        } finally {
            mLock.unlock();
        }

        return (bytes > 0) ? tilesFile : null;
    }

    /**
     * Tries the requested source first. If it has no database or no such tile, it tries the
     * default source's archive, except when the request was already for that source.
     */
    public byte[] getTileData(@NotNull String source, int x, int y, int zoom) {
        // Under the lock, so a rescan or clear neither changes the maps nor closes a database
        // while it is read.
        mLock.lock();
        try {
            SQLiteDatabase database = mDatabases.get(source);

            if (database != null) {
                final byte[] data = getTileData(database, x, y, zoom);

                if (data != null) {
                    return data;
                }
            }

            final String defaultSource = App.get().getSource();

            if (defaultSource.equals(source)) {
                return null;
            }

            database = mDatabases.get(defaultSource);
            return (database == null) ? null : getTileData(database, x, y, zoom);
        } finally {
            mLock.unlock();
        }
    }

    private byte[] getTileData(@NotNull SQLiteDatabase database, int x, int y, int zoom) {
        // MBTiles stores rows in TMS order, flipped from XYZ
        y = (int)(Math.pow(2, zoom) - y) - 1;

        // Values are bound as strings; LIMIT 1 returns the first matching row if several exist.
        final Cursor cursor = database.rawQuery("SELECT tile_data FROM tiles WHERE tile_column = ? AND tile_row = ? AND zoom_level = ? LIMIT 1", new String[] { String.valueOf(x), String.valueOf(y), String.valueOf(zoom) });

        if (cursor == null) {
            return null;
        }
        try {
            // null when the archive has no tile at that position.
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    @NotNull
    public int[] getZooms(@NotNull String source) {
        // Falls back to zooms 0 to 17 when the source is unknown or its archive failed. The stored
        // array itself is returned, not a copy.
        final int[] zooms = mZooms.get(source);
        return (zooms == null) ? new int[] { 0, 17 } : zooms;
    }

    /**
     * The local name is built from the URL's source and the version argument, not from the URL's
     * own date digits. Example: .../zone-a_12345678.mbtiles?k=v with version 5 becomes
     * zone-a_5.mbtiles, written first as zone-a_5.mbtiles.tmp. It returns true only after the
     * whole body is written and the rename succeeds.
     */
    private boolean downloadFile(@NotNull OkHttpClient client,  @NotNull String url, long size, int version, Updater.ProgressCallback cb) {
        int index    = url.indexOf('?');
        // Searching backwards from the '?' keeps slashes inside the query string from being taken
        // as the name's start.
        int startPos = url.lastIndexOf('/', (index == -1) ? url.length() : index);

        if (startPos == -1) {
            return false;
        }

        int endPos = (index == -1) ? url.length() : index;
        final String fname = url.substring(startPos + 1, endPos);
        final Matcher matcher = mNamePattern.matcher(fname);
        final boolean matches = matcher.find();
        assert matches;
        final String source = matcher.group(1);
        final String name = source + '_' + version + ".mbtiles";

        final Request.Builder httpRequest = new Request.Builder().url(url).get();
        final Context context = App.get();
        final File filesDir = context.getFilesDir();
        final String versionPath = "v" + Version.CURRENT.number + "/";
        final File versionDir = new File(filesDir, versionPath);
        final File offlineDir = new File(versionDir, "offline");
        final File dataDir = new File(offlineDir, "map");

        if (!dataDir.exists() && !dataDir.mkdirs()) {
            return false;
        }

        // Taken here, so no return above keeps it; the finally below releases it.
        while (!mIsBusy.compareAndSet(false, true)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) { }
        }

        final String tmpName = name + ".tmp";
        final File file =  new File(dataDir, tmpName);
        final long length = file.length();
        // A partial file of 4096 bytes or less is restarted; Okio.sink below truncates it.
        final boolean canResume = (file.exists() && length > 4096);

        // total starts at the bytes already on disk when the server resumes, so progress reports
        // cover the whole file.
        long total = (canResume) ? length : 0;

        if (canResume) {
            httpRequest.addHeader("Range", "bytes=" + length + "-");
        }

        BufferedSink sink;
        BufferedSource data;

        try {
            // mCall is stored before execute, so an abort can cancel a request that is still
            // connecting.
            Response response = (mCall = client.newCall(httpRequest.build())).execute();

            if (!response.isSuccessful()) {
                // The .tmp is left as it was, so a later attempt can still resume it.
                response.close();
                return false ;
            }
            // A server that ignores the Range request sends the whole file, which then replaces
            // the partial one.
            final boolean append = canResume && response.code() == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                total = 0;
            }
            sink = Okio.buffer(append ? Okio.appendingSink(file) : Okio.sink(file));

            data = response.body().source();

            try {
                // 1 MiB chunks. Flushing after each one keeps the file length on disk equal to the
                // reported progress, which a later resume uses as its Range start.
                byte[] buffer = new byte[1048576];
                int read;

                while (!data.exhausted()) {
                    read = data.read(buffer);

                    sink.write(buffer, 0, read);
                    total += read;

                    sink.flush();

                    if (cb != null) {
                        cb.onProgressUpdate(url, total);
                    }
                }

                // If the rename fails, the completed data stays under the .tmp name.
                return file.renameTo(new File(dataDir, name));
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    sink.close();
                } catch (Exception e) { }
                try {
                    data.close();
                } catch (Exception e) { }
            }
        } catch (Exception e) {
            // Also reached when an abort cancels the call.
            Log.e("Talrira", "Failed to download file", e);
            return false;
        } finally {
            // Runs on every return after the flag was taken, including failures.
            mIsBusy.set(false);
        }
    }

    public void onEventAsync(@NotNull DeleteOfflineMapEvent event) {
        clear();
    }

    /**
     * Builds a client, registers an abort listener and reports the progress of existing partial
     * files. It then downloads each URL in order and stops at the first failure, posting
     * DownloadMapFailedEvent; on success it rescans and posts DownloadMapDoneEvent.
     */
    public void onEventAsync(@NotNull DownloadMapEvent event) {
        final App app = App.get();
        final String userAgent = "talrira/" + app.getSource() + "/android/" + app.getVersionName();
        final File filesDir = app.getFilesDir();
        final String versionPath = "v" + Version.CURRENT.number + "/";
        final File versionDir = new File(filesDir, versionPath);
        final File offlineDir = new File(versionDir, "offline");
        final File mapDir = new File(offlineDir, "map");

        if (!mapDir.exists() && !mapDir.mkdirs()) {
            Events.DATA.post(DownloadMapFailedEvent.INSTANCE);
            return;
        }

        // A timeout of 0 means OkHttp never times out connects or reads; as a network interceptor,
        // the header is added to each request sent, redirects included.
        final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(0, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
                                                              .addNetworkInterceptor(new Interceptor() {
                                                                      @Override
                                                                      public Response intercept(Chain chain) throws IOException {
                                                                          Request request = chain.request().newBuilder().addHeader("User-Agent", userAgent).build();
                                                                          return chain.proceed(request);
                                                                      }
                                                              }).build();
        // An abort cancels the running call, also while its body is read. Its execute or read then
        // throws, downloadFile returns false, and the batch ends through the failure path.
        Object abortListener = new Object() {
            public void onEvent(@NotNull AbortDownloadMapEvent event) {
                client.dispatcher().cancelAll();
                final Call call = mCall;
                if (call != null) {
                    call.cancel();
                }
            }
        };
        Events.MAIN.register(abortListener);

        for (int i = 0; i < event.urls.length; ++i) {
            final String url = event.urls[i];
            final int version = event.versions[i];

            // null URLs are caught here, before any download starts.
            if (url == null) {
                Events.DATA.post(DownloadMapFailedEvent.INSTANCE);
                Events.MAIN.unregister(abortListener);
                client.dispatcher().cancelAll();
                return;
            }

            if (event.progressCallback != null) {
                int index = url.indexOf('?');
                int startPos = url.lastIndexOf('/', (index == -1) ? url.length() : index);

                final int endPos = (index == -1) ? url.length() : index;
                final String fname = url.substring(startPos + 1, endPos);
                final Matcher matcher = mNamePattern.matcher(fname);
                final boolean matches = matcher.find();
                assert matches;
                final String source = matcher.group(1);
                final String name = source + '_' + version + ".mbtiles";
                final String tmpName = name + ".tmp";
                final File file = new File(mapDir, tmpName);

                // Reports what is already on disk, so progress starts where the resume will
                // continue.
                if (file.exists()) {
                    event.progressCallback.onProgressUpdate(url, file.length());
                }
            }
        }

        for (int i = 0; i < event.urls.length; ++i) {
            final String url = event.urls[i];
            final long size = event.sizes[i];
            final int version = event.versions[i];

            // downloadFile takes and releases the busy flag per file, so a clear or rescan may run
            // between two files of a batch.
            if (!downloadFile(client, url, size, version, event.progressCallback)) {
                final File[] mapFiles = mapDir.listFiles();

                if (mapFiles != null) {
                    int index = url.indexOf('?');
                    int startPos = url.lastIndexOf('/', (index == -1) ? url.length() : index);

                    final int endPos = (index == -1) ? url.length() : index;
                    final String fname = url.substring(startPos + 1, endPos);
                    final Matcher matcher = mNamePattern.matcher(fname);
                    final boolean matches = matcher.find();
                    assert matches;
                    final String source = matcher.group(1);
                    final String name = source + '_' + version + ".mbtiles.tmp";

                    for (File file : mapFiles) {
                        // A .tmp longer than the expected size is dropped so the next attempt
                        // starts fresh; a size of 0 or less skips this check. Example: size 1000
                        // with a 1200-byte .tmp deletes it.
                        final boolean sizeChanged = file.getName().equals(name) && size > 0 && file.length() > size;

                        if (file != null && ((!file.getName().equals(name) && file.getName().endsWith("\\.mbtiles")) || sizeChanged)) {
                            file.delete();
                        }
                    }
                }

                // Failure is posted on Events.DATA, and the listener and pending calls are cleaned
                // up before returning.
                Events.DATA.post(DownloadMapFailedEvent.INSTANCE);
                Events.MAIN.unregister(abortListener);
                client.dispatcher().cancelAll();
                return;
            }
        }

        Events.MAIN.unregister(abortListener);
        client.dispatcher().cancelAll();

        // Final progress is reported as the length of each renamed archive.
        for (int i = 0; i < event.urls.length; ++i) {
            if (event.progressCallback != null) {
                final String url = event.urls[i];
                final int version = event.versions[i];
                int index = url.indexOf('?');
                int startPos = url.lastIndexOf('/', (index == -1) ? url.length() : index);

                final int endPos = (index == -1) ? url.length() : index;
                final String fname = url.substring(startPos + 1, endPos);
                final Matcher matcher = mNamePattern.matcher(fname);
                final boolean matches = matcher.find();
                assert matches;
                final String source = matcher.group(1);
                final String name = source + '_' + version + ".mbtiles";
                final File file = new File(mapDir, name);

                event.progressCallback.onProgressUpdate(url, file.length());
            }
        }

        // The rescan opens the new archives and deletes older finished ones. A downloaded archive
        // whose source is neither the default source nor a zone label is deleted here as well.
        update();

        Events.MAIN.post(DownloadMapDoneEvent.INSTANCE);
    }
}
