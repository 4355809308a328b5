/*
 * Animates by drawing itself again and again. start stores the start time and shows the bar; each
 * onDraw places the block from the time that has passed and, while the bar is visible, asks for
 * the next frame.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;

/**
 * A thin bar that shows, with a block running across it, that an update is on its way: start
 * shows it, stop hides it.
 */
public class ListingUpdateBar extends View {
    private final Paint mPaint = new Paint();
    private long mStart;

    public ListingUpdateBar(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(App.Colors.MAIN.getColor(App.get().getSource()));
    }

    public void start() {
        mStart = SystemClock.uptimeMillis();
        setVisibility(VISIBLE);
        invalidate();
    }

    public void stop() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(@NotNull Canvas canvas) {
        // A third of the width, crossing in a second.
        float block = getWidth() / 3f;
        // The block runs from one block-width left of the bar to the bar's right edge. At width
        // 300, x is −100 at 0 ms, 0 at 250 ms and about 300 just before 1000 ms, then it starts
        // over.
        float x = (SystemClock.uptimeMillis() - mStart) % 1000 / 1000f * (getWidth() + block) - block;
        canvas.drawRect(x, 0, x + block, getHeight(), mPaint);
        // Once stop has hidden the bar, no further frame is asked for, which ends the loop.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
