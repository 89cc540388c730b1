/*
 * Runs on the IntentService worker thread, one request at a time, and answers every request with
 * exactly one local broadcast whose action is the outcome. Only a successful read registers a map.
 */
package com.torvinix.daddy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named in EXTRA_FILENAME and registers its map under that name before it
 * broadcasts LOADED, so AudioCacheService finds it there. The merge-and-delete flag is passed
 * back with the result.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The same name is both the app-private file read here and the key the map is registered
		// under.
		String fileName=intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result=AudioCacheService.LOADER_LOADED;
		try
		{
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.getDefaultCacheSize()));
		}
		catch (FileNotFoundException e)
		{
			// Neither failure registers a map, so these results come with no map under the name.
			result=AudioCacheService.LOADER_FILE_NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result=AudioCacheService.LOADER_ERROR;
		}
		Intent broadcast=new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		// The flag defaults to false when the request lacks it.
		broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
