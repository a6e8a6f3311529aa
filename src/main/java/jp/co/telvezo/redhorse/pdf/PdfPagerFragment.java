/*
 * Shows a PdfDocument as a pager with one item per page and renders each page bitmap off the UI
 * thread. Rendering runs on a WorkerThread, and results return through the main looper into a
 * BitmapCache keyed by page index. mCurrentViewHolder tracks the holder of the shown page. That
 * page's GestureBitmapView gets pinch events from the pager's touch listener, and while it is
 * zoomed the layout manager refuses to scroll, so drags pan the image instead of turning pages.
 * show needs onCreateView to have run first, and onDestroy stops the worker and empties the cache.
 */
package jp.co.telvezo.redhorse.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import jp.co.telvezo.graphics.pdf.PdfDocument;
import jp.co.telvezo.redhorse.R;

public class PdfPagerFragment extends Fragment {
    public static final float SCALE_FACTOR_MIN = 1.0f;
    public static final float SCALE_FACTOR_MAX = 2.0f;
    /**
     * Holds rendered bitmaps keyed only by page index, so it is cleared whenever a new adapter is
     * built and again in onDestroy.
     */
    private final BitmapCache<Integer> mBitmapCache = new BitmapCache<>(3);
    /**
     * Built with the fragment; its constructor starts the thread and blocks until it can accept
     * tasks.
     */
    private final WorkerThread mThread = new WorkerThread();
    private RecyclerViewPager mViewPager;
    /**
     * Set by the first bind and then by each page change; it can be null, which is why every zoom
     * and scroll helper checks it.
     */
    private PdfPageViewHolder mCurrentViewHolder;
    /**
     * Read on the worker thread by renderPage, so a change only affects pages rendered after it.
     */
    private float mScaleFactor = SCALE_FACTOR_MIN;
    private View.OnClickListener mOnClickListener;

    public PdfPagerFragment() {
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setScaleFactor(float scaleFactor) {
        // Clamped to [1, 2]: 3.0 becomes 2.0 and 0.5 becomes 1.0.
        mScaleFactor = Math.max(SCALE_FACTOR_MIN, Math.min(scaleFactor, SCALE_FACTOR_MAX));
    }

    public void show(PdfDocument document) {
        show(document, true);
    }

    public void show(PdfDocument document, boolean isHorizontal) {
        show(document, isHorizontal ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL);
    }

    /**
     * Uses mViewPager, so it fails if called before onCreateView; it replaces both layout manager
     * and adapter, and the new adapter clears the cache.
     */
    private void show(PdfDocument document, @RecyclerView.Orientation int orientation) {
        mViewPager.setLayoutManager(new LinearLayoutManager(getActivity(), orientation, false) {
            @Override
            public boolean canScrollHorizontally() {
                return canScroll() && super.canScrollHorizontally();
            }

            @Override
            public boolean canScrollVertically() {
                return canScroll() && super.canScrollVertically();
            }

            // Blocks paging while a pinch is in progress, or while the page reports a stable size
            // and can be scrolled, so drags pan the zoomed page rather than turning it.
            private boolean canScroll() {
                if (mCurrentViewHolder != null) {
                    final GestureBitmapView view = mCurrentViewHolder.mBitmapView;
                    if (view.isScalingByGesture()) {
                        return false;
                    } else if (view.isStableSize() && view.isScrollable()) {
                        return false;
                    }
                }
                return true;
            }
        });
        mViewPager.setAdapter(new PdfPageAdaptor(getActivity(), document));
    }

    public int getCurrentPageIndex() {
        return mViewPager.getCurrentPosition();
    }

    public int getPageCount() {
        // Needs an adapter, so show must have been called first.
        return mViewPager.getAdapter().getItemCount();
    }

    public void scrollToPageIndex(int pageIndex) {
        scrollToPosition(pageIndex);
    }

    public void scrollToPageByOffset(int pageOffset) {
        // The offset may run past either end; scrollToPosition clamps the result.
        scrollToPageIndex(getCurrentPageIndex() + pageOffset);
    }

    public void scrollToFirstPage() {
        scrollToPosition(0);
    }

    public void scrollToLastPage() {
        // With an empty document this asks for -1, which the clamp turns into 0.
        scrollToPosition(getPageCount() - 1);
    }

    public void scrollToPreviousPage() {
        scrollToPageByOffset(-1);
    }

    public void scrollToNextPage() {
        scrollToPageByOffset(1);
    }

    public void smoothScrollToPageIndex(int pageIndex) {
        smoothScrollToPosition(pageIndex);
    }

    public void smoothScrollToPageByOffset(int pageOffset) {
        smoothScrollToPageIndex(getCurrentPageIndex() + pageOffset);
    }

    public void smoothScrollToFirstPage() {
        smoothScrollToPosition(0);
    }

    public void smoothScrollToLastPage() {
        smoothScrollToPosition(getPageCount() - 1);
    }

    public void smoothScrollToPreviousPage() {
        smoothScrollToPageByOffset(-1);
    }

    public void smoothScrollToNextPage() {
        smoothScrollToPageByOffset(1);
    }

    private void scrollToPosition(int position) {
        final int currentIndex = getCurrentPageIndex();
        // Clamps into [0, count - 1]: with 10 pages, 12 becomes 9 and -3 becomes 0. Nothing
        // happens when the target is already current.
        final int nextIndex = Math.max(0, Math.min(position, getPageCount() - 1));
        if (currentIndex != nextIndex) {
            // Resets the page being left to fit at once (period 0) before moving.
            zoomToFit(0);
            mViewPager.scrollToPosition(nextIndex);
        }
    }

    /**
     * Same clamping and zoom reset as scrollToPosition, but the move is animated.
     */
    private void smoothScrollToPosition(int position) {
        final int currentIndex = getCurrentPageIndex();
        final int nextIndex = Math.max(0, Math.min(position, getPageCount() - 1));
        if (currentIndex != nextIndex) {
            zoomToFit(0);
            mViewPager.smoothScrollToPosition(nextIndex);
        }
    }

    /**
     * The period is passed first to the view; the call does nothing until some page has been
     * bound.
     */
    public void scrollByRatio(float ratioX, float ratioY, long period) {
        if (mCurrentViewHolder != null) {
            mCurrentViewHolder.mBitmapView.scrollByPage(period, ratioX, ratioY);
        }
    }

    public float getScale() {
        if (mCurrentViewHolder == null) {
            // 0 stands for "no page bound", since a bound page has a real scale.
            return 0.0f;
        }
        return mCurrentViewHolder.mBitmapView.getScale();
    }

    public void zoomTo(float scale, long period) {
        if (mCurrentViewHolder != null) {
            mCurrentViewHolder.mBitmapView.zoomTo(period, scale);
        }
    }

    public void zoomToOriginal(long period) {
        if (mCurrentViewHolder != null) {
            mCurrentViewHolder.mBitmapView.zoomToOriginal(period);
        }
    }

    public void zoomToFit(long period) {
        if (mCurrentViewHolder != null) {
            mCurrentViewHolder.mBitmapView.zoomToFit(period);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Looper.quit drops tasks still queued, so pages not yet rendered are never delivered.
        mThread.quit();
        mBitmapCache.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pdf_pager, container, false);
        mViewPager = (RecyclerViewPager) view.findViewById(R.id.recyclerView);
        // With no item-view cache, pages that leave the screen go straight to the recycled pool,
        // which fires the RecyclerListener below and clears their bitmaps.
        mViewPager.setItemViewCacheSize(0);
        // 1 is RecyclerView.TOUCH_SLOP_PAGING, selecting the paging touch slop.
        mViewPager.setScrollingTouchSlop(1);
        mViewPager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                // This can be null if the holder for the new position is not laid out yet.
                mCurrentViewHolder = (PdfPageViewHolder) mViewPager.findViewHolderForAdapterPosition(newPosition);
            }
        });
        mViewPager.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                final PdfPageViewHolder myHolder = (PdfPageViewHolder) holder;
                // Only detaches the bitmap and shows the spinner; the bitmap itself stays in the
                // cache.
                myHolder.setBitmap(null);
            }
        });
        mViewPager.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            private float mLastDownX = -1.0f;
            private float mLastDownY = -1.0f;

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Pinch events reach the page only while the pager is idle, so a pinch cannot
                // begin in the middle of a swipe.
                if (mViewPager.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mCurrentViewHolder != null) {
                        mCurrentViewHolder.mBitmapView.processTouchEventForScaleGesture(e);
                    }
                }
                if (mOnClickListener != null) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        mLastDownX = e.getX();
                        mLastDownY = e.getY();
                    } else if (e.getAction() == MotionEvent.ACTION_UP) {
                        final float diffX = e.getX() - mLastDownX;
                        final float diffY = e.getY() - mLastDownY;
                        final double dist = Math.sqrt(diffX * diffX + diffY * diffY);
                        // A tap is a down-to-up movement under 32 px: moving (20, 20) gives about
                        // 28.3 and counts, while (30, 20) gives about 36.1 and does not.
                        if (dist < 32) {
                            // The click source is the current page's image view, or the pager when
                            // no page is bound.
                            mOnClickListener.onClick(mCurrentViewHolder != null ? mCurrentViewHolder.mBitmapView : rv);
                        }
                    }
                }
                // The listener only observes; returning the superclass result lets events carry on
                // to the children and to pager scrolling.
                return super.onInterceptTouchEvent(rv, e);
            }
        });
        return view;
    }

    private class PdfPageViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar mProgressBar;
        private final GestureBitmapView mBitmapView;

        public PdfPageViewHolder(View itemView) {
            super(itemView);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            mBitmapView = (GestureBitmapView) itemView.findViewById(R.id.imageView);
            // The view does not handle gestures itself: pinches come in through
            // processTouchEventForScaleGesture, and panning is switched on only while the page is
            // zoomed past fit.
            mBitmapView.setScaleGestureEnabled(false);
            mBitmapView.setMovable(false);
            mBitmapView.setOnScaleChangeListener(new GestureBitmapView.ScaleChangeListener() {
                @Override
                public void onScaleChange(float scale) {
                    // For example, with a fit scale of 0.5, a scale of 0.8 makes the page movable
                    // and 0.5 makes it fixed again.
                    mBitmapView.setMovable(scale > mBitmapView.getScaleToFit());
                }
            });
        }

        public void setBitmap(final Bitmap bitmap) {
            // A recycled bitmap counts as missing, so the spinner shows instead of an unusable
            // image.
            if (bitmap == null || bitmap.isRecycled()) {
                mProgressBar.setVisibility(View.VISIBLE);
                mBitmapView.setVisibility(View.INVISIBLE);
                mBitmapView.setBitmap(null);
            } else {
                mProgressBar.setVisibility(View.GONE);
                // The spinner hides at once, but the image is shown and set on a later pass of the
                // view's message queue.
                mBitmapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mBitmapView.setVisibility(View.VISIBLE);
                        mBitmapView.setBitmap(bitmap);
                    }
                });
            }
        }
    }

    private class PdfPageAdaptor extends RecyclerView.Adapter {
        private final LayoutInflater mInflater;
        private final PdfDocument mDocument;

        public PdfPageAdaptor(Context context, PdfDocument document) {
            mInflater = LayoutInflater.from(context);
            mDocument = document;
            // Keys are page indices only, so bitmaps from a previous document must go before any
            // bind.
            mBitmapCache.clear();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PdfPageViewHolder(mInflater.inflate(R.layout.layout_pdf_page_view, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final PdfPageViewHolder myViewHolder = (PdfPageViewHolder) holder;
            // The first bound holder stands in as current until a page-change event replaces it.
            if (mCurrentViewHolder == null) {
                mCurrentViewHolder = myViewHolder;
            }

            // Access the adjoining pages' bitmaps in the cache
            mBitmapCache.getBitmap(position - 1);
            mBitmapCache.getBitmap(position + 1);

            final Bitmap bitmap = mBitmapCache.getBitmap(position);
            if (bitmap != null) {
                // Load bitmap from cache
                myViewHolder.setBitmap(bitmap);
            } else {
                // Load bitmap in background
                myViewHolder.setBitmap(null);
                // A freshly inflated view has no size yet, so the render is queued one main-loop
                // turn later; either way the work itself runs on the worker thread.
                if (myViewHolder.mBitmapView.getWidth() > 0 && myViewHolder.mBitmapView.getHeight() > 0) {
                    mThread.post(new RenderTask(position, myViewHolder));
                } else {
                    final Looper looper = Looper.getMainLooper();
                    if (looper != null) {
                        new Handler(looper).post(new Runnable() {
                            @Override
                            public void run() {
                                mThread.post(new RenderTask(position, myViewHolder));
                            }
                        });
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return mDocument.getPageCount();
        }

        private class RenderTask implements Runnable {
            private final int position;
            private final PdfPageViewHolder mViewHolder;

            public RenderTask(int position, PdfPageViewHolder holder) {
                this.position = position;
                mViewHolder = holder;
            }

            @Override
            public void run() {
                // Runs on the worker thread; null means every size failed to allocate.
                final Bitmap bitmap = renderPage(position);
                if (bitmap == null) {
                    // out of memory; nothing to show
                    return;
                }
                // The cache, pager and views are used only from the main thread, so the result is
                // handed back there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final int currentIndex = getCurrentPageIndex();
                        // Only pages within two of the current index are kept. At index 5, pages 3
                        // to 7 go to the cache and any other page's bitmap is recycled at once. The
                        // current index is read on the UI thread, after rendering finishes.
                        if (mViewPager.getAdapter() != PdfPageAdaptor.this
                                || position < currentIndex - 2 || position > currentIndex + 2) {
                            // Discard bitmap of a page far from the current one, or of a document
                            // that another one has replaced
                            bitmap.recycle();
                        } else {
                            mBitmapCache.putBitmap(position, bitmap);
                            // The holder may have been rebound to another page while the render
                            // ran; it gets the bitmap only if it still shows this position.
                            if (mViewHolder.getAdapterPosition() == position) {
                                mViewHolder.setBitmap(bitmap);
                            }
                        }
                    }
                });
            }

            /**
             * Scales the page so its longer side is at least 2048 px. A 612x792 page becomes about
             * 1582.5x2048 whether mScaleFactor is 1 or 2, because 792x2 is still under 2048. The
             * factor matters only when it pushes the longer side past 2048: a 1200x1600 page at
             * factor 2 gives 2400x3200 unchanged.
             */
            private Bitmap renderPage(int position) {
                final jp.co.telvezo.graphics.pdf.PdfDocument.Page page = mDocument.openPage(position);
                final float pageWidth = page.getWidth();
                final float pageHeight = page.getHeight();
                float viewWidth = pageWidth * mScaleFactor;
                float viewHeight = pageHeight * mScaleFactor;

                // Square pages take the height branch.
                if (viewWidth > viewHeight) {
                    if (viewWidth < 2048) {
                        final float scale = 2048 / viewWidth;
                        viewWidth = 2048;
                        viewHeight *= scale;
                    }
                } else {
                    if (viewHeight < 2048) {
                        final float scale = 2048 / viewHeight;
                        viewWidth *= scale;
                        viewHeight = 2048;
                    }
                }

                // On OutOfMemoryError the size is retried at 90%, 80% and so on, down to roughly
                // 10%. The page is closed whether or not the render succeeds.
                float scale = 1.0f;
                try {
                    while (scale > 0.1f) {
                        float scaledWidth = viewWidth * scale;
                        float scaledHeight = viewHeight * scale;
                        try {
                            final Bitmap bitmap = createBitmap(scaledWidth, scaledHeight);
                            page.render(bitmap);
                            return bitmap;
                        } catch (OutOfMemoryError e) {
                            // Try smaller image size
                            scale -= 0.1f;
                        }
                    }

                    // out of memory!
                    return null;
                } finally {
                    // Closing here also covers the null return and any exception from render.
                    page.close();
                }
            }

            private Bitmap createBitmap(float width, float height) {
                // Round width and height down to even numbers
                final int correctedWidth = (int) width & ~1;
                final int correctedHeight = (int) height & ~1;
                return Bitmap.createBitmap(correctedWidth, correctedHeight, Bitmap.Config.ARGB_8888);
            }
        }
    }
}
