/*
 * Options-menu helper for activities. Its boolean follows onOptionsItemSelected and is true when
 * the item was consumed.
 */
package com.torvinix.daddy;

import android.app.Activity;
import android.view.MenuItem;

public final class MenuActions
{
	/**
	 * Up finishes the activity. Any other item is left to the caller.
	 */
	public static boolean handleOptionsItem(Activity activity,MenuItem item)
	{
		if(item.getItemId()==android.R.id.home)
		{
			activity.finish();
			return true;
		}
		return false;
	}
}
