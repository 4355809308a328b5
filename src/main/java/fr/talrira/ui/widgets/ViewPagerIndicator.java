/*
 * Draws one dot per adapter page of an attached ViewPager, filling the current item's dot and
 * stroking the others; a page-selected listener added in attach() redraws it on each page change.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.NotNull;

/**
 * A row of dots under a pager, one a page, the current page's dot filled.
 */
public class ViewPagerIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null until attach(); onDraw then draws nothing, since the count is 0 and the loop that reads
     * the current item never runs.
     */
    private ViewPager mPager;

    public ViewPagerIndicator(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xffffffff);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Follows the pager's pages from now on.
     */
    public void attach(@NotNull final ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(@NotNull Canvas canvas) {
        final PagerAdapter adapter = mPager == null ? null : mPager.getAdapter();
        final int count = adapter == null ? 0 : adapter.getCount();
        // Dots of a third of the height, a height apart, centred.
        final float step = getHeight();
        final float radius = step / 6;
        // The first dot sits half the row's span left of the centre: width 300, height 30 and 3
        // pages give radius 5 and centres at x 120, 150 and 180.
        float x = (getWidth() - step * (count - 1)) / 2;
        for (int i = 0; i < count; i++, x += step) {
            mPaint.setStyle(i == mPager.getCurrentItem() ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x, step / 2, radius, mPaint);
        }
    }
}
