/*
 * Runs a background service that keeps a map of remote audio URIs to local cache files, and hands
 * the actual downloading, loading, saving and updating to other services. Requests come in as
 * start intents or as direct calls through the binder. Each helper's result comes back as a local
 * broadcast to one of four inner receivers, which update the shared state and send this service's
 * own broadcasts. The shared state is the current map and its file name, the names being loaded
 * and saved, a queued load, the set of pending download URIs and a count of foreground work.
 * Change and save timestamps decide whether a save is due when that work drains or the service is
 * destroyed.
 */
package com.torvinix.daddy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener
{
	/**
	 * Intent actions and extras shared with the helper services and with listeners. The helper
	 * broadcast names below must equal the strings those services send, because the receivers
	 * registered in onCreate match on them exactly.
	 */
	public static final String EXTRA_FILENAME="com.example.player.extra.FILENAME";
	public static final String EXTRA_FROM_URI="com.torvinix.daddy.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE="com.torvinix.daddy.extra.OVERWRITE";
	private static final String EXTRA_AUTOPLAY="com.example.player.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT="com.example.player.extra.AUTOPLAY_INTENT";
	private static final String ACTION_START="com.example.player.AudioCache.action.START";
	static final String ACTION_SAVE_CACHE="com.example.player.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE="com.example.player.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM="com.example.player.AudioCache.action.SET_ITEM";
	static final String ACTION_DOWNLOAD="com.example.player.AudioCache.action.DOWNLOAD";
	static final String ACTION_DELETE="com.example.player.AudioCache.action.DELETE";
	static final String ACTION_STATUS_CHANGED="com.example.player.AudioCache.broadcast.STATUS_CHANGE";
	static final String ACTION_SAVED="com.example.player.AudioCache.broadcast.SAVED";
	static final String ACTION_LOADED="com.example.player.AudioCache.broadcast.LOADED";
	private static final String ACTION_CANCELLED = "com.example.player.AudioCache.broadcast.CANCELLED";
	private static final String ACTION_ERROR="com.example.player.AudioCache.broadcast.ERROR";
	static final String ACTION_ALREADY_IN_CACHE = "com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String ACTION_DOWNLOADING = "com.example.player.AudioCache.broadcast.DOWNLOADING";
	static final String ACTION_DOWNLOADED = "com.example.player.AudioCache.broadcast.DOWNLOADED";
	static final String ACTION_DELETED = "com.example.player.AudioCache.broadcast.DELETED";
	public static final String EXTRA_STATUS="com.example.player.extra.STATUS";
	public static final String EXTRA_FILE="com.example.player.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE="com.torvinix.daddy.extra.ERROR_MESSAGE";
	public static final String EXTRA_TO_PATH="com.torvinix.daddy.extra.TO_PATH";
	private static final String EXTRA_ONLY_IF_CHANGED="com.example.player.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_TIMESTAMP="com.torvinix.daddy.extra.TIMESTAMP";
	public static final String EXTRA_AUDIO_CACHE_FILENAME="com.example.player.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_MERGE_AND_DELETE="com.example.player.extra.MERGE_AND_DELETE";
	static final String EXTRA_KEY="com.example.player.extra.KEY";
	static final String EXTRA_PATH="com.example.player.extra.PATH";
	private static final String EXTRA_ACCEPT_HEADER="com.torvinix.daddy.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES="com.torvinix.daddy.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES="com.torvinix.daddy.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES="com.torvinix.daddy.extra.TOTAL_BYTES";
	/**
	 * Names used with FileDownloader: one action sent to it to cancel a download, and the
	 * broadcasts it sends back, which FileDownloaderReceiver filters for.
	 */
	private static final String DOWNLOADER_ACTION_CANCEL="com.torvinix.daddy.FileDownloader.action.CANCEL";
	private static final String DOWNLOADER_DOWNLOADED="com.torvinix.daddy.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_DOWNLOADING="com.torvinix.daddy.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_PROGRESS="com.torvinix.daddy.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_CANCELLED="com.torvinix.daddy.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_ERROR="com.torvinix.daddy.FileDownloader.broadcast.ERROR";
	static final String SAVER_SAVED="com.example.player.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_CANCELLED="com.example.player.AudioCacheSaver.broadcast.CANCELLED";
	static final String SAVER_ERROR="com.example.player.AudioCacheSaver.broadcast.ERROR";
	static final String LOADER_LOADED="com.example.player.AudioCacheLoader.broadcast.LOADED";
	static final String LOADER_FILE_NOT_FOUND="com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_CANCELLED="com.example.player.AudioCacheLoader.broadcast.CANCELLED";
	static final String LOADER_ERROR="com.example.player.AudioCacheLoader.broadcast.ERROR";
	static final String UPDATER_SET_DOWNLOADED="com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String UPDATER_SAVED="com.example.player.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_CANCELLED="com.example.player.AudioCacheUpdater.broadcast.CANCELLED";
	static final String UPDATER_ERROR="com.example.player.AudioCacheUpdater.broadcast.ERROR";
	/**
	 * Preferences file that holds one boolean per cache file name, under KEY_NOT_FOUND + name.
	 * markNotFound sets it and mergeCache reads it.
	 */
	private static final String FILENAME_PREFERENCES="AudioCacheService";
	private static final String KEY_NOT_FOUND="notfound_";
	static final String AUDIO_CACHE_CHANNEL_ID="audio_cache";
	/**
	 * Size passed to each AudioCacheMap this service constructs, and returned by
	 * getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE=1024;
	/**
	 * Sent as the accept header of each download request.
	 */
	private static final String MIME_TYPE="audio/*";
	/**
	 * Registry of cache maps by file name. It is static, so it outlives any one service instance.
	 * registerCacheMap creates it lazily as a ConcurrentHashMap, and it stays null until the first
	 * registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Name of a cache file to load once the save in flight ends, or empty when none is queued. The
	 * saver receiver loads and clears it, and loadCache clears it when it starts that same name.
	 */
	private String queuedFile="";

	/**
	 * Handles AudioCacheLoader results. A plain load is acted on only when it names the current
	 * file. A merge-and-delete load folds the registered map for that name into the current data,
	 * deletes the source file and flags it as not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if (LOADER_LOADED.equals(action))
			{
				String fileName=intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0)
				{
					boolean mergeDelete=intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (mergeDelete)
					{
						// merge the loaded cache into the current one, then delete its file
						if (fileName.length() > 0 && !fileName.equals(currentFile))
						{
							// Looks up the map registered under the loaded file's name. With no
							// entry, nothing is merged, deleted or broadcast.
							AudioCacheMap newCache=getCacheMap(fileName);
							if (newCache != null)
							{
								if (newCache != null)
								{
									// The loaded map becomes the current one, so it takes this
									// service's listeners first. The old current map is then
									// passed to its merge.
									newCache.deleteListener=deleteListener;
									newCache.statusListener=cacheListener;
									if (newCache != cacheMap && cacheMap != null)
									{
										newCache.merge(cacheMap);
									}
									cacheMap=newCache;
									// Registered under currentFile, not fileName, because the
									// merged map now backs the current file. The entry under
									// fileName is removed a few steps below.
									registerCacheMap(currentFile, cacheMap);
								}
								File file=getFileStreamPath(fileName);
								String path=file.getAbsolutePath();
								if (file.exists())
								{
									// Deletes the merged source file in the background and ignores
									// the result.
									new FileDeleteTask(result -> {}).execute(path);
								}
								// Flagging the name stops mergeCache from asking the loader for a
								// file that has just been deleted.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && cacheMaps != null)
								{
									cacheMaps.remove(fileName);
								}
								// Moving lastChangeTime past lastSaveTime makes hasUnsavedChanges
								// true, so the merged map is written on the next saveIfChanged.
								lastChangeTime=System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					}
					else
					{
						// A plain load is used only if the file is still current. setCurrentFile
						// with load=true merges the in-memory map into the registered one. A
						// result for a file that is no longer current is dropped.
						if (fileName.equals(currentFile))
						{
							setCurrentFile(fileName, true);
							if (fileName.equals(queuedFile))
							{
								queuedFile="";
							}
							lastChangeTime=System.currentTimeMillis();
							broadcastLoaded(fileName);
							// Clearing loadingFile lets loadCache accept this name again, since it
							// rejects a name equal to loadingFile.
							loadingFile="";
						}
					}
				}
			}
			else if (LOADER_CANCELLED.equals(action))
			{
				String fileName=intent.getStringExtra(EXTRA_FILENAME);
				// Only the load this service is waiting on is reported, so late results for older
				// requests are dropped.
				if (fileName != null && fileName.equals(loadingFile))
				{
					broadcastCancelled(fileName);
					loadingFile="";
				}
			}
			else if (LOADER_FILE_NOT_FOUND.equals(action))
			{
				String fileName=intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeDelete=intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// For a merge, a missing file is flagged so later mergeCache calls skip it, and
				// nothing is broadcast.
				if (mergeDelete)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFile))
				{
					broadcastError();
					loadingFile="";
				}
			}
			else if (LOADER_ERROR.equals(action))
			{
				String fileName=intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeDelete=intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors during a merge are not broadcast and do not flag the file, so a later
				// mergeCache can ask for it again.
				if (!mergeDelete && fileName != null && fileName.equals(loadingFile))
				{
					broadcastError();
					loadingFile="";
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file whose plain load is in flight, or empty. loadCache sets it and the
	 * loader receiver clears it. Merge loads leave it untouched.
	 */
	private String loadingFile;

	/**
	 * Handles AudioCacheSaver results for the name in savingFile. Saved, cancelled and error each
	 * clear savingFile and then start any queued load, so a queued load runs once the save ends,
	 * whatever its outcome.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if (SAVER_SAVED.equals(action))
			{
				String fileName=intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile))
				{
					// Only a successful save moves lastSaveTime, and it takes the time the save
					// started. For example: the save starts at 1000, a status change lands at 1500
					// and the saved broadcast arrives at 2000. lastSaveTime becomes 1000, which is
					// below 1500, so the change still counts as unsaved.
					lastSaveTime=savingTime;
					broadcastSaved(fileName);
					savingFile="";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile="";
					}
				}
			}
			else if (SAVER_CANCELLED.equals(action))
			{
				String fileName=intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastCancelled(fileName);
					savingFile="";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile="";
					}
				}
			}
			else if (SAVER_ERROR.equals(action))
			{
				String fileName=intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile))
				{
					broadcastError();
					savingFile="";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile="";
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name currently being saved, or empty. startSaving refuses a second save of this same name
	 * while it is set.
	 */
	private String savingFile;
	/**
	 * Clock time at which startSaving started the save. It is copied to lastSaveTime on success.
	 */
	private long savingTime;

	/**
	 * Handles FileDownloader broadcasts. Each one carries the cache file name the download was
	 * started for. isCurrent says whether that is still the current file. Events for another file
	 * still update the current map when that map tracks the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			String audioCacheFileName=intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean isCurrent=audioCacheFileName != null && audioCacheFileName.equals(currentFile);
			// True when this download was already settled here, so activeCount must not be lowered
			// a second time.
			boolean alreadyResponded;
			if (DOWNLOADER_DOWNLOADING.equals(action))
			{
				String fromUri=intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						String toPath=intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Marking the URI pending makes downloadFile return early for it until a
						// terminal event removes it.
						markPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if (DOWNLOADER_DOWNLOADED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay)
						{
							// Fires the PendingIntent supplied with the request once the file has
							// landed. A PendingIntent that has been cancelled is ignored.
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e)
								{
									// no way to handle this
								}
							}
						}
						alreadyResponded=false;
						// For the current file the download is always counted down. For another
						// file it is counted down only while the URI is still pending; a URI no
						// longer pending was already removed by another terminal event.
						if (!isCurrent)
						{
							alreadyResponded = !isPending(fromUri);
						}
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							// The set is replaced by null when empty; isPending and markPending
							// both treat null as an empty set.
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (!alreadyResponded)
						{
							// Once the last tracked piece of work ends, the count is clamped at
							// zero, unsaved changes are saved and the foreground notification is
							// removed.
							activeCount--;
							if (activeCount <= 0)
							{
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download started for a different cache file is recorded in that file
					// through AudioCacheUpdater. The updater's result arrives at
					// AudioCacheUpdaterReceiver.
					if (!isCurrent)
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// start the cache updater service to record the download in the other cache file
						if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
						{
							Intent updaterIntent = new Intent(UPDATER_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								updaterIntent.putExtras(intent.getExtras()); // copy all the downloader extras
							}
							// These are put after the copied extras, so they hold the values
							// checked just above.
							updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
							updaterIntent.putExtra(EXTRA_KEY, fromUri);
							updaterIntent.putExtra(EXTRA_PATH, toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if (DOWNLOADER_PROGRESS.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						// Missing extras read as 0. The counts feed the progress bar of the shared
						// builder. For example, 3000000 of 6000000 bytes draws the bar half full.
						long bytesDownloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long bytesTotal = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String file = "";
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (toPath != null)
						{
							// Only the last path segment is shown as the notification text.
							file = getFileNameFromPath(toPath);
						}
						Notification notification = getNotificationBuilder().setContentText(file).setProgress((int) bytesTotal, (int) bytesDownloaded, false).build();
						// Uses the foreground notification's id, so the progress replaces that
						// notification instead of adding another one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if (DOWNLOADER_CANCELLED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						// The status is set whenever the map tracks the URI. activeCount is
						// lowered only for the current file or a pending URI, as in the downloaded
						// case.
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (isCurrent || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeCount--;
							if (activeCount <= 0)
							{
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if (DOWNLOADER_ERROR.equals(action))
			{
				String fromUri=intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						String errorMessage=intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// A message from the downloader is forwarded together with the URI.
						// Without one, the generic error with an empty file name is sent.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent broadcast=new Intent();
							broadcast.setAction(ACTION_ERROR);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							broadcast.putExtra(EXTRA_FILE, fromUri);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							broadcastError();
						}
						if (isCurrent || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeCount--;
							if (activeCount <= 0)
							{
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Clock time of the last status change, load or merge. Compared with lastSaveTime by
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the last save that succeeded. Both timestamps begin at 0, so a new service has
	 * nothing to save.
	 */
	private long lastSaveTime;
	/**
	 * Name of the cache file that cacheMap belongs to, or empty before the first switch. Each
	 * download is tagged with it, so results can be checked against it later.
	 */
	private String currentFile="";
	/**
	 * Turns delete results from a map into DELETED or ERROR broadcasts. It is attached to each map
	 * this service makes current.
	 */
	private AudioCacheMap.DeleteListener deleteListener=new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onFileDeleted(String item, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(item, path);
			}
			else
			{
				broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	private AudioCacheMap cacheMap=new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
	/**
	 * URIs with a download in flight, or null when there are none. downloadFile and the
	 * DOWNLOADING broadcast add URIs; terminal events remove them.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Optional extra listener. cacheListener forwards each status change to it after broadcasting,
	 * and null means only the broadcast is sent.
	 */
	private ItemStatusListener statusListener;

	private void broadcastSaved(String fileName)
	{
		// The broadcast helpers send through LocalBroadcastManager with CATEGORY_DEFAULT. A
		// receiver gets them only if its filter names both the action and that category.
		Intent broadcast=new Intent();
		broadcast.setAction(ACTION_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent broadcast=new Intent();
		broadcast.setAction(ACTION_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent broadcast=new Intent();
		broadcast.setAction(ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastErrorMessage(String fileName, String message)
	{
		Intent broadcast=new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_FILE, fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastError()
	{
		Intent broadcast=new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty EXTRA_FILE and no message. broadcastErrorMessage sets
		// both.
		broadcast.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ALREADY_IN_CACHE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastStatusChange(String fileName, CacheItem.Status status)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_STATUS_CHANGED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, a plain string extra.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILE, fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Status listener set on each current map. Every change updates lastChangeTime, which is what
	 * lets a later saveIfChanged write the file.
	 */
	private ItemStatusListener cacheListener=new ItemStatusListener()
	{
		@Override
		public void onStatusChanged(String fileName, CacheItem.Status status)
		{
			lastChangeTime=System.currentTimeMillis();
			broadcastStatusChange(fileName, status);
			if (statusListener != null)
			{
				statusListener.onStatusChanged(fileName, status);
			}
		}
	};
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts foreground work in flight. Each downloadFile call that starts a downloader raises
	 * it. Each terminal downloader or updater event for a tracked download lowers it. When it
	 * reaches zero it is clamped there, unsaved changes are written and the foreground
	 * notification is removed.
	 */
	private int activeCount;

	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	//region service lifecycle

	private void showForegroundNotification(Notification notification)
	{
		// Each call raises activeCount. Repeated calls post the same notification id, so only one
		// notification is shown however many downloads run.
		activeCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	public AudioCacheService()
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder built around this instance, so bound clients can
		// call its public methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the framework call onRebind, instead of onBind, when clients bind
		// again later.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager=LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// IMPORTANCE_LOW keeps download progress from making sound.
			NotificationChannel notificationChannel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		cacheMap.statusListener=cacheListener;
		if (downloaderReceiver==null)
		{
			IntentFilter filter=new IntentFilter(DOWNLOADER_DOWNLOADED);
			filter.addAction(DOWNLOADER_DOWNLOADING);
			filter.addAction(DOWNLOADER_PROGRESS);
			filter.addAction(DOWNLOADER_CANCELLED);
			filter.addAction(DOWNLOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver=new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver==null)
		{
			IntentFilter filter=new IntentFilter(SAVER_SAVED);
			filter.addAction(SAVER_CANCELLED);
			filter.addAction(SAVER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver=new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Empty means no save is in flight, so the first save of any name can start.
				savingFile="";
			}
		}
		if (loaderReceiver==null)
		{
			IntentFilter filter=new IntentFilter(LOADER_LOADED);
			filter.addAction(LOADER_FILE_NOT_FOUND);
			filter.addAction(LOADER_CANCELLED);
			filter.addAction(LOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver=new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile="";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(UPDATER_SAVED);
			filter.addAction(UPDATER_CANCELLED);
			filter.addAction(UPDATER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver=null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver=null;
		}
		saveIfChanged();
		if (cacheMap != null)
		{
			cacheMap.statusListener=null;
			cacheMap.deleteListener=null;
		}
		cacheMap=null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the intent action. Save and load fall back to currentFile when no name is
		// given. START_NOT_STICKY keeps the system from restarting the service with a null intent
		// after killing it.
		String action=intent.getAction();
		if (action.equals(ACTION_START))
		{
			// NOOP
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String theFile=intent.getStringExtra(EXTRA_FILENAME);
			if ((theFile == null || theFile.length() == 0) && (currentFile != null && currentFile.length() > 0))
			{
				theFile = currentFile;
			}
			// With this extra set, the save starts only when lastChangeTime is later than
			// lastSaveTime.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (onlyIfChanged)
			{
				if (hasUnsavedChanges())
				{
					saveCache(theFile);
				}
			}
			else
			{
				saveCache(theFile);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String theFile=intent.getStringExtra(EXTRA_FILENAME);
			if ((theFile == null || theFile.length() == 0) && (currentFile != null && currentFile.length() > 0))
			{
				theFile=currentFile;
			}
			loadCache(theFile);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			// NOOP
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			// The download target comes from EXTRA_FROM_URI, and autoplay settings are passed
			// through to downloadFile.
			String theFile = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			downloadFile(theFile, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String theFile = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(theFile);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	//endregion

	//region loading
	static String getFileNameFromPath(String toPath)
	{
		// Returns the text after the last '/'. If there is no '/', it uses the last '\'. For
		// example, /data/cache/a.mp3 gives a.mp3, C:\x\b.ogg gives b.ogg, song stays song, a path
		// ending in '/' gives an empty string, and null gives an empty string.
		if (toPath == null) return "";
		int index = toPath.lastIndexOf('/');
		if (index < 0) index = toPath.lastIndexOf('\\');
		String file = "";
		if (index >= 0) file = toPath.substring(index + 1);
		else file = toPath;
		return file;
	}

	private static void markNotFound(Context context, String fileName)
	{
		// Null or empty names are ignored. apply() writes the flag in the background, but later
		// reads in this process already see it.
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences saveFile = context.getSharedPreferences(FILENAME_PREFERENCES, MODE_PRIVATE);
			if (saveFile != null)
			{
				SharedPreferences.Editor editor = saveFile.edit();
				if (editor != null)
				{
					editor.putBoolean(KEY_NOT_FOUND + fileName, true);
					editor.apply();
				}
			}
		}
	}

	final void loadCache(String fileName)
	{
		// Starts AudioCacheLoader for the name unless the name is empty or already loading. The
		// result returns to AudioCacheLoaderReceiver.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile))
		{
			Intent intent=new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			loadingFile=fileName;
			startService(intent);
			// Clearing a matching queued name keeps the saver receiver from loading the same file
			// a second time.
			if (fileName.equals(queuedFile))
			{
				queuedFile="";
			}
		}
	}

	// loads another cache file to merge it into the current one, unless it was marked as not found
	public final void mergeCache(String fileName)
	{
		// fileName must not be null. Names flagged as not found, and the current file, are
		// skipped. The loader's answer comes back with EXTRA_MERGE_AND_DELETE set.
		if (fileName.length() > 0)
		{
			boolean notFound = false;
			SharedPreferences saveFile = getSharedPreferences(FILENAME_PREFERENCES, MODE_PRIVATE);
			if (saveFile != null)
			{
				notFound = saveFile.getBoolean(KEY_NOT_FOUND + fileName, false);
			}
			if (!notFound && !fileName.equals(currentFile))
			{
				Intent intent=new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, fileName);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}
	//endregion

	//region saving
	// non-service methods involved with saving
	public static AudioCacheMap getCacheMap(String fileName)
	{
		// Returns null for a null or empty name, before any registration, or when the name has no
		// entry.
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps != null)
			{
				return cacheMaps.get(fileName);
			}
		}
		return null;
	}

	public static void registerCacheMap(String fileName, AudioCacheMap newCache)
	{
		// Null or empty names are ignored. A null map removes the entry, since ConcurrentHashMap
		// does not accept null values.
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (newCache != null)
				{
					cacheMaps.put(fileName, newCache);
				}
				else
				{
					cacheMaps.remove(fileName);
				}
			}
		}
	}
	// end non-service methods involved with saving

	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged()
	{
		// Saves under currentFile. While that is empty, startSaving does nothing.
		if (hasUnsavedChanges())
		{
			saveCache(currentFile);
		}
	}

	private void saveCache(String fileName)
	{
		// Whatever name is given, the map saved is the current one.
		startSaving(fileName, cacheMap);
	}

	private void startSaving(String fileName, AudioCacheMap cache)
	{
		// Ignores an empty name, a null map, or a save of the name already being saved. Starting a
		// save of a different name replaces savingFile, so the saver receiver no longer matches
		// results for the earlier save.
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile))
		{
			Intent intent=new Intent(this, AudioCacheSaver.class);
			// The map is registered under the name before the saver starts, because the intent
			// carries only the name.
			registerCacheMap(fileName, cache);
			intent.putExtra(EXTRA_FILENAME, fileName);
			savingFile=fileName;
			savingTime=System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}
	//endregion

	//region switching
	public final void switchCurrentFile(String fileName)
	{
		// fileName must not be null. Switching to the current name does nothing. With no current
		// file yet, the new name is loaded into the existing map. Otherwise the old map is saved
		// under its own name, and setCurrentFile without load either takes the map registered for
		// the new name or starts a fresh map and loads the file into it.
		if (fileName.length() > 0)
		{
			if (cacheMap != null)
			{
				if (fileName.equals(currentFile))
				{
					return;
				}
				if (currentFile == null || currentFile.length() <= 0)
				{
					setCurrentFile(fileName, true);
					return;
				}
				// Registering keeps the old map reachable by name after cacheMap is replaced. The
				// saver uses it, and a later switch back finds it through getCacheMap.
				registerCacheMap(currentFile, cacheMap);
				saveCache(currentFile);
			}
			setCurrentFile(fileName, false);
		}
	}

	private void setCurrentFile(String fileName, boolean load)
	{
		AudioCacheMap newCache = getCacheMap(fileName);
		// With no map registered for the name, the map in memory (on a load) or a fresh one is
		// registered and the loader reads the file. The LOADED broadcast then merges it in
		// through setCurrentFile(name, true).
		if (newCache == null)
		{
			// On a load, an existing map is kept so its items survive into the registered map. A
			// plain switch, or a missing map, gets a fresh one.
			if (!load || cacheMap == null)
			{
				cacheMap=new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			}
			cacheMap.statusListener=cacheListener;
			registerCacheMap(fileName, cacheMap);
			loadCache(fileName);
		}
		else
		{
			newCache.deleteListener=deleteListener;
			newCache.statusListener=cacheListener;
			// On a load, the in-memory map is merged into the registered one. A plain switch uses
			// the registered map as it is.
			if (load && cacheMap != null && newCache != cacheMap)
			{
				newCache.merge(cacheMap);
			}
			cacheMap=newCache;
		}
		currentFile=fileName;
	}
	//endregion

	//region downloading and file management
	final boolean isPending(String fromUri)
	{
		// False for a null URI or when no downloads are pending.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	private void markPending(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	public final boolean download(String fromUri)
	{
		// Starts a download without overwrite or autoplay, with the same results as downloadFile.
		return downloadFile(fromUri, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused. Callers change only the text and the progress, so other settings
		// stay as set here for every notification built from it.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), AUDIO_CACHE_CHANNEL_ID).
					setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).
					setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Returns true when the URI is already pending, or is cached with its file on disk and
		// overwrite is off, or a new download was started. Returns false for a null or empty URI,
		// no current map, or no network.
		if (isPending(fromUri)) // check to see whether the file is already downloading
		{
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			if (!overwrite && cacheMap.isCached(fromUri)) // avoid downloading twice
			{
				String toPath = cacheMap.getPath(fromUri);
				// A URI marked as cached whose file is gone falls through to a new download.
				if (new File(toPath).exists())
				{
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}
			if (NetworkUtils.isNetworkAvailable(this)) // check to see whether the network is available
			{
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Shows the notification before the work starts, and raises activeCount by one for
				// this download.
				showForegroundNotification(notification);
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				File cacheDir=new File(cacheMap.getDirectory());
				// The cache directory is created before the path for this URI is chosen and stored
				// in the map.
				cacheDir.mkdirs();
				String toPath=cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri, toPath);
				Intent intent=new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, MIME_TYPE);
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Tags the request with the current file, so the receiver can tell whether the
				// user switched files before the result came back.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
				startService(intent);
				// The URI is marked pending after the downloader starts. The DOWNLOADING broadcast
				// marks it again, which the set absorbs.
				markPending(fromUri);
				return true;
			}
		}
		return false;
	}

	public final void cancelDownload(String fromUri)
	{
		// Only QUEUED or DOWNLOADING items are sent a cancel. The downloader's CANCELLED broadcast
		// then sets the status and lowers activeCount.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.Status prevStatus = cacheMap.getStatus(fromUri);
			if (prevStatus == CacheItem.Status.QUEUED || prevStatus == CacheItem.Status.DOWNLOADING)
			{
				Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}
		}
	}

	public final boolean deleteCache(String fromUri)
	{
		// Returns true whenever the URI is cached and the network check passes, whether the file
		// is deleted later, was already missing, or has no path. Otherwise returns false.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isNetworkAvailable(this))
		{
			if (cacheMap.isCached(fromUri))
			{
				String path=cacheMap.getPath(fromUri);
				if (path != null && path.length() > 0)
				{
					if (new File(path).exists())
					{
						// The map is captured in a local, so the callback updates the map that was
						// current when the delete was requested.
						AudioCacheMap deleteMap=cacheMap;
						new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onResult(boolean result)
							{
								// This callback runs after the asynchronous delete, so it updates
								// the map that was current when the delete was asked for.
								if (result)
								{
									deleteMap.setCached(fromUri, false);
									deleteMap.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								}
								else
								{
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					}
					else
					{
						// A missing file counts as already deleted. The entry is reset at once and
						// no DELETED broadcast is sent.
						cacheMap.setCached(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final void setSaved(String fromUri, boolean state)
	{
		// This setter and the ones after it forward to the current map, and do nothing when it is
		// null, as after onDestroy.
		if (cacheMap != null)
		{
			cacheMap.setCached(fromUri, state);
		}
	}

	public final void setProgress(String fromUri, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(fromUri, progress);
		}
	}

	public final void setStatus(String fromUri, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(fromUri, status);
		}
	}

	public final void setProgressStatus(String fromUri, int progress, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgressAndStatus(fromUri, progress, status);
		}
	}

	public final CacheItem getCacheItem(String fromUri)
	{
		// With no map, an empty item from CacheItem.createEmpty is returned instead of null.
		CacheItem item = null;
		if (cacheMap != null)
		{
			item = cacheMap.getItem(fromUri);
		}
		else
		{
			item = CacheItem.createEmpty();
		}
		return item;
	}

	public final boolean isTracked(String fromUri)
	{
		// These queries answer false or an empty string when there is no current map.
		if (cacheMap != null)
		{
			return cacheMap.contains(fromUri);
		}
		return false;
	}

	public final boolean isCached(String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(fromUri);
		}
		else
		{
			return false;
		}
	}

	public final String getCachePath(String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(fromUri);
		}
		else
		{
			return "";
		}
	}

	public final String getCacheDirectory()
	{
		if (cacheMap != null)
		{
			return cacheMap.getDirectory();
		}
		else
		{
			return "";
		}
	}

	public final String getCacheFileName(String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.getFileName(fromUri);
		}
		else
		{
			return "";
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another cache file. A saved
	 * result fires autoplay and broadcasts DOWNLOADED even when the URI is not pending here. Only
	 * pending URIs lower activeCount, so each download is counted down once.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (UPDATER_SAVED.equals(action))
			{
				String rawUrl = intent.getStringExtra(EXTRA_KEY);
				if (rawUrl != null && rawUrl.length() > 0)
				{
					String path = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e)
							{
								// without a system-provided alternative, we have no way to handle this
							}
						}
					}
					// If the current map did not track the URI, the downloader receiver skipped
					// its count-down and the URI is still pending, so it is settled here.
					if (isPending(rawUrl))
					{
						pendingDownloads.remove(rawUrl);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
						broadcastDownloaded(rawUrl, path);
						activeCount--;
						if (activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
						// Returning here keeps DOWNLOADED from being broadcast a second time
						// below.
						return;
					}
					broadcastDownloaded(rawUrl, path);
				}
			}
			else if (UPDATER_CANCELLED.equals(action))
			{
				String rawUrl = intent.getStringExtra(EXTRA_KEY);
				// Cancelled and error results change nothing unless the URI is still pending. Then
				// they remove it and lower the count in the same way.
				if (rawUrl != null && rawUrl.length() > 0 && isPending(rawUrl))
				{
					pendingDownloads.remove(rawUrl);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
					activeCount--;
					if (activeCount <= 0)
					{
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if (UPDATER_ERROR.equals(action))
			{
				String rawUrl = intent.getStringExtra(EXTRA_KEY);
				if (rawUrl != null && rawUrl.length() > 0 && isPending(rawUrl))
				{
					pendingDownloads.remove(rawUrl);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
					activeCount--;
					if (activeCount <= 0)
					{
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	//endregion
}
