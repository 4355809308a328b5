/*
 * Shifts a button vertically at every layout by a stored pixel offset, adding it to both top and
 * bottom so the height is unchanged.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import fr.talrira.core.NotNull;

/**
 * The home's postcard button. It keeps the vertical offset that the home's scrolling gave it, so a
 * new layout pass places it where it was pushed to.
 */
public class PostcardButton extends Button {

    private int mOffsetY = 0;

    public PostcardButton(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The offset from the position that its layout parameters give, in pixels.
     */
    public void setOffsetY(int offsetY) {
        // Only stored: the shift applies at the next layout() call, since nothing here requests
        // one.
        mOffsetY = offsetY;
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t + mOffsetY, r, b + mOffsetY);
    }
}
