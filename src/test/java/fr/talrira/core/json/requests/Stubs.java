/*
 * Helpers for the request tests: startServer runs a ContentServer on a free port and stores its
 * url as the server_url setting, await polls a condition while running the main looper, and
 * Collector queues events from a bus so a test can wait for one of a given type.
 */
package fr.talrira.core.json.requests;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.stubs.ContentServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test helpers: the stub content server as the app's server, waits that run the main looper, and
 * a collector of the events posted on a bus.
 */
final class Stubs {

    private Stubs() {
    }

    static ContentServer startServer() throws Exception {
        ContentServer server = new ContentServer().start(0);
        // commit writes the setting before returning, so the app reads the new url straight away.
        PreferenceManager.getDefaultSharedPreferences(App.get()).edit().putString("server_url", server.url()).commit();
        return server;
    }

    /**
     * Polls for at most 10 s; idling the main looper each round delivers what was posted to the
     * main thread, and the 5 ms sleep gives background threads time.
     */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Registered on a bus, it queues every Events.Event handed to onEvent until next takes it.
     */
    static class Collector {
        final BlockingQueue<Events.Event> mEvents = new LinkedBlockingQueue<>();

        void onEvent(Events.Event event) {
            mEvents.add(event);
        }

        /**
         * The next event of that type; events of other types are dropped.
         */
        <T> T next(final Class<T> type) throws Exception {
            // A one-slot array lets the anonymous Callable hand the match back out.
            final Object[] found = new Object[1];
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Events.Event event;
                    // Events of other types are taken off the queue and lost; the loop stops at
                    // the first match and leaves later events queued for the next call.
                    while (found[0] == null && (event = mEvents.poll()) != null) {
                        found[0] = type.isInstance(event) ? event : null;
                    }
                    return found[0] != null;
                }
            });
            return type.cast(found[0]);
        }
    }
}
