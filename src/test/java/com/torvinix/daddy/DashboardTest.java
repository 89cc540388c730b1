/*
 * Exercises the Dashboard activity under Robolectric: the grid's column count in each orientation,
 * that tapping the first tile starts the audio player, that the share item wraps a plain-text send
 * in a chooser, and that the ad slot stays hidden. Each test builds a fresh activity through
 * start(), which runs the full lifecycle and then idles the main looper so posted work has run
 * before anything is read.
 */
package com.torvinix.daddy;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
	private static Dashboard start()
	{
		Dashboard dashboard=Robolectric.buildActivity(Dashboard.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return dashboard;
	}

	private static int spanCount(Dashboard dashboard)
	{
		RecyclerView recyclerView=dashboard.findViewById(R.id.recycler_view);
		return ((GridLayoutManager)recyclerView.getLayoutManager()).getSpanCount();
	}

	@Test
	public void landscapeGridHasMoreColumnsThanPortrait()
	{
		int portrait=spanCount(start());
		// Qualifiers set here hold only for activities built afterwards, so the portrait count was
		// already read and the second start() lays out with landscape resources.
		RuntimeEnvironment.setQualifiers("+land");
		Dashboard dashboard=start();
		int landscape=spanCount(dashboard);
		assertEquals(2,portrait);
		assertTrue(landscape+" columns",landscape>portrait);

		// Attached again, the same manager still counts from the portrait columns.
		RecyclerView recyclerView=dashboard.findViewById(R.id.recycler_view);
		// Detaching and reattaching the recycler view runs its attach path again, and the count
		// must stay at the landscape value.
		ViewGroup parent=(ViewGroup)recyclerView.getParent();
		parent.removeView(recyclerView);
		parent.addView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(landscape,spanCount(dashboard));
	}

	@Test
	public void tapStartsTheListedActivity()
	{
		Dashboard dashboard=start();
		RecyclerView recyclerView=dashboard.findViewById(R.id.recycler_view);
		recyclerView.getChildAt(0).performClick();
		Intent started=shadowOf(dashboard).getNextStartedActivity();
		assertEquals("com.torvinix.daddy.AudioPlayer",started.getComponent().getClassName());
	}

	@Test
	public void shareOffersAChooserOverPlainText()
	{
		Dashboard dashboard=start();
		assertTrue(shadowOf(dashboard).clickMenuItem(R.id.share));
		Intent chooser=shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER,chooser.getAction());
		Intent send=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND,send.getAction());
		assertEquals("text/plain",send.getType());
		// Only the id parameter with the package name is checked, so the rest of the shared text
		// may change.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.torvinix.daddy"));
	}

	@Test
	public void adSlotIsHiddenWhenNoNetworkShows()
	{
		Dashboard dashboard=start();
		// The ad slot starts out GONE, and both interstitial helpers report false from show in
		// this environment.
		assertEquals(View.GONE,dashboard.findViewById(R.id.contentAdLayout).getVisibility());
		assertFalse(new AppBrainInterstitialHelper().show(dashboard));
		assertFalse(new NoOpInterstitialHelper().show(dashboard));
	}
}
