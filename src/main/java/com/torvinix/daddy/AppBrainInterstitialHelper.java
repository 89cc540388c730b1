/*
 * Provides an interstitial helper reporting the network name "appbrain" that never qualifies to
 * show an ad: the enabled, supported, ready and can-show checks all return false, and closing an
 * ad does nothing.
 */
package com.torvinix.daddy;

import android.app.Activity;

/**
 * Interstitial helper for the AppBrain network; it never shows ads.
 */
public final class AppBrainInterstitialHelper
extends
   InterstitialHelperBase
{
   @Override
   public String getNetworkName() { return "appbrain"; }

   @Override
   protected boolean isEnabled()
   {
      return false;
   }

   @Override
   protected boolean isSupported()
   {
      return false;
   }

   @Override
   protected boolean isReady( final Activity activity )
   {
      return false;
   }

   @Override
   protected boolean canShowAd( final Activity activity )
   {
      return false;
   }

   @Override
   protected void onAdClosed()
   {
   }

   @Override
   protected int getAdType()
   {
      // Same constant as NoOpInterstitialHelper, so the ad type alone cannot tell these two
      // helpers apart.
      return AdConstants.AD_TYPE;
   }
}
