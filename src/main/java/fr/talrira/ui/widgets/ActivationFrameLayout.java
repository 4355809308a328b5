/*
 * Records, in a flag that only ever goes from false to true, whether any touch has reached the
 * frame.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import fr.talrira.core.NotNull;

/**
 * A frame that remembers whether the user has touched it: the POI dialog stays open after its
 * audio autoplay when the user took it in hand.
 */
public class ActivationFrameLayout extends FrameLayout {

    private boolean mActivated = false;

    public ActivationFrameLayout(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The flag is set before dispatch, so a touch that a child consumes counts too. Nothing
        // resets it, so it stays true for the life of the view.
        mActivated = true;
        return super.dispatchTouchEvent(event);
    }

    public boolean wasActivated() {
        return mActivated;
    }
}
