/*
 * Keeps one MediaPlayer for the service's life and gives it a new source on every play request.
 * The playlist is a static field that the player sets when it shows a playlist, so an index is
 * resolved against whichever playlist was set last.
 */
package com.torvinix.daddy;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the playlist managers hand it. ACTION_PLAY plays the item at
 * EXTRA_INDEX, from EXTRA_PATH when the player gives a cached file, else from its URL.
 * ACTION_PAUSE pauses it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
	static final String ACTION_PLAY = "com.torvinix.daddy.AudioService.action.PLAY";
	static final String ACTION_PAUSE = "com.torvinix.daddy.AudioService.action.PAUSE";
	static final String EXTRA_INDEX = "com.torvinix.daddy.AudioService.extra.INDEX";
	static final String EXTRA_PATH = "com.torvinix.daddy.AudioService.extra.PATH";
	/**
	 * Volatile, so a playlist set on any thread is seen by onStartCommand.
	 */
	private static volatile Playlist playlist;
	MediaPlayer mediaPlayer;

	static void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is possible on restart; it and unknown actions fall through to
		// START_NOT_STICKY and do nothing.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action))
		{
			Playlist current = playlist;
			int index = intent.getIntExtra(EXTRA_INDEX, -1);
			if (current != null && index >= 0 && index < current.items.size())
			{
				String path = intent.getStringExtra(EXTRA_PATH);
				// An empty path counts as none, so the track's URL is used.
				play(path != null && path.length() > 0 ? path : current.items.get(index).file);
			}
		}
		else if (ACTION_PAUSE.equals(action) && mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
		}
		return START_NOT_STICKY;
	}

	private void play(String source)
	{
		if (mediaPlayer == null)
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(this);
		}
		// reset returns a used player to its idle state, which setDataSource needs; prepareAsync
		// then prepares off the main thread and onPrepared starts playback.
		mediaPlayer.reset();
		try
		{
			mediaPlayer.setDataSource(source);
			mediaPlayer.prepareAsync();
		}
		catch (IOException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		player.start();
	}

	@Override
	public void onDestroy()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}
}
