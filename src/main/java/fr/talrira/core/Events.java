/*
 * Runs in-process publish/subscribe buses found by reflection. register scans a subscriber's class
 * chain for handler methods, records them on the bus, and replays the kept sticky events to them.
 * post keeps sticky events and hands each event to every recorded handler whose parameter type
 * accepts it; deliver picks the thread from the handler's mode. The lists are copy-on-write, so
 * posting iterates without locking while register and unregister change them.
 */
package fr.talrira.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's event buses. A subscriber's handlers are its one-argument methods named onEvent (run
 * on the poster's thread), onEventMainThread (main thread), onEventBackgroundThread (the bus's
 * background thread) and onEventAsync (a pool thread). They may be private or belong to
 * anonymous classes. A handler receives every posted event that its parameter type accepts.
 */
public enum Events {
    MAIN, DATA, IMAGE, GEOLOCATION;

    /**
     * Anything posted on a bus.
     */
    public interface Event {
    }

    /**
     * An event that the bus keeps and hands to later subscribers until it is removed.
     */
    public interface Sticky extends Event {

        enum DataSourceSelectionEvent implements Sticky {ONLINE, OFFLINE, NONE}
    }

    private enum Mode {POSTING, MAIN, BACKGROUND, ASYNC}

    private static final class HandlerMethod {
        final Object subscriber;
        final Method method;
        final Class<?> type;
        final Mode mode;

        HandlerMethod(Object subscriber, Method method, Mode mode) {
            this.subscriber = subscriber;
            this.method = method;
            this.type = method.getParameterTypes()[0];
            this.mode = mode;
        }
    }

    /**
     * One pool shared by all buses, so async handlers of any bus may run in parallel. mBackground
     * belongs to one bus and runs its queued background handlers one at a time, in order.
     */
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool();

    private final ExecutorService mBackground = Executors.newSingleThreadExecutor();
    private final List<HandlerMethod> mHandlers = new CopyOnWriteArrayList<>();
    private final Map<Object, Boolean> mSubscribers = new ConcurrentHashMap<>();
    private final List<Event> mSticky = new CopyOnWriteArrayList<>();

    public synchronized void register(@NotNull Object subscriber) {
        // Registering twice on one bus throws, so a subscriber never has its handlers recorded
        // twice.
        if (mSubscribers.containsKey(subscriber)) {
            throw new IllegalStateException(subscriber.getClass() + " already registered on " + this + ".");
        }
        List<HandlerMethod> handlers = new ArrayList<>();
        // Walks up to, but not including, Object, so handlers declared in superclasses are found
        // too.
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Mode mode = mode(method);
                if (mode != null) {
                    method.setAccessible(true);
                    handlers.add(new HandlerMethod(subscriber, method, mode));
                }
            }
        }
        mSubscribers.put(subscriber, Boolean.TRUE);
        mHandlers.addAll(handlers);
        // Only the new subscriber's handlers receive the kept sticky events; handlers already
        // registered received them when they were posted.
        for (Event sticky : mSticky) {
            for (HandlerMethod handler : handlers) {
                if (handler.type.isInstance(sticky)) {
                    deliver(handler, sticky);
                }
            }
        }
    }

    public synchronized void unregister(@NotNull Object subscriber) {
        if (mSubscribers.remove(subscriber) != null) {
            // Iterating a CopyOnWriteArrayList walks a snapshot, so removing from the list inside
            // the loop is allowed.
            for (HandlerMethod handler : mHandlers) {
                if (handler.subscriber == subscriber) {
                    mHandlers.remove(handler);
                }
            }
        }
    }

    public boolean isRegistered(@NotNull Object subscriber) {
        return mSubscribers.containsKey(subscriber);
    }

    public void post(@NotNull Event event) {
        if (event instanceof Sticky) {
            synchronized (this) {
                for (Event sticky : mSticky) {
                    // Replacement is by exact class. Posting DataSourceSelectionEvent.OFFLINE
                    // removes a kept ONLINE, since the constants of that enum share one class. A
                    // sticky event of a subclass would be kept beside its parent's.
                    if (sticky.getClass() == event.getClass()) {
                        mSticky.remove(sticky);
                    }
                }
                mSticky.add(event);
            }
        }
        // Delivery is by assignability, so a handler taking Events.Event receives every event on
        // the bus.
        for (HandlerMethod handler : mHandlers) {
            if (handler.type.isInstance(event)) {
                deliver(handler, event);
            }
        }
    }

    /**
     * Drops a sticky event, so that later subscribers do not receive it.
     */
    public void remove(@NotNull Event event) {
        // Matches by equals, so for enum events only that constant is dropped.
        mSticky.remove(event);
    }

    private static Mode mode(Method method) {
        // Bridge and synthetic methods are skipped, so a compiler-made copy of a generic handler
        // is not registered beside the real one. Static methods, and methods whose parameter is
        // not an Events.Event, never qualify.
        if (method.getParameterTypes().length != 1 || method.isBridge() || method.isSynthetic()
                || Modifier.isStatic(method.getModifiers()) || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
            return null;
        }
        switch (method.getName()) {
            case "onEvent":
                return Mode.POSTING;
            case "onEventMainThread":
                return Mode.MAIN;
            case "onEventBackgroundThread":
                return Mode.BACKGROUND;
            case "onEventAsync":
                return Mode.ASYNC;
            default:
                return null;
        }
    }

    private void deliver(final HandlerMethod handler, final Event event) {
        // The calling thread decides whether a MAIN or BACKGROUND handler runs at once or must be
        // queued.
        final boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        Runnable call = new Runnable() {
            @Override
            public void run() {
                // A handler unregistered after the post is not called any more.
                if (mHandlers.contains(handler)) {
                    invoke(handler, event);
                }
            }
        };
        switch (handler.mode) {
            case MAIN:
                if (onMain) {
                    invoke(handler, event);
                } else {
                    // Calls queued this way run in the order they were posted on the main looper.
                    new Handler(Looper.getMainLooper()).post(call);
                }
                break;
            case BACKGROUND:
                if (onMain) {
                    // Background handlers are queued only when posted from the main thread; from
                    // any other thread they run inline on the caller.
                    mBackground.execute(call);
                } else {
                    invoke(handler, event);
                }
                break;
            case ASYNC:
                ASYNC.execute(call);
                break;
            default:
                invoke(handler, event);
        }
    }

    private void invoke(HandlerMethod handler, Event event) {
        try {
            handler.method.invoke(handler.subscriber, event);
        } catch (InvocationTargetException e) {
            // The handler's own exception is logged, not rethrown, so one failing handler does not
            // stop delivery to the rest.
            Log.e("Events", "Handler " + handler.method + " failed on " + this + ".", e.getCause());
        } catch (IllegalAccessException e) {
            Log.e("Events", "Handler " + handler.method + " is not accessible.", e);
        }
    }
}
