/*
 * Writes a registered cache map back to its app-private file on the IntentService worker thread
 * and reports SAVER_SAVED or SAVER_ERROR by local broadcast, echoing the file name.
 */
package com.torvinix.daddy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that cache file. It is
 * started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_CHANNEL_ID).setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName=intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cacheMap=AudioCacheService.getCacheMap(fileName);
		// The result starts as an error, so a name with no registered map is reported as
		// SAVER_ERROR without touching the file.
		String result=AudioCacheService.SAVER_ERROR;
		try
		{
			if (cacheMap != null)
			{
				// The map's write holds its lock, so the snapshot cannot change while other
				// threads keep updating items.
				cacheMap.write(getFileStreamPath(fileName));
				result=AudioCacheService.SAVER_SAVED;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Intent broadcast=new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
