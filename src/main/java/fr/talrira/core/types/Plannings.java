/*
 * Places listing items on a day and a time. PlanningActivity.Overview adds a planned day and start
 * time to an item overview. PlanningActivityOverview implements it by wrapping another overview,
 * and every Item getter forwards to that delegate, so a planned entry shows and opens like the
 * item itself. Only the two planning strings are its own. It survives bundling by nesting the
 * delegate's bundle inside its own.
 */
package fr.talrira.core.types;

import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.NotNull;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Plannings: items of a listing placed on a day and an hour.
 */
public interface Plannings {

    interface PlanningActivity extends Item {

        interface Overview extends PlanningActivity, Item.Overview {

            /**
             * The planned item; an Item.Missing when its content could not be found.
             */
            @NotNull
            Item.Overview getDelegate();

            /**
             * In TIME_FORMAT, or empty for a lodging.
             */
            @NotNull
            String getPlanningStartTime();

            /**
             * In DAY_FORMAT.
             */
            @NotNull
            String getPlanningStartDay();
        }
    }

    /**
     * A planned item: everything but the planning comes from the delegate.
     */
    final class PlanningActivityOverview implements PlanningActivity.Overview {

        /**
         * Both use Locale.US so digits and separators stay the same whatever the device language:
         * hours 00 to 23 with minutes, and year-month-day.
         */
        public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);
        public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        private final Item.Overview mDelegate;
        private final String mStartTime;
        private final String mStartDay;

        /**
         * The strings are stored as given, not parsed; startTime is empty for a lodging.
         */
        public PlanningActivityOverview(@NotNull Item.Overview delegate, @NotNull String startTime, @NotNull String startDay) {
            mDelegate = delegate;
            mStartTime = startTime;
            mStartDay = startDay;
        }

        @NotNull
        @Override
        public Item.Overview getDelegate() {
            return mDelegate;
        }

        @NotNull
        @Override
        public String getPlanningStartTime() {
            return mStartTime;
        }

        @NotNull
        @Override
        public String getPlanningStartDay() {
            return mStartDay;
        }

        @Override
        public String getImageUrl() {
            // Every method from here forwards, so the planning shows whatever the delegate
            // currently returns.
            return mDelegate.getImageUrl();
        }

        @Override
        public int getStickerImageResourceId() {
            return mDelegate.getStickerImageResourceId();
        }

        @Override
        public boolean canDisplayAsMenu() {
            return mDelegate.canDisplayAsMenu();
        }

        @Override
        public boolean isAvailableOffline() {
            return mDelegate.isAvailableOffline();
        }

        @Override
        public int getRatingCount() {
            return mDelegate.getRatingCount();
        }

        @Override
        public int getRating() {
            return mDelegate.getRating();
        }

        @Override
        public boolean hasDeals() {
            return mDelegate.hasDeals();
        }

        @NotNull
        @Override
        public LabelRating[] getLabelRatings() {
            return mDelegate.getLabelRatings();
        }

        @Override
        public String getLocationName() {
            return mDelegate.getLocationName();
        }

        @Override
        public float getLatitude() {
            return mDelegate.getLatitude();
        }

        @Override
        public float getLongitude() {
            return mDelegate.getLongitude();
        }

        @Override
        public long getStartTime() {
            return mDelegate.getStartTime();
        }

        @Override
        public long getEndTime() {
            return mDelegate.getEndTime();
        }

        @NotNull
        @Override
        public String getName() {
            return mDelegate.getName();
        }

        @NotNull
        @Override
        public String getType() {
            return mDelegate.getType();
        }

        @NotNull
        @Override
        public String getFullId() {
            // This is the delegate's full id, so two plannings of the same item share one id.
            return mDelegate.getFullId();
        }

        @NotNull
        @Override
        public String getSource() {
            return mDelegate.getSource();
        }

        @Override
        public String getParentId() {
            return mDelegate.getParentId();
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", PlanningActivityOverview.class.getName());
            // The delegate is bundled by its own toBundle and nested under DELEGATE, so any
            // Item.Overview that can bundle itself can be planned.
            bundle.putBundle("DELEGATE", mDelegate.toBundle());
            bundle.putString("START_TIME", mStartTime);
            bundle.putString("START_DAY", mStartDay);
            return bundle;
        }

        @NotNull
        public static PlanningActivityOverview fromBundle(@NotNull Bundle bundle) {
            // Bundleable.Extractor rebuilds the delegate from its nested bundle; the cast throws
            // ClassCastException if that bundle does not hold an Item.Overview.
            return new PlanningActivityOverview((Item.Overview) Bundleable.Extractor.fromBundle(bundle.getBundle("DELEGATE")),
                    bundle.getString("START_TIME"), bundle.getString("START_DAY"));
        }
    }
}
