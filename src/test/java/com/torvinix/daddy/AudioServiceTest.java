/*
 * Drives AudioService through start commands under Robolectric and checks its media player. A play
 * intent with an index picks that playlist entry, a pause intent pauses it, and a play intent that
 * also carries a local path plays that path instead of the entry's remote address. The playlist is
 * handed over through a static setter before the service is created.
 */
package com.torvinix.daddy;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	@Test
	public void playsTheChosenItemAndPauses()
	{
		Playlist playlist=new Playlist();
		playlist.items.add(new AudioItem("https://example.com/one.mp3","One","",""));
		playlist.items.add(new AudioItem("https://example.com/two.mp3","Two","",""));
		AudioService.setPlaylist(playlist);
		// Each source the service will play is registered with a 60000 ms duration and no
		// preparation delay, so the shadow player can prepare it at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/two.mp3"),new ShadowMediaPlayer.MediaInfo(60000,0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/one.mp3"),new ShadowMediaPlayer.MediaInfo(60000,0));
		ServiceController<AudioService> controller=Robolectric.buildService(AudioService.class).create();

		// The startId grows with each command (1, 2, 3), as the system would number them.
		controller.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_INDEX,1)).startCommand(0,1);
		// Idling the main looper lets posted preparation work run, so the player has reached the
		// started state before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		// The shadow is taken once and reused to the end, so the later checks require the service
		// to keep the same player object across commands.
		ShadowMediaPlayer player=shadowOf(controller.get().mediaPlayer);
		assertEquals(DataSource.toDataSource("https://example.com/two.mp3"),player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED,player.getState());

		controller.withIntent(new Intent(AudioService.ACTION_PAUSE)).startCommand(0,2);
		assertEquals(ShadowMediaPlayer.State.PAUSED,player.getState());

		// A cached copy is played from its local path.
		controller.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_INDEX,0).putExtra(AudioService.EXTRA_PATH,"/music/one.mp3")).startCommand(0,3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource("/music/one.mp3"),player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED,player.getState());
	}
}
