/*
 * Replaces a source's offline copy with a fresh one from the server, on the caller's thread.
 * download streams the answer through Counter, which reports bytes read, into a ZipInputStream and
 * unpacks every entry into a source.tmp folder beside the live one. Only once the whole archive is
 * unpacked is the live folder deleted and the temporary one renamed into its place.
 * Offline.DATA.scan() then publishes the new set of sources.
 */
package fr.talrira.core.json.requests;

import android.util.Log;

import fr.talrira.apps.BuildConfig;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * Downloads a source's offline archive (a zip of its content) from the content server and puts
 * it in place of the source's offline folder.
 */
public enum Updater {
    DATA;

    /**
     * Told how many bytes of the file at url are on disk so far.
     */
    public interface ProgressCallback {

        void onProgressUpdate(@NotNull String url, long total);
    }

    /**
     * The URL of the source's offline archive: base/source.zip, with the app's version.
     */
    @NotNull
    private static String getArchiveUrl(@NotNull String source) {
        // Unlike item URLs, this carries no language: base/demo.zip?version=…&app=….
        return HttpUrl.get(NetworkRequests.getServerUrl()).newBuilder().addPathSegment(source + ".zip")
                .addQueryParameter("version", String.valueOf(Version.CURRENT.number))
                .addQueryParameter("app", BuildConfig.VERSION_NAME).build().toString();
    }

    /**
     * Downloads and unpacks the archive, reporting progress, then rescans the offline folder.
     * Blocks; on failure the source's offline folder is left as it was.
     */
    public boolean download(@NotNull String source, ProgressCallback cb) {
        final String url = getArchiveUrl(source);
        final File offlineDir = Offline.getFolder();
        final File target = new File(offlineDir, source);
        final File unpacked = new File(offlineDir, source + ".tmp");
        // Clears a temporary folder left by an earlier failed run, so old files do not mix into
        // this one.
        delete(unpacked);
        try (Response response = NetworkRequests.NOT_CACHED.execute(url, null)) {
            byte[] buffer = new byte[65536];
            try (ZipInputStream zip = new ZipInputStream(new Counter(response.body().byteStream(), url, cb))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    final File file = new File(unpacked, entry.getName());
                    // An entry whose resolved path would leave the temporary folder, such as ../x,
                    // aborts the whole download. The separator is appended so that a sibling such
                    // as source.tmp2 does not pass as inside source.tmp.
                    if (!file.getCanonicalPath().startsWith(unpacked.getCanonicalPath() + File.separator)) {
                        throw new IOException("Bad entry " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Archives may list files without entries for their folders, so parents are
                    // made here.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // zip.read returns -1 at the end of the current entry, which ends this
                        // loop; getNextEntry then moves on.
                        for (int read; (read = zip.read(buffer)) > 0; ) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
            // The old copy is removed only after the whole archive unpacked without error.
            delete(target);
            if (!unpacked.renameTo(target)) {
                throw new IOException("Cannot move " + unpacked);
            }
            Offline.DATA.scan();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e("Talrira", "Failed to download " + url, e);
            delete(unpacked);
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void delete(@NotNull File entry) {
        // listFiles is null for a plain file or a missing path, so those are simply deleted; a
        // missing entry is fine and failed deletions are ignored.
        final File[] children = entry.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        entry.delete();
    }

    /**
     * Reports the bytes read from the answer.
     */
    private static final class Counter extends java.io.FilterInputStream {
        private final String mUrl;
        private final ProgressCallback mCallback;
        private long mTotal;

        Counter(@NotNull InputStream in, @NotNull String url, ProgressCallback cb) {
            super(in);
            mUrl = url;
            mCallback = cb;
        }

        @Override
        public int read() throws IOException {
            final int b = super.read();
            count(b < 0 ? -1 : 1);
            return b;
        }

        @Override
        public int read(@NotNull byte[] b, int off, int len) throws IOException {
            // Counts compressed bytes as they arrive from the answer, not unpacked sizes, so the
            // total can be compared with the archive's length.
            final int read = super.read(b, off, len);
            count(read);
            return read;
        }

        private void count(int read) {
            // End of stream (-1) and empty reads are not reported. A given callback runs on the
            // reading thread after each read, with the running total.
            if (read > 0) {
                mTotal += read;
                if (mCallback != null) {
                    mCallback.onProgressUpdate(mUrl, mTotal);
                }
            }
        }
    }
}
