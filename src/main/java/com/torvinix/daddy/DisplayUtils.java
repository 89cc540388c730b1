/*
 * Static helpers over the current resources. isLandscape tests the configuration's orientation.
 * getPortraitScreenWidth takes the smaller display metric, so a 1920 by 1080 landscape display
 * gives 1080.
 */
package com.torvinix.daddy;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils
{
	public static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The width the display has in portrait, which is its shorter side, in pixels.
	 */
	public static int getPortraitScreenWidth(Context context)
	{
		DisplayMetrics metrics=context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels,metrics.heightPixels);
	}
}
