/*
 * Draws a sound's progress from a wall-clock start time. A tick posted on the view every 250 ms
 * sets the progress to the elapsed milliseconds, capped at the duration. It writes both times to
 * an optional text view and runs the end callback once time is up. setDuration must come before
 * start, which reads the stored fields; resume sets them itself, and stop or detachment cancel the
 * pending tick.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.talrira.core.NotNull;

import java.util.Locale;

/**
 * The progress of a playing sound: from its start time over its duration, with the elapsed and
 * whole times in a text view, and a runnable told when the duration is over.
 */
public class MediaSeekBar extends ProgressBar {

    private long mStartTime;
    private int mDuration = 0;
    private TextView mTimeView = null;
    private Runnable mOnEnd = null;

    /**
     * Re-posts itself until elapsed reaches duration*1000, then runs onEnd once and stops; with a
     * zero duration the very first tick already ends.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            final long elapsed = System.currentTimeMillis() - mStartTime;
            final long whole = mDuration * 1000L;
            setProgress((int) Math.min(elapsed, whole));
            if (mTimeView != null) {
                mTimeView.setText(format(Math.min(elapsed, whole)) + " / " + format(whole));
            }
            if (elapsed >= whole) {
                if (mOnEnd != null) {
                    mOnEnd.run();
                }
            } else {
                postDelayed(this, 250);
            }
        }
    };

    public MediaSeekBar(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    /**
     * Turns milliseconds into minutes and zero-padded seconds, truncating: 125900 gives "2:05";
     * Locale.US keeps the digits ASCII.
     */
    private static String format(long millis) {
        final long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public void setColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
    }

    /**
     * The duration in seconds of the sound to show, where to write the times and what to run at
     * its end; start() then starts the count.
     */
    public void setDuration(int duration, TextView timeView, Runnable onEnd) {
        mDuration = duration;
        mTimeView = timeView;
        mOnEnd = onEnd;
        // Progress is counted in milliseconds; the floor of 1 keeps the maximum positive when the
        // duration is 0.
        setMax(Math.max(1, duration * 1000));
    }

    public void start() {
        resume(System.currentTimeMillis(), mDuration, mTimeView, mOnEnd);
    }

    /**
     * Goes on with a sound that started at startTime (System.currentTimeMillis()).
     */
    public void resume(long startTime, int duration, TextView timeView, Runnable onEnd) {
        // Cancelling first keeps a single tick chain alive when resume is called again; run() then
        // updates the bar at once rather than after 250 ms.
        removeCallbacks(mTick);
        setDuration(duration, timeView, onEnd);
        mStartTime = startTime;
        mTick.run();
    }

    public void stop() {
        removeCallbacks(mTick);
        setProgress(0);
        if (mTimeView != null) {
            mTimeView.setText(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }
}
