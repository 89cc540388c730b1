/*
 * Holds the ad type code that the interstitial helpers report.
 */
package com.torvinix.daddy;

public final class AdConstants
{
	/**
	 * The only ad type the helpers report: an interstitial.
	 */
	public static final int AD_TYPE=1;
}
