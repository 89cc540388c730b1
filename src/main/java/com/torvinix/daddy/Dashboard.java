/*
 * Supplies DashboardActivity's three hooks: two fixed flags, and the section class names, which
 * are read from the string array resource on every call.
 */
package com.torvinix.daddy;

/**
 * The launcher activity: the action bar is shown, ads are on, and the sections come from
 * R.array.dashboard_activities.
 */
public class Dashboard extends DashboardActivity
{
	@Override
	protected boolean isActionBarHidden()
	{
		return false;
	}

	@Override
	protected boolean showsAds()
	{
		return true;
	}

	@Override
	protected String[] getActivityClassNames()
	{
		return getResources().getStringArray(R.array.dashboard_activities);
	}
}
