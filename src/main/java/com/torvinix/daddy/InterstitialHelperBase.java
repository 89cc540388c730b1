/*
 * Subclasses answer the individual checks, and show joins them with short-circuit &&. As a result,
 * isReady and canShowAd are never called for a disabled or unsupported network. getNetworkName
 * gives an empty string unless it is overridden.
 */
package com.torvinix.daddy;

import android.app.Activity;

/**
 * Base for the interstitial helpers of each ad network.
 */
public abstract class InterstitialHelperBase
{
	public String getNetworkName() { return ""; }

	protected abstract boolean isEnabled();
	protected abstract boolean isSupported();
	protected abstract boolean isReady(Activity activity);
	protected abstract boolean canShowAd(Activity activity);
	protected abstract void onAdClosed();
	protected abstract int getAdType();

	/**
	 * An ad shows only when the network is enabled, supported, ready and allowed to show one.
	 */
	public boolean show(Activity activity)
	{
		return isEnabled()&&isSupported()&&isReady(activity)&&canShowAd(activity);
	}
}
