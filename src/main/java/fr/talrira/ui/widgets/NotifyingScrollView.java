/*
 * Forwards every scroll position change of a ScrollView to one optional listener, after the
 * ScrollView's own handling, passing the view with the new (l, t) and previous (oldl, oldt)
 * offsets.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import fr.talrira.core.NotNull;

/**
 * A scroll view that tells a listener of each change of its scroll position.
 */
public class NotifyingScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScrollChanged(@NotNull ScrollView v, int l, int t, int oldl, int oldt);
    }

    private OnScrollListener mListener = null;

    public NotifyingScrollView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; null stops the notifications.
     */
    public void setOnScrollListener(OnScrollListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
