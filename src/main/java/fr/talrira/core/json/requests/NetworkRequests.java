/*
 * Talks HTTP through one OkHttp client without a cache, held by the single enum constant. postJSON
 * sends asynchronously and reports through an event creator on an event bus, while send and
 * execute block and throw on errors. Every call goes through request, which rewrites the URL with
 * resolve and adds a User-Agent naming the app's source and version. The server_url preference
 * therefore redirects sign-in calls on both paths.
 */
package fr.talrira.core.json.requests;

import android.preference.PreferenceManager;

import fr.talrira.apps.BuildConfig;
import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.R;
import fr.talrira.core.Requests;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * HTTP requests to the content server, without a cache. The sign-in service's URIs go to the
 * content server's base too once the server_url preference is set.
 */
public enum NetworkRequests {
    NOT_CACHED;

    private static final String AUTH_SERVER = "https://auth.tourguide.example/";

    /**
     * cache(null) turns off OkHttp's response cache, so every call goes to the network.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder().cache(null).build();

    /**
     * Thrown by a parser that finds no usable data in an answer: the request fails.
     */
    public static class NoDataException extends RuntimeException {

        public NoDataException(String message) {
            super(message);
        }
    }

    /**
     * The content server's base URL, ending with '/': the default preference server_url, else the
     * server_url string resource.
     */
    @NotNull
    public static String getServerUrl() {
        App app = App.get();
        String url = PreferenceManager.getDefaultSharedPreferences(app).getString("server_url", app.getString(R.string.server_url));
        // A trailing slash is added when missing, so paths can be appended directly: a value
        // ending in "api" becomes "api/".
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The URI itself, or the same path on the content server for a sign-in service URI while the
     * server_url preference is set.
     */
    @NotNull
    public static String resolve(@NotNull String uri) {
        // contains checks only for the key, so any stored server_url turns the rewrite on, even
        // one equal to the default.
        boolean set = PreferenceManager.getDefaultSharedPreferences(App.get()).contains("server_url");
        // The sign-in prefix is cut off and the rest is kept, so a sign-in URI ending in "token"
        // becomes the server base plus "token".
        return set && uri.startsWith(AUTH_SERVER) ? getServerUrl() + uri.substring(AUTH_SERVER.length()) : uri;
    }

    public void postJSON(@NotNull String url, byte[] data, String boundary, String contentType, Events eventBus, @NotNull Requests.EventCreator<Void> evtCreator, int requestId, boolean anyBody) {
        postJSON(url, data, boundary, contentType, eventBus, null, evtCreator, requestId, anyBody);
    }

    /**
     * Sends data to url (multipart with the boundary, else of the content type, form fields when
     * null; a GET without data) and posts the creator's event on eventBus, Events.DATA when null.
     * A successful answer succeeds with what the parser makes of its JSON, or with null when
     * anyBody is set (the answer is not read) or there is no parser. An HTTP error, an answer that
     * is no JSON object or a NoDataException fails.
     */
    public <T> void postJSON(@NotNull String url, byte[] data, String boundary, String contentType, Events eventBus, final JSONParser<T> parser, @NotNull final Requests.EventCreator<T> evtCreator, final int requestId, final boolean anyBody) {
        final Events bus = eventBus == null ? Events.DATA : eventBus;
        // The boundary wins over contentType, and form encoding is used when both are null.
        String type = boundary != null ? "multipart/form-data; boundary=" + boundary : contentType != null ? contentType : "application/x-www-form-urlencoded";
        // Null data gives a null body, which request turns into a GET. The call is queued, and its
        // callbacks run on OkHttp's threads.
        mClient.newCall(request(url, data == null ? null : RequestBody.create(MediaType.parse(type), data))).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection and I/O errors never reach onResponse; they fail here.
                bus.post(evtCreator.failure(requestId));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Events.Event event;
                try {
                    if (!response.isSuccessful()) {
                        event = evtCreator.failure(requestId);
                    } else if (anyBody) {
                        event = evtCreator.success(requestId, null);
                    } else {
                        // The whole body is read as text; anything that is not a JSON object
                        // throws and is caught below as a failure.
                        JSONObject json = new JSONObject(response.body().string());
                        // The parser only sees successful answers, so responseCode is always a 2xx
                        // code.
                        event = evtCreator.success(requestId, parser == null ? null : parser.parse(json, response.code()));
                    }
                } catch (Exception e) {
                    event = evtCreator.failure(requestId);
                } finally {
                    // The response is closed on every path, including after an exception, before
                    // the event is posted.
                    response.close();
                }
                bus.post(event);
            }
        });
    }

    /**
     * Sends the body (a GET when null) and returns the answer's bytes; an HTTP error throws.
     */
    @NotNull
    public byte[] send(@NotNull String url, RequestBody body) throws IOException {
        try (Response response = execute(url, body)) {
            // try-with-resources closes the response once its bytes are read, so the caller gets
            // only the array.
            return response.body().bytes();
        }
    }

    /**
     * The answer to the body (a GET when null), to be closed by the caller; an HTTP error throws.
     */
    @NotNull
    Response execute(@NotNull String url, RequestBody body) throws IOException {
        final Response response = mClient.newCall(request(url, body)).execute();
        if (!response.isSuccessful()) {
            // The response is closed before throwing because the caller never receives it to
            // close.
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        return response;
    }

    private static Request request(@NotNull String url, RequestBody body) {
        Request.Builder request = new Request.Builder().url(resolve(url))
                .header("User-Agent", "talrira/" + App.get().getSource() + "/android/" + BuildConfig.VERSION_NAME);
        if (body != null) {
            request.post(body);
        }
        return request.build();
    }
}
