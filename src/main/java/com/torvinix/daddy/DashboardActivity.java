/*
 * An abstract base activity for dashboard screens. Subclasses decide whether the action bar is
 * hidden and whether ads are shown. On create, the activity finds its own position in the list of
 * activity class names and stores it in selectedIndex. It adds a share action to the options menu
 * and handles it itself, sending other items to MenuActions and then to the superclass.
 */
package com.torvinix.daddy;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
	protected abstract boolean isActionBarHidden();
	protected abstract boolean showsAds();

	/**
	 * -1 means no position has been found. The lookup runs only when the action bar is shown and
	 * the value is still -1.
	 */
	int selectedIndex=-1;
	private ImageView headerImage;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(isActionBarHidden())
		{
			ActionBar actionBar=getSupportActionBar();
			if(actionBar!=null)
				actionBar.hide();
		}
		else if(selectedIndex==-1)
		{
			// Entries are compared as package name plus "." plus the entry against the fully
			// qualified class name. If none matches, the position stays -1.
			String[] classNames=getActivityClassNames();
			String className=getClass().getName();
			String packageNamePrefix=getPackageName()+".";
			int position=-1;
			for(int i=0,length=classNames.length;i<length;i++)
			{
				if(className.equals(packageNamePrefix+classNames[i]))
				{
					position=i;
					break;
				}
			}
			selectedIndex=position;
		}
		if(showsAds())
			AdManager.showContentAd(this,findViewById(R.id.contentAdLayout));
		AdManager.onContentCreated();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater=getMenuInflater();
		if(menuInflater!=null)
			menuInflater.inflate(R.menu.dashboard_options_menu,menu);
		// The share item is added in code after inflation, always shows as an action, and is
		// handled in onOptionsItemSelected before MenuActions.
		MenuItem shareItem=menu.add(Menu.NONE,R.id.share,Menu.NONE,R.string.options_menu_share);
		if(shareItem!=null)
		{
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(headerImage!=null)
		{
			headerImage.setImageDrawable(null);
			headerImage.setBackgroundDrawable(null);
			headerImage=null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId=item.getItemId();
		if(itemId==R.id.share) 
		{
			startActivity(ShareIntents.createShareIntent(this));
			return true;
		}
		return (MenuActions.handleOptionsItem(this,item)||super.onOptionsItemSelected(item));
	}

	@Override
 	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
