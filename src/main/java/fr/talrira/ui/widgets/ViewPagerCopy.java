/*
 * Subclasses the support ViewPager without changing it. It declares an empty listener interface
 * extending ViewPager.OnPageChangeListener, so implementations can be passed wherever the support
 * listener is expected.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import fr.talrira.core.NotNull;

/**
 * The support ViewPager, with its page change listener type under this class's name.
 */
public class ViewPagerCopy extends ViewPager {

    /**
     * Told of page scrolls, of the selected page and of scroll state changes.
     */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public ViewPagerCopy(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
