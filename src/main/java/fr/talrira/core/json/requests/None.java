/*
 * Stands in as the data source when nothing can be read. Loading, fetching bytes and submitting
 * all throw IOException with the same message, so callers take their failure paths. pending()
 * still hands out a working set.
 */
package fr.talrira.core.json.requests;

import fr.talrira.core.NotNull;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The data source while there is neither a connection nor offline content: every request fails.
 */
public enum None implements JSONRequests {
    DATA;

    /**
     * The only state here. It is backed by ConcurrentHashMap, so threads can add and remove ids
     * without locking, and nothing here fills or clears it.
     */
    private final Set<Integer> mPending = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    @NotNull
    @Override
    public JSONObject load(@NotNull String fullId, @NotNull Map<String, String> query) throws Exception {
        throw new IOException("No data source.");
    }

    @NotNull
    @Override
    public byte[] loadBytes(@NotNull String url) throws Exception {
        throw new IOException("No data source.");
    }

    @Override
    public void submit(@NotNull String fullId, @NotNull Map<String, String> fields, byte[] picture) throws Exception {
        throw new IOException("No data source.");
    }

    @NotNull
    @Override
    public Set<Integer> pending() {
        return mPending;
    }
}
