/*
 * Defines what all content shares: a name, type, source and full id, and the item it was reached
 * from. Overviews carry what lists, maps and menus show, and detailed items carry comments and
 * deals. Simplifiable and Selector let a detailed item be turned back into an overview or replaced
 * by its selection. The event classes carry items between screens through Events, and Comment is
 * bundled field by field.
 */
package fr.talrira.core.types;

import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;

/**
 * Any content of the app: an overview shown in lists, or a detailed item shown on its own screen.
 * Items are identified by a full id "source:/path" and rebuilt from their bundles.
 */
public interface Item extends Bundleable {

    @NotNull
    String getName();

    @NotNull
    String getType();

    @NotNull
    String getFullId();

    @NotNull
    String getSource();

    /**
     * The full id of the item this one was reached from, or null.
     */
    String getParentId();

    /**
     * An item as shown in a list, a map or a menu.
     */
    interface Overview extends Item {

        String getImageUrl();

        /**
         * A drawable shown over the image, or 0 for none.
         */
        int getStickerImageResourceId();

        boolean canDisplayAsMenu();

        boolean isAvailableOffline();

        int getRatingCount();

        int getRating();

        boolean hasDeals();

        @NotNull
        LabelRating[] getLabelRatings();

        String getLocationName();

        /**
         * NaN when the item has no position.
         */
        float getLatitude();

        /**
         * getLatitude's NaN must be tested with Float.isNaN, since NaN is unequal even to itself.
         */
        float getLongitude();

        /**
         * Milliseconds since the epoch, 0 when the item has no time span.
         */
        long getStartTime();

        long getEndTime();
    }

    /**
     * An item shown on its own screen.
     */
    interface Detailed extends Item {

        @NotNull
        Comment[] getComments();

        @NotNull
        Deal[] getDeals();
    }

    /**
     * A detailed item that can be turned back into its overview.
     */
    interface Simplifiable extends Detailed {

        @NotNull
        Overview simplify();
    }

    /**
     * A detailed item that stands for another one: the builders return its selection in its
     * place.
     */
    interface Selector extends Detailed {

        @NotNull
        SelectorEndPoint getSelection();
    }

    /**
     * An item that lists do not show.
     */
    interface Hidden {
    }

    /**
     * An item whose content could not be found.
     */
    interface Missing {
    }

    /**
     * A rating of an item under one label.
     */
    interface LabelRating {
    }

    /**
     * A deal that an item offers.
     */
    interface Deal {
    }

    /**
     * A comment left on an item, with its score from 1 to 5.
     */
    final class Comment implements Bundleable {

        /**
         * Immutable once built; author and text may be null, as neither the constructor nor
         * fromBundle checks them.
         */
        public final String author;
        public final String text;
        public final int rating;
        /**
         * Milliseconds since the epoch.
         */
        public final long date;

        public Comment(String author, String text, int rating, long date) {
            this.author = author;
            this.text = text;
            this.rating = rating;
            this.date = date;
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            // CLASSNAME names the concrete class, as the other bundles here do. The remaining keys
            // are the ones fromBundle reads, so renaming one on either side breaks restoring.
            bundle.putString("CLASSNAME", Comment.class.getName());
            bundle.putString("AUTHOR", author);
            bundle.putString("TEXT", text);
            bundle.putInt("RATING", rating);
            bundle.putLong("DATE", date);
            return bundle;
        }

        @NotNull
        public static Comment fromBundle(@NotNull Bundle bundle) {
            // A missing key reads back as null for strings and 0 for rating and date, as Bundle's
            // getters default.
            return new Comment(bundle.getString("AUTHOR"), bundle.getString("TEXT"), bundle.getInt("RATING"), bundle.getLong("DATE"));
        }
    }

    /**
     * Posted when a detailed item is shown; parent is the item it was opened from, or null.
     */
    class NavigationEvent implements Events.Event {

        public final Detailed item;
        public final Detailed parent;

        public NavigationEvent(@NotNull Detailed item, Detailed parent) {
            this.item = item;
            this.parent = parent;
        }
    }

    /**
     * Asks to open an overview: its detailed item is requested, then success or failure runs.
     */
    class OverviewEvent implements Events.Event {

        public final Overview item;
        public final Detailed parent;
        public final Runnable success;
        public final Runnable failure;

        /**
         * success and failure may be passed as null; the constructor does not check them.
         */
        public OverviewEvent(@NotNull Overview item, Detailed parent, Runnable success, Runnable failure) {
            this.item = item;
            this.parent = parent;
            this.success = success;
            this.failure = failure;
        }
    }

    /**
     * Asks to show a detailed item; callback, when given, runs once it is shown.
     */
    class DetailedEvent implements Events.Event {

        public final Detailed item;
        public final Detailed parent;
        /**
         * null when built with the two-argument constructor.
         */
        public final Runnable callback;

        public DetailedEvent(@NotNull Detailed item, Detailed parent) {
            this(item, parent, null);
        }

        public DetailedEvent(@NotNull Detailed item, Detailed parent, Runnable callback) {
            this.item = item;
            this.parent = parent;
            this.callback = callback;
        }
    }
}
