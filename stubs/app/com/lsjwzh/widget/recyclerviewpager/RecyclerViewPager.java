// Stands in for the RecyclerViewPager library (com.lsjwzh:recyclerviewpager), which is not served.
// A RecyclerView that turns one page at a time (androidx PagerSnapHelper) and reports the page it
// settles on to OnPageChangedListener.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewPager extends RecyclerView {

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    private final PagerSnapHelper mSnapHelper = new PagerSnapHelper();
    private final List<OnPageChangedListener> mListeners = new ArrayList<>();
    // Read from worker threads too (PdfPagerFragment's render task).
    private volatile int mPosition = 0;
    // Set by scrollToPosition: the page it left, told to the listeners once the new one is laid out.
    private int mLeftPosition = NO_POSITION;

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSnapHelper.attachToRecyclerView(this);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        mListeners.add(listener);
    }

    /**
     * @return the page the pager shows, or is scrolling to after scrollToPosition
     */
    public int getCurrentPosition() {
        return mPosition;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // A new adapter is laid out from its first item.
        mPosition = 0;
        mLeftPosition = NO_POSITION;
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        // The jump lands with the next layout, without any scroll state change.
        if (position != mPosition) {
            if (mLeftPosition == NO_POSITION) {
                mLeftPosition = mPosition;
            }
            mPosition = position;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final int left = mLeftPosition;
        if (left != NO_POSITION) {
            mLeftPosition = NO_POSITION;
            notifyPageChanged(left, mPosition);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && getLayoutManager() != null) {
            final View page = mSnapHelper.findSnapView(getLayoutManager());
            if (page != null) {
                final int position = getChildAdapterPosition(page);
                if (position != NO_POSITION) {
                    setCurrentPosition(position);
                }
            }
        }
    }

    private void setCurrentPosition(int position) {
        final int old = mPosition;
        if (old == position) {
            return;
        }
        mPosition = position;
        notifyPageChanged(old, position);
    }

    private void notifyPageChanged(int oldPosition, int newPosition) {
        if (oldPosition == newPosition) {
            return;
        }
        for (OnPageChangedListener listener : new ArrayList<>(mListeners)) {
            listener.OnPageChanged(oldPosition, newPosition);
        }
    }
}
