/*
 * Reads the current screen orientation and the screen width in pixels from a context's resources,
 * fresh on each call, keeping no state of its own.
 */
package com.brirenex.lguvickyslmr;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils
{
    static boolean isLandscape(final Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width in pixels that the screen gives the app.
     */
    static int getAvailableWidth(final Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
