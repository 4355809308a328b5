/*
 * Turns the window attach and detach callbacks into two empty hooks that subclasses override.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import fr.talrira.core.NotNull;

/**
 * A frame layout that tells its subclasses when it is attached to a window and when it leaves it.
 */
public class AttachDetachFrameLayout extends FrameLayout {

    public AttachDetachFrameLayout(@NotNull Context context) {
        super(context);
    }

    public AttachDetachFrameLayout(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachDetachFrameLayout(@NotNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The hook runs after the frame's own attach work, so the view is fully attached when the
        // subclass starts.
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The hook runs before the frame's detach work, so the subclass can release what it holds
        // while the view is still attached.
        onDetached();
        super.onDetachedFromWindow();
    }

    /**
     * Called once the view is attached to a window.
     */
    protected void onAttached() {
    }

    /**
     * Called when the view leaves its window.
     */
    protected void onDetached() {
    }
}
