/*
 * Exercises the Events buses under Robolectric. Handlers are found by method name (onEvent,
 * onEventMainThread, onEventAsync) even when private. They receive posts of their parameter type
 * and its subclasses, run on the poster's thread, the main looper or another thread, and stop
 * after unregistering. Sticky events reach subscribers that register later until removed.
 */
package fr.talrira.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private static class Ping implements Events.Event {
    }

    private static class Pong extends Ping {
    }

    private enum Kept implements Events.Sticky {INSTANCE}

    @Test
    public void privateHandlersGetEventsOfTheirTypeOnTheirThreadsUntilUnregistered() throws Exception {
        final List<String> calls = new ArrayList<>();
        final CountDownLatch async = new CountDownLatch(1);
        final Thread[] asyncThread = new Thread[1];
        // Each handler takes Ping or Pong, and one posted Pong reaches all three since Pong
        // extends Ping.
        Object subscriber = new Object() {
            private void onEvent(Pong pong) {
                calls.add("pong");
            }

            private void onEventMainThread(Ping ping) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                calls.add("main");
            }

            private void onEventAsync(Ping ping) {
                asyncThread[0] = Thread.currentThread();
                async.countDown();
            }
        };
        Events.DATA.register(subscriber);
        assertTrue(Events.DATA.isRegistered(subscriber));
        // Registering on DATA does not register on MAIN: each bus keeps its own subscribers.
        assertFalse(Events.MAIN.isRegistered(subscriber));

        Thread poster = new Thread(new Runnable() {
            @Override
            public void run() {
                Events.DATA.post(new Pong());
            }
        });
        poster.start();
        poster.join();
        // After join() only the plain handler has run, on the posting thread; the main-thread one
        // waits until the main looper is idled below.
        assertEquals("[pong]", calls.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[pong, main]", calls.toString());
        // The async handler runs on some other thread; the latch waits up to five seconds for it.
        assertTrue(async.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), asyncThread[0]);

        Events.DATA.unregister(subscriber);
        Events.DATA.post(new Pong());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[pong, main]", calls.toString());
    }

    @Test
    public void stickyEventsReachLaterSubscribersUntilRemoved() {
        final List<Events.Event> received = new ArrayList<>();
        Object subscriber = new Object() {
            public void onEvent(Kept kept) {
                received.add(kept);
            }
        };
        // Posted before anyone subscribes, the sticky event is kept and delivered as soon as the
        // subscriber registers.
        Events.IMAGE.post(Kept.INSTANCE);
        Events.IMAGE.register(subscriber);
        assertEquals(1, received.size());
        Events.IMAGE.unregister(subscriber);

        Events.IMAGE.remove(Kept.INSTANCE);
        // After remove, a new registration receives nothing, so the count stays at 1.
        Events.IMAGE.register(subscriber);
        assertEquals(1, received.size());
        Events.IMAGE.unregister(subscriber);
    }
}
