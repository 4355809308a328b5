/*
 * Puts an empty, non-selectable view at the top of the list and controls its height. The list's
 * own scroll listener asks the parent to lay out again on every scroll while the header has a
 * height, and getHeaderSize tells the parent how much of the header is still on screen. A caller's
 * scroll listener is kept aside and called from that listener.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import fr.talrira.core.NotNull;

/**
 * A list that starts with an empty header: in a MapAndListView the map lies over that header, and
 * its band shrinks as the header scrolls away.
 */
public class AttachDetachListAdapterView extends ListView {
    private final View mHeader;
    private int mHeaderHeight = 0;
    private OnScrollListener mOnScrollListener;

    public AttachDetachListAdapterView(@NotNull Context context) {
        super(context);
        mHeader = new View(context);
        mHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // A null data object and false make the header non-selectable, so taps on it reach no
        // item.
        addHeaderView(mHeader, null, false);
        // This listener takes the ListView's only scroll listener slot; setOnScrollListener below
        // stores the caller's listener so this one can forward to it.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The parent lays the map's band out again to the header's visible part.
                if (mHeaderHeight > 0 && getParent() instanceof View) {
                    ((View) getParent()).requestLayout();
                }
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /**
     * The height of the empty header, at the top of the list.
     */
    public void setHeaderHeight(int height) {
        // An unchanged height causes no new layout.
        if (height != mHeaderHeight) {
            mHeaderHeight = height;
            mHeader.getLayoutParams().height = height;
            mHeader.requestLayout();
        }
    }

    /**
     * How much of the header shows: all of it before the first layout, none once scrolled away.
     */
    public int getHeaderSize(int maxHeight) {
        if (getChildCount() == 0) {
            return Math.min(maxHeight, mHeaderHeight);
        }
        // A 300 px header scrolled 120 px up has its bottom at 180. Once the first visible row is
        // past the header, none of it shows.
        return getFirstVisiblePosition() > 0 ? 0 : mHeader.getBottom();
    }
}
