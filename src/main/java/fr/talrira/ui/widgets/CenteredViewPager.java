/*
 * Shifts every page sideways through a page transformer, worked out from the adapter's count, the
 * first page's width fraction and the current scroll. Pages are not scaled or faded.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.NotNull;

/**
 * A pager of pages narrower than itself (PagerAdapter.getPageWidth below 1) that shows the current
 * page in its middle, with its neighbours' edges beside it.
 */
public class CenteredViewPager extends ViewPagerCopy {

    public CenteredViewPager(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewPager lines the current page up on its left, and the last one on its right: every
        // page is shifted by half the room that is left, to the right, then to the left as the
        // last page comes in.
        setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(@NotNull View page, float position) {
                PagerAdapter adapter = getAdapter();
                int count = adapter == null ? 0 : adapter.getCount();
                float width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                // The first page's width fraction stands for every page.
                float fraction = count == 0 ? 1f : adapter.getPageWidth(0);
                if (fraction >= 1f || width <= 0) {
                    page.setTranslationX(0);
                    return;
                }
                // With width 1000, fraction 0.8 and five pages, shift is 100, before is 2400 and
                // last is 3000. At scroll 2400 pages move 100 to the right, at 2700 not at all,
                // and at 3000 100 to the left.
                float shift = (1f - fraction) * width / 2f;
                // Scroll of the last but one page, and the largest scroll, at the last page.
                float before = (count - 2) * fraction * width, last = (count * fraction - 1f) * width;
                // last − before is (2·fraction − 1)·width, so when the fraction is 0.5 or less, p
                // stays 0 and the shift never reverses.
                float p = last <= before ? 0f : Math.max(0f, Math.min(1f, (getScrollX() - before) / (last - before)));
                page.setTranslationX(count < 2 ? shift : shift - 2f * shift * p);
            }
        });
    }
}
