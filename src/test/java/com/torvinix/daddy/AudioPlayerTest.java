/*
 * Robolectric tests of the AudioPlayer activity, using a bound cache service and a local HTTP
 * server. They cover the track list built from arrays or read from a saved playlist, the download
 * and delete button, the info dialog or error toast, artwork loading and the play button. Most
 * tests first write a playlist of loopback tracks, so the activity reads it instead of building
 * one from resources. Results arrive later, so tests wait on views or fields with Services.await.
 */
package com.torvinix.daddy;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest
{
	private Loopback server;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<AudioPlayer> controller;
	private AudioPlayer player;

	@Before
	public void setUp() throws IOException
	{
		server=new Loopback();
		// Clears any map registered for the player's cache file, so no cached state carries over
		// from another test.
		AudioCacheService.registerCacheMap(AudioPlayer.CACHE_FILE,null);
		cache=Services.bindCacheService();
	}

	@After
	public void tearDown()
	{
		// controller is set only by start, so every test has to call start before it ends.
		controller.destroy();
		cache.destroy();
		server.close();
	}

	/**
	 * Saves a playlist of two loopback tracks, as an earlier run of the player would have.
	 */
	private void savePlaylist() throws IOException
	{
		Playlist playlist=new Playlist();
		playlist.id="audio_player";
		// The cover is on the loopback server, so artwork fetches show up in server.requests.
		playlist.defaultImage=server.url("/cover.png");
		playlist.items.add(new AudioItem(server.url("/one.mp3"),"Loopback One","The first track","audio/mpeg"));
		playlist.items.add(new AudioItem(server.url("/two.mp3"),"Loopback Two","The second track","audio/mpeg"));
		// Written through PlaylistFile, the same format the activity reads when it starts.
		new Playlist.PlaylistFile(playlist).write(RuntimeEnvironment.getApplication(),AudioPlayer.PLAYLIST_FILE);
	}

	private void start()
	{
		controller=Robolectric.buildActivity(AudioPlayer.class).setup();
		player=controller.get();
		// setup brings the activity to resumed, but the playlist and the service binding arrive
		// later, so start waits for both.
		Services.await(()->player.playlist!=null&&player.cacheService!=null);
	}

	private ListView tracks()
	{
		return player.findViewById(R.id.tracks);
	}

	private String text(int id)
	{
		return ((Button)player.findViewById(id)).getText().toString();
	}

	private void select(int position)
	{
		shadowOf(tracks()).performItemClick(position);
	}

	private String trackPath(int position)
	{
		return player.cacheService.getCachePath(player.playlist.items.get(position).file);
	}

	@Test
	public void listsThePlaylistFromTheArraysOrTheSavedFile() throws IOException
	{
		start();
		// With no saved file, the list is built from resources and holds these two titles.
		assertEquals(2,tracks().getAdapter().getCount());
		assertEquals("Morning Walk",tracks().getAdapter().getItem(0));
		assertEquals("Evening Tide",tracks().getAdapter().getItem(1));
		// The playlist built from resources is saved on the first start.
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(AudioPlayer.PLAYLIST_FILE).exists());
		// Up has to be consumed and has to finish the player.
		assertTrue(shadowOf(player).clickMenuItem(android.R.id.home));
		assertTrue(player.isFinishing());
		// Destroyed here because the next start replaces controller, and tearDown destroys only
		// the newer one.
		controller.destroy();

		savePlaylist();
		start();
		// A saved playlist takes precedence over the arrays.
		assertEquals("Loopback Two",tracks().getAdapter().getItem(1));
	}

	@Test
	public void downloadButtonFetchesTheTrackThenDeletesIt() throws IOException
	{
		savePlaylist();
		start();
		select(0);
		assertEquals("Loopback One",((android.widget.TextView)player.findViewById(R.id.track_title)).getText().toString());
		assertEquals("Download",text(R.id.download));
		player.findViewById(R.id.download).performClick();
		// The button label changes to Delete once the track is cached.
		Services.await(()->text(R.id.download).equals("Delete"));
		File file=new File(trackPath(0));
		// 3000 bytes is the length of the loopback body for one.mp3.
		assertEquals(3000,file.length());

		player.findViewById(R.id.download).performClick();
		// A second click deletes the file and brings back the Download label.
		Services.await(()->text(R.id.download).equals("Download"));
		assertFalse(file.exists());
	}

	@Test
	public void infoShowsTagsOrTitleAndDescriptionOrAToast() throws IOException
	{
		savePlaylist();
		start();
		select(1);
		player.findViewById(R.id.track_info).performClick();
		Services.await(()->player.infoShown);
		// Track 1 is not downloaded, so the info shows only the title and description, and lines
		// for empty tags are left out.
		assertEquals("Title: Loopback Two\nDescription: The second track",shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		select(0);
		player.findViewById(R.id.download).performClick();
		Services.await(()->text(R.id.download).equals("Delete"));
		// The shadow retriever returns these tags for the cached file's path.
		ShadowMediaMetadataRetriever.addMetadata(trackPath(0),MediaMetadataRetriever.METADATA_KEY_ARTIST,"Ann Artist");
		ShadowMediaMetadataRetriever.addMetadata(trackPath(0),MediaMetadataRetriever.METADATA_KEY_ALBUM,"First Album");
		ShadowMediaMetadataRetriever.addMetadata(trackPath(0),MediaMetadataRetriever.METADATA_KEY_GENRE,"Folk");
		// Reset, so the wait below sees the new dialog and not the first one.
		player.infoShown=false;
		player.findViewById(R.id.track_info).performClick();
		Services.await(()->player.infoShown);
		AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Tags fill the lines between the title and the description, in the order artist, album,
		// genre.
		assertEquals("Title: Loopback One\nArtist: Ann Artist\nAlbum: First Album\nGenre: Folk\nDescription: The first track",shadowOf(dialog).getMessage().toString());

		// setDataSource now throws for that path, so the lookup fails and the toast is shown.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(trackPath(0)),new IllegalArgumentException("unreadable"));
		player.findViewById(R.id.track_info).performClick();
		Services.await(()->ShadowToast.getLatestToast()!=null);
		assertEquals(player.getString(R.string.unable_to_get_track_info),ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void artworkIsFetchedOnceAndShown() throws IOException
	{
		savePlaylist();
		start();
		ImageView artwork=player.findViewById(R.id.artwork);
		select(0);
		Services.await(()->artwork.getDrawable()!=null);
		// The cover is stored as cover.png in the app's cache directory, and that path is recorded
		// through onArtworkPath.
		assertEquals(new File(player.getCacheDir(),"cover.png").getAbsolutePath(),player.artworkPath);

		// Cleared, so the wait below sees the path being set again for track 1.
		player.artworkPath=null;
		select(1);
		Services.await(()->player.artworkPath!=null);
		// Both tracks share one cover and the server saw one request, so the second select used
		// the stored file.
		assertEquals(1,server.requests.get());
		assertNotNull(artwork.getDrawable());
	}

	@Test
	public void playStartsTheAudioServiceForTheSelectedTrack() throws IOException
	{
		savePlaylist();
		start();
		select(1);
		player.findViewById(R.id.play_pause).performClick();
		Intent play=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AudioService.ACTION_PLAY,play.getAction());
		assertEquals(AudioService.class.getName(),play.getComponent().getClassName());
		// The start intent carries the selected position, 1, as its index extra.
		assertEquals(1,play.getIntExtra(AudioService.EXTRA_INDEX,-1));
		// The label changes to Pause right after the click, without waiting for the service.
		assertEquals("Pause",text(R.id.play_pause));
	}
}
