/*
 * Builds a share chooser. Its text is R.string.share_text formatted with the app name and a store
 * link made from the package name, and its title is R.string.options_menu_share.
 */
package com.torvinix.daddy;

import android.content.Context;
import android.content.Intent;

public final class ShareIntents
{
	/**
	 * A chooser over a plain text message that names the app and links to its store page.
	 */
	public static Intent createShareIntent(Context context)
	{
		String link="https://play.google.com/store/apps/details?id="+context.getPackageName();
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT,context.getString(R.string.share_text,context.getString(R.string.app_name),link));
		return Intent.createChooser(intent,context.getString(R.string.options_menu_share));
	}
}
