/*
 * Drives the playlist manager service through load, expand, save and cancel intents and reads the
 * status each reply broadcast carries. The current playlist is static state set with
 * setCurrentPlaylist, so each test sets it before the intents that use it. Expanding fills its
 * items from string-array resources and, with the save flag, writes the named file, which a later
 * load reads back into the current playlist.
 */
package com.torvinix.daddy;

import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final Class<Audioplayer_1587437641_a73dfc8189_PlaylistManager> MANAGER=Audioplayer_1587437641_a73dfc8189_PlaylistManager.class;
	private static final String LOADED=Audioplayer_1587437641_a73dfc8189_PlaylistManager.BROADCAST_PLAYLIST_LOADED,EXPANDED=Audioplayer_1587437641_a73dfc8189_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,SAVED=Audioplayer_1587437641_a73dfc8189_PlaylistManager.BROADCAST_PLAYLIST_SAVED;
	/**
	 * The recorder is built per test instance, so indexes into received count from zero within
	 * each test.
	 */
	private final Services broadcasts=Services.record(LOADED,Audioplayer_1587437641_a73dfc8189_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,EXPANDED,SAVED,Audioplayer_1587437641_a73dfc8189_PlaylistManager.BROADCAST_ERROR);

	private static Intent intent(String action,String filename)
	{
		// Every request names its component, which Services.start needs in order to build the
		// service.
		return new Intent(action,null,RuntimeEnvironment.getApplication(),MANAGER).putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_FILENAME,filename);
	}

	private static Intent expand(String filename)
	{
		// The four resource ids supply the arrays of files, titles, descriptions and types that
		// become the items; the save flag makes the manager also write the file named by filename.
		return intent(Audioplayer_1587437641_a73dfc8189_PlaylistManager.ACTION_EXPAND,filename)
				.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_FILES_RES_ID,R.array.playlist_files)
				.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_TITLES_RES_ID,R.array.playlist_titles)
				.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,R.array.playlist_descriptions)
				.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,R.array.playlist_types)
				.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,true);
	}

	/**
	 * Sends the intent to a new manager and returns the status of the next broadcast.
	 */
	private String send(Intent intent)
	{
		// Taking the size first means the status comes from the first broadcast this intent
		// causes, even if later ones follow.
		int before=broadcasts.received.size();
		Services.start(intent);
		Services.await(()->broadcasts.received.size()>before);
		return broadcasts.received.get(before).getStringExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_STATUS);
	}

	private static Playlist current(String id)
	{
		Playlist playlist=new Playlist();
		playlist.id=id;
		playlist.title="Songs";
		return playlist;
	}

	@Test
	public void loadsOrExpandsAndSavesThePlaylist()
	{
		assertEquals("NOT_FOUND",send(Audioplayer_1587437641_a73dfc8189_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(),"songs.json")));

		Audioplayer_1587437641_a73dfc8189_PlaylistManager.setCurrentPlaylist(current("songs"));
		send(expand("songs.json"));
		// send returns at the first new broadcast, so this waits for the save; received 0 is the
		// NOT_FOUND reply, 1 the expansion and 2 the save.
		Services.await(()->broadcasts.count(SAVED)==1);
		assertEquals(EXPANDED,broadcasts.received.get(1).getAction());
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("songs.json").exists());
		// The audio service plays from the expanded playlist.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/audio/evening-tide.mp3"),new ShadowMediaPlayer.MediaInfo(60000,0));
		ServiceController<AudioService> audio=Services.start(new Intent(AudioService.ACTION_PLAY,null,RuntimeEnvironment.getApplication(),AudioService.class).putExtra(AudioService.EXTRA_INDEX,1));
		// The player must exist right after the start command, before any looper idling.
		assertNotNull(audio.get().mediaPlayer);
		assertEquals(DataSource.toDataSource("https://example.com/audio/evening-tide.mp3"),shadowOf(audio.get().mediaPlayer).getDataSource());

		Audioplayer_1587437641_a73dfc8189_PlaylistManager.setCurrentPlaylist(null);
		send(Audioplayer_1587437641_a73dfc8189_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(),"songs.json"));
		// Index 3 is the load's reply, following the three above.
		assertEquals(LOADED,broadcasts.received.get(3).getAction());
		assertEquals(PlaylistStatus.FRESH,Audioplayer_1587437641_a73dfc8189_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		// With the current playlist cleared before loading, these fields come from the file: id
		// and title from the playlist set before expanding, the items from the resources.
		Playlist loaded=Audioplayer_1587437641_a73dfc8189_PlaylistManager.getCurrentPlaylist();
		assertEquals("songs",loaded.id);
		assertEquals("Songs",loaded.title);
		assertEquals(2,loaded.items.size());
		assertEquals("https://example.com/audio/evening-tide.mp3",loaded.items.get(1).file);
		assertEquals("Evening Tide",loaded.items.get(1).title);
		assertEquals("Waves and a piano",loaded.items.get(1).description);
		assertEquals("audio/mpeg",loaded.items.get(1).type);
	}

	@Test
	public void reportsStaleFilesErrorsAndCancel()
	{
		Audioplayer_1587437641_a73dfc8189_PlaylistManager.setCurrentPlaylist(current("old"));
		send(expand("old.json"));
		Services.await(()->broadcasts.count(SAVED)==1);
		// Sleeping 5 ms makes the file older than the 1 ms maximum age passed next, so the load
		// reports STALE.
		SystemClock.sleep(5);
		assertEquals("STALE",send(intent(Audioplayer_1587437641_a73dfc8189_PlaylistManager.ACTION_LOAD,"old.json")
				.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,1L)));

		// An empty filename fails loading, and with no current playlist both expanding and saving
		// fail.
		assertEquals("ERROR_LOADING",send(intent(Audioplayer_1587437641_a73dfc8189_PlaylistManager.ACTION_LOAD,"")));
		Audioplayer_1587437641_a73dfc8189_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR_EXPANDING",send(expand("none.json")));
		assertEquals("ERROR_SAVING",send(intent(Audioplayer_1587437641_a73dfc8189_PlaylistManager.ACTION_SAVE,"none.json")));

		Audioplayer_1587437641_a73dfc8189_PlaylistManager.setCurrentPlaylist(current("cancelled"));
		// A cancel sent first to a fresh manager makes the expand that follows report
		// CANCELLED_EXPANDING and write no file, while the save after it still gets its own
		// ERROR_SAVING reply.
		ServiceController<Audioplayer_1587437641_a73dfc8189_PlaylistManager> manager=Services.start(intent(Audioplayer_1587437641_a73dfc8189_PlaylistManager.ACTION_CANCEL,null));
		int before=broadcasts.received.size();
		manager.withIntent(expand("cancelled.json")).startCommand(0,2);
		manager.withIntent(intent(Audioplayer_1587437641_a73dfc8189_PlaylistManager.ACTION_SAVE,"")).startCommand(0,3);
		Services.await(()->broadcasts.received.size()>before+1);
		assertEquals("CANCELLED_EXPANDING",broadcasts.received.get(before).getStringExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_STATUS));
		assertEquals("ERROR_SAVING",broadcasts.received.get(before+1).getStringExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_STATUS));
		// The single EXPANDED broadcast is still the old.json one, so the cancelled expansion
		// replies under another action.
		assertEquals(1,broadcasts.count(EXPANDED));
		assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("cancelled.json").exists());
	}
}
