/*
 * Any other action ends without a broadcast. The map to change is the registered one first, then
 * the one read from the file, then a new empty map. The item is marked and the whole map is
 * written back to the file, and UPDATER_SAVED or UPDATER_ERROR is broadcast.
 */
package com.torvinix.daddy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the item under
 * EXTRA_KEY gets EXTRA_PATH and is marked cached and DOWNLOADED. The result carries the request's
 * extras back. It is started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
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
		if (!AudioCacheService.UPDATER_SET_DOWNLOADED.equals(intent.getAction()))
		{
			return;
		}
		String fileName=intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key=intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String result=AudioCacheService.UPDATER_SAVED;
		try
		{
			// A map still registered under the name is newer than its file.
			AudioCacheMap cacheMap=AudioCacheService.getCacheMap(fileName);
			if (cacheMap == null)
			{
				try
				{
					cacheMap=AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.getDefaultCacheSize());
				}
				catch (FileNotFoundException e)
				{
					// A missing file is not an error: the item starts a new map, and the write
					// below creates the file.
					cacheMap=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// setPath and setCached create the item if the key is absent, and they may evict the
			// eldest entry when the map is full.
			cacheMap.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			cacheMap.setCached(key, true);
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			cacheMap.write(getFileStreamPath(fileName));
		}
		catch (IOException e)
		{
			// Any read or write failure other than a missing file ends here.
			e.printStackTrace();
			result=AudioCacheService.UPDATER_ERROR;
		}
		Intent broadcast=new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
