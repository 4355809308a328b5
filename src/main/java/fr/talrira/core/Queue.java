/*
 * Bridges the event-creator interface to a plain callback. Receiver hands a successful item to
 * onItemReceived on the main thread, and gives the bus a private marker event whether the request
 * succeeds or fails.
 */
package fr.talrira.core;

import android.os.Handler;
import android.os.Looper;

import fr.talrira.core.types.Item;

/**
 * Hands request results to plain callbacks.
 */
public final class Queue {

    private Queue() {
    }

    /**
     * An item event creator that gives the received item to onItemReceived on the main thread.
     */
    public abstract static class Receiver<T extends Item> implements Requests.ItemEventCreator<T> {

        public abstract void onItemReceived(@NotNull T item);

        @Override
        public Events.Event success(int requestId, @NotNull final T item) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onItemReceived(item);
                }
            });
            // The item reaches the caller only through the posted callback; the returned marker
            // carries nothing.
            return ReceivedEvent.INSTANCE;
        }

        @Override
        public Events.Event failure(int requestId) {
            // On failure, onItemReceived is never called.
            return ReceivedEvent.INSTANCE;
        }
    }

    private enum ReceivedEvent implements Events.Event {INSTANCE}
}
