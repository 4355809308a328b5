/*
 * Serves content from copies on disk as a data source. start() scans the offline folder on
 * EXECUTOR and publishes the set of source names. isAvailable, getData and load answer only for
 * sources in that set, so every request fails until a scan has run. load reads source/path.json
 * and passes it through page(), which filters and pages a listing the way the server does, while
 * loadBytes maps a server URL onto a file; Updater calls scan() again after replacing a folder.
 */
package fr.talrira.core.json.requests;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.core.types.Listing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offline copies of the content server's sources as a data source: the same JSON and files,
 * under filesDir/v78/offline/<source>/ (filled by Updater). A listing's "content" is narrowed by the
 * query and filters values and cut to the page at start here, as the server does.
 */
public enum Offline implements JSONRequests {
    DATA;

    private final Set<Integer> mPending = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    /**
     * Built in a local set by scan() and swapped in whole, and volatile, so readers on other
     * threads see either the old or the new complete set; empty until the first scan.
     */
    private volatile Set<String> mSources = Collections.emptySet();

    /**
     * Versioned by Version.CURRENT.number, so copies made for another data version sit in another
     * folder and are never read; Updater unpacks into this same folder.
     */
    @NotNull
    static File getFolder() {
        return new File(new File(App.get().getFilesDir(), "v" + Version.CURRENT.number), "offline");
    }

    /**
     * Scans the offline folder in the background, then posts Version.OfflineStartedEvent on
     * Events.MAIN.
     */
    public void start() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The event is posted only after mSources is set, so its listeners already see the
                // scanned sources.
                scan();
                Events.MAIN.post(Version.OfflineStartedEvent.INSTANCE);
            }
        });
    }

    /**
     * Takes each folder that holds files, but the offline maps', as a source.
     */
    void scan() {
        Set<String> sources = new HashSet<>();
        // listFiles is null when the offline folder does not exist yet, which leaves the set
        // empty.
        File[] folders = getFolder().listFiles();
        if (folders != null) {
            for (File folder : folders) {
                String[] files = folder.list();
                // folder.list() is null for plain files, so only non-empty folders count; the map
                // folder holds offline maps and is never taken as a source.
                if (!folder.getName().equals("map") && files != null && files.length > 0) {
                    sources.add(folder.getName());
                }
            }
        }
        mSources = sources;
    }

    /**
     * True when the app's own source is offline.
     */
    public boolean isAvailable() {
        return isAvailable(App.get().getSource());
    }

    public boolean isAvailable(@NotNull String source) {
        return mSources.contains(source);
    }

    /**
     * The offline copy of a content server URL: the file of the first path segment that names an
     * offline source and the segments after it, or null.
     */
    public byte[] getData(@NotNull String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        // A URL that does not parse gives no segments and so null.
        List<String> segments = parsed == null ? Collections.<String>emptyList() : parsed.pathSegments();
        for (int i = 0; i < segments.size(); i++) {
            if (mSources.contains(segments.get(i))) {
                File file = getFolder();
                // Segments before the source, such as the server's base path, are dropped: for
                // .../base/demo/img/a.jpg with demo offline, the file read is
                // offline/demo/img/a.jpg.
                for (String segment : segments.subList(i, segments.size())) {
                    file = new File(file, segment);
                }
                try {
                    return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                } catch (IOException e) {
                    // A read failure is treated like a missing file.
                    return null;
                }
            }
        }
        return null;
    }

    @NotNull
    @Override
    public JSONObject load(@NotNull String fullId, @NotNull Map<String, String> query) throws Exception {
        // fullId must hold a colon, since with none indexOf gives -1 and substring throws. For
        // demo:/places/list, File absorbs the leading slash and the file is
        // offline/demo/places/list.json.
        final int colon = fullId.indexOf(':');
        final String source = fullId.substring(0, colon);
        final File file = new File(new File(getFolder(), source), fullId.substring(colon + 1) + ".json");
        // Checking the scanned set as well means a folder that appeared after the last scan is not
        // served.
        if (!isAvailable(source) || !file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return page(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)), query);
    }

    /**
     * The item's JSON with a listing's "content" narrowed by the query and filters values and cut
     * to the page at start, and its "count" the number of items kept, as the content server answers.
     */
    @NotNull
    public static JSONObject page(@NotNull JSONObject json, @NotNull Map<String, String> query) throws JSONException {
        final JSONArray items = json.optJSONArray("content");
        if (items != null) {
            final String text = query.get("query");
            // filters is JSON object text, and missing means no filter; malformed text throws
            // JSONException, and a start that is not a number throws NumberFormatException.
            final JSONObject filters = new JSONObject(query.containsKey("filters") ? query.get("filters") : "{}");
            final int start = query.containsKey("start") ? Integer.parseInt(query.get("start")) : 0;
            final JSONArray page = new JSONArray();
            int count = 0;
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                // name is matched as a case-insensitive substring: query "ca" keeps both "Cabane"
                // and "Arcade".
                if ((text == null || item.optString("name").toLowerCase().contains(text.toLowerCase())) && matches(item, filters)) {
                    // count numbers only the matches, so start counts filtered items. With start
                    // 20, matches 20 up to 20 + PAGE_COUNT - 1 go on the page, while count keeps
                    // running to the total, e.g. 37 matches give count 37.
                    if (count >= start && count < start + Listing.Detailed.Page.PAGE_COUNT) {
                        page.put(item);
                    }
                    count++;
                }
            }
            // Changes and returns the very object passed in; JSON without a content array comes
            // back untouched.
            json.put("content", page).put("count", count);
        }
        return json;
    }

    /**
     * True when, for each filter, one of the item's values is the filter's value or one of them
     * (an empty list lets everything through), or lies in its {"low", "high"} range.
     */
    private static boolean matches(@NotNull JSONObject item, @NotNull JSONObject filters) {
        for (Iterator<String> keys = filters.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final Object wanted = filters.opt(key);
            // A single value is wrapped so that plain and array fields are checked alike; with no
            // filters the outer loop never runs and every item matches.
            final JSONArray values = item.optJSONArray(key) != null ? item.optJSONArray(key) : new JSONArray().put(item.opt(key));
            final JSONArray choices = wanted instanceof JSONArray ? (JSONArray) wanted : new JSONArray().put(wanted);
            // An empty choice list, or a range object without low, matches at once.
            boolean found = choices.length() == 0 || (wanted instanceof JSONObject && !((JSONObject) wanted).has("low"));
            for (int i = 0; i < choices.length() && !found; i++) {
                for (int j = 0; j < values.length() && !found; j++) {
                    // Non-numbers give NaN, and every comparison with NaN is false, so they never
                    // fall in a range; both bounds are inclusive.
                    final double value = values.optDouble(j);
                    // Plain choices compare as text, so the number 3 matches the string "3", but
                    // 3.0 does not.
                    found = wanted instanceof JSONObject ? value >= ((JSONObject) wanted).optDouble("low") && value <= ((JSONObject) wanted).optDouble("high")
                            : String.valueOf(choices.opt(i)).equals(String.valueOf(values.opt(j)));
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    @Override
    public byte[] loadBytes(@NotNull String url) throws Exception {
        // Any URL getData cannot map to an existing file, including one naming no offline source,
        // becomes FileNotFoundException.
        final byte[] data = getData(url);
        if (data == null) {
            throw new FileNotFoundException(url);
        }
        return data;
    }

    /**
     * Nothing is sent while offline: every submission fails.
     */
    @Override
    public void submit(@NotNull String fullId, @NotNull Map<String, String> fields, byte[] picture) throws Exception {
        throw new IOException("Offline: nothing can be sent.");
    }

    @NotNull
    @Override
    public Set<Integer> pending() {
        return mPending;
    }
}
