/*
 * Puts a ColumnGridLayoutManager that asks for 3 columns on a RecyclerView inside a Robolectric
 * activity and checks the span count it settles on. In landscape the count is worked out again
 * from the laid-out width, while in portrait the requested count stays whatever the width.
 */
package com.brirenex.lguvickyslmr;

import static com.brirenex.lguvickyslmr.Hosts.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    /**
     * The caller picks the view width; a width of 0 gives layout nothing to size columns from.
     */
    private static ColumnGridLayoutManager attach(final int width)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(width, 600));
        idle();
        return layoutManager;
    }

    /**
     * Available width 1200 px, desired 3 columns of 400 px: 1800 px are best filled by 5.
     */
    @Test
    @Config(qualifiers = "w1200dp-h700dp-land-mdpi")
    public void inLandscapeTheColumnsFollowTheWidthOnceLayoutGivesOne()
    {
        ColumnGridLayoutManager layoutManager = attach(0);
        assertEquals(3, layoutManager.getSpanCount());

        // The manager keeps a reference to its RecyclerView, and the test uses it to give the view
        // a real width and to detach and reattach it.
        RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(1800, 600));
        idle();

        assertEquals(5, layoutManager.getSpanCount());
        // Attached again, the desired 3 columns still give 5.
        for (int i = 0; i < 2; i++) {
            FrameLayout parent = (FrameLayout) recyclerView.getParent();
            parent.removeView(recyclerView);
            parent.addView(recyclerView);
            idle();
        }
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w700dp-h1200dp-port-mdpi")
    public void inPortraitTheDesiredCountStays()
    {
        // At 1800 px in portrait the count stays 3, where landscape would give 5.
        assertEquals(3, attach(1800).getSpanCount());
    }
}
