package com.brirenex.lguvickyslmr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that calculates the required number of columns to match a desired column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The desired count, set by the setSpanCount override. Used on attach and after layout, which
     * give the superclass the calculated count and leave this one as it is.
     */
    protected int spanCount;
    /**
     * Weak, so the layout manager never keeps a detached RecyclerView alive. It is cleared on
     * detach, and calculateSpanCount then returns the desired count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Outside landscape the desired count is returned as is. In landscape, counts from
     * desiredSpanCount up to desiredSpanCount + 8 are tried. The one whose real column width is
     * closest to availableWidth / desiredSpanCount wins. Example: available width 1200 and desired
     * 3 give a target of 400. With a view width of 1800, 3 gives 600, 4 gives 450, 5 gives 360 and
     * 6 gives 300, so 5 is chosen. desiredSpanCount must be at least 1.
     */
    protected final int calculateSpanCount(int desiredSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return desiredSpanCount;
        }

        // Under some circumstances recyclerView has 0 width, this could be due to the layout not having been completely performed yet
        if (recyclerView.getWidth() == 0) {
            // The listener removes itself and retries once layout has given the view a width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return desiredSpanCount;
        }

        int spanCount = desiredSpanCount;
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLandscape(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int availableWidth = ScreenUtils.getAvailableWidth(context);
            int desiredSpanWidth = availableWidth / spanCount;

            int minSpanCount = spanCount;

            int optimalSpanCount = spanCount;
            int minDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            // Try up to 9 span counts from the desired one, stopping once the difference starts growing
            for (int spans = 0; spans < 9; spans++) {
                int testSpanCount = minSpanCount + spans;
                int actualSpanWidth = recyclerViewWidth / testSpanCount;
                int difference = Math.abs(actualSpanWidth - desiredSpanWidth);
                if (difference < minDifference) {
                    minDifference = difference;
                    optimalSpanCount = testSpanCount;
                } else {
                    // The search stops only when the difference strictly grows; an equal
                    // difference keeps it going.
                    if (difference > previousDifference) {
                        break;
                    }
                }
                previousDifference = difference;
            }

            spanCount = optimalSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);

        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener  implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Call again the span count update code after the global layout has finished, there can be circumstances where a RecyclerView is detected of having a 0 width
            // spanCount here is the outer field, the desired count.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
