/*
 * Offers a screen to each interstitial helper in turn and hides the content ad slot if none of
 * them shows.
 */
package com.torvinix.daddy;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad networks: no ad network SDK is bundled, so the helpers always decline and
 * the content ad slot is hidden.
 */
public final class AdManager
{
	private static final InterstitialHelperBase[] helpers={new AppBrainInterstitialHelper(),new NoOpInterstitialHelper()};

	public static void showContentAd(Activity activity,LinearLayout adLayout)
	{
		// The first helper whose show returns true ends the call; later helpers are never asked.
		for(InterstitialHelperBase helper:helpers)
		{
			if(helper.show(activity))
				return;
		}
		if(adLayout!=null)
			adLayout.setVisibility(View.GONE);
	}

	/**
	 * Nothing to do with no network bundled.
	 */
	public static void onContentCreated()
	{
	}
}
