/*
 * Reads from and posts to the content server. JSONServer turns a full id source:/path and any
 * query values into a server URL carrying the data version, app version name and language. load
 * fetches that URL through NetworkRequests.NOT_CACHED and parses it as JSON. submit posts a form
 * to the same URL built without query values, and isAvailable probes the source's home the same
 * way.
 */
package fr.talrira.core.json.requests;

import fr.talrira.apps.BuildConfig;
import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * The content server as a data source: items are its JSON, bitmaps its files, and comments and
 * pictures are posted to the item's URL.
 */
public enum Online implements JSONRequests {
    DATA;

    public final JSONServer mJSONServer = new JSONServer();
    /**
     * Concurrent set handed out by pending(); nothing in this class adds to it.
     */
    private final Set<Integer> mPending = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    /**
     * Where the content server keeps items and files.
     */
    public static class JSONServer {

        /**
         * "source:/path" as the URL base/source/path, with the app's version and language.
         */
        @NotNull
        public String idToUrl(@NotNull String fullId) {
            return idToUrl(fullId, Collections.<String, String>emptyMap());
        }

        /**
         * The same, with the query values added.
         */
        @NotNull
        public String idToUrl(@NotNull String fullId, @NotNull Map<String, String> query) {
            // fullId must hold a colon, or substring throws. Leading slashes of the path are
            // stripped so no empty segment is added: demo:/places/list gives
            // base/demo/places/list?version=…&app=…&lang=….
            final int colon = fullId.indexOf(':');
            HttpUrl.Builder url = HttpUrl.get(NetworkRequests.getServerUrl()).newBuilder()
                    .addPathSegment(fullId.substring(0, colon))
                    .addPathSegments(fullId.substring(colon + 1).replaceAll("^/+", ""))
                    .addQueryParameter("version", String.valueOf(Version.CURRENT.number))
                    .addQueryParameter("app", BuildConfig.VERSION_NAME)
                    .addQueryParameter("lang", Locale.getDefault().getLanguage());
            // addQueryParameter appends rather than replaces, so a query key such as version adds
            // a second value after the fixed one.
            for (Map.Entry<String, String> value : query.entrySet()) {
                url.addQueryParameter(value.getKey(), value.getValue());
            }
            return url.build().toString();
        }
    }

    /**
     * True when the content server answers with the app's home; blocks until it does or fails.
     */
    public boolean isAvailable() {
        try {
            // Any IOException or RuntimeException, whether from building the URL or from the
            // request, counts as unavailable.
            NetworkRequests.NOT_CACHED.send(mJSONServer.idToUrl(App.get().getSource() + ":/home"), null);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @NotNull
    @Override
    public JSONObject load(@NotNull String fullId, @NotNull Map<String, String> query) throws Exception {
        // The answer is decoded as UTF-8; a body that is not a JSON object throws JSONException.
        return new JSONObject(new String(loadBytes(mJSONServer.idToUrl(fullId, query)), StandardCharsets.UTF_8));
    }

    @NotNull
    @Override
    public byte[] loadBytes(@NotNull String url) throws Exception {
        return NetworkRequests.NOT_CACHED.send(url, null);
    }

    /**
     * Posts the fields as a form, or with the picture as a multipart form whose "picture" part is
     * the JPEG.
     */
    @Override
    public void submit(@NotNull String fullId, @NotNull Map<String, String> fields, byte[] picture) throws Exception {
        RequestBody body;
        // Without a picture the fields go as a URL-encoded form. With one, every field becomes a
        // multipart part and the bytes follow under picture as picture.jpg.
        if (picture == null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                form.add(field.getKey(), field.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> field : fields.entrySet()) {
                form.addFormDataPart(field.getKey(), field.getValue());
            }
            body = form.addFormDataPart("picture", "picture.jpg", RequestBody.create(MediaType.parse("image/jpeg"), picture)).build();
        }
        // Posted to the item's URL without query values; nothing from the answer is kept.
        NetworkRequests.NOT_CACHED.send(mJSONServer.idToUrl(fullId), body);
    }

    @NotNull
    @Override
    public Set<Integer> pending() {
        return mPending;
    }
}
