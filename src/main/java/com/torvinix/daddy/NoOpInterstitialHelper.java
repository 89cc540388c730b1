/*
 * Provides an interstitial helper whose enabled, supported, ready and can-show checks all return
 * false, with an empty close handler, so it never qualifies to show an ad.
 */
package com.torvinix.daddy;

import android.app.Activity;

/**
 * Interstitial helper that never shows ads.
 */
public final class NoOpInterstitialHelper
extends
   InterstitialHelperBase
{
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
      // Reports the shared AdConstants.AD_TYPE value like the AppBrain helper does.
      return AdConstants.AD_TYPE;
   }
}
