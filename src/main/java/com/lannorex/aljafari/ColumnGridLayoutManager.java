package com.lannorex.aljafari;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/*
 * This class adjusts the number of columns so that each column's width stays
 * close to the reference width divided by the specified spanCount.
 * Starting from the specified spanCount, up to 9 column counts are tried and
 * the one whose column width is nearest to that target is used.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * Has no initializer, so a value assigned through setSpanCount while the superclass
     * constructor runs is not overwritten afterwards.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override // From GridLayoutManager
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Holds the given count; computed counts go to the superclass alone, so each
        // recalculation starts from the given count.
        this.spanCount = count;
    }

    @Override // From GridLayoutManager
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // The weak reference must be set first, because calculateSpanCount reads the view from it.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override // From GridLayoutManager
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    /*
     * Calculate span count based on screen width and specified span count.
     * Note: if the view has no width yet, the span count is updated again
     * after the next layout.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView view = recyclerView.get();
        if (view == null) {
            return spanCount;
        } else if (view.getWidth() == 0) {
            // Wait for next layout
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(view));
            return spanCount;
        }

        Context context = view.getContext();
        if (DisplayUtils.isColumnLayout(context)) {
            return calculateSpanCountForColumns(view, spanCount);
        } else {
            return calculateSpanCountForList(view, spanCount);
        }
    }

    /*
     * Keeps the specified span count when columns are not used.
     */
    protected final int calculateSpanCountForList(RecyclerView view, int spanCount) {
        return spanCount;
    }

    /*
     * Calculate span count for columns based on the view width and the target
     * column width (screen width divided by the specified span count).
     */
    protected final int calculateSpanCountForColumns(RecyclerView view, int spanCount) {
        Context context = view.getContext();
        int newSpanCount = spanCount;
        int w = view.getWidth();
        // spanCount must be at least 1, or this division and the column width below divide by
        // zero.
        int maxWidth = DisplayUtils.getScreenWidth(
                context) / spanCount;
        int minDiff = Integer.MAX_VALUE;
        int lastDiff = Integer.MAX_VALUE;
        final int NUMBER_OF_COLUMNS_TRAVERSED_HIGHER = 9;

        // Example: screen 1200 and spanCount 2 give a target of 600. With a view 2000 wide, 2
        // columns are 1000 wide (diff 400), 3 are 666 (diff 66) and 4 are 500 (diff 100). The diff
        // grows at 4, so the loop stops and 3 is kept.
        for (int i = 0; i < NUMBER_OF_COLUMNS_TRAVERSED_HIGHER; ++i) {
            final int columnCount = spanCount + i;
            final int columnWidth = w / columnCount;
            final int diff = Math.abs(columnWidth - maxWidth);
            if (diff < minDiff) {
                newSpanCount = columnCount;
                minDiff = diff;
            } else if (diff > lastDiff) {
                break;
            }
            lastDiff = diff;
        }

        return newSpanCount;
    }

    /*
     * Listens on 1st layout of a recycler view to update span count
     */
    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls the outer calculateSpanCount with the outer spanCount field, and stores the
            // result on the outer manager's superclass, so the given count is kept.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
