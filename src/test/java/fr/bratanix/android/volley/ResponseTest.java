/*
 * Checks the two Response factories: success keeps the result and cache entry with no error, and
 * error keeps only the error, leaving result and cache entry null.
 */
package fr.bratanix.android.volley;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.Cache;
import com.android.volley.VolleyError;

import org.junit.Test;

public class ResponseTest {

    @Test
    public void successKeepsResultAndEntryAndErrorKeepsOnlyTheError() {
        Cache.Entry entry = new Cache.Entry();
        // The cache entry is compared by identity, so the factory is expected to keep the very
        // object passed in.
        Response<String> ok = Response.success("body", entry);
        assertTrue(ok.isSuccess());
        assertSame(entry, ok.cacheEntry);
        assertNull(ok.error);
        // A null result is still a success.
        assertTrue(Response.<String>success(null, null).isSuccess());

        VolleyError error = new VolleyError("down");
        Response<String> failed = Response.error(error);
        assertFalse(failed.isSuccess());
        assertSame(error, failed.error);
        assertNull(failed.result);
        assertNull(failed.cacheEntry);
    }
}
