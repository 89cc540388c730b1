/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome to the app through local
 * broadcasts. Every step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll progress through the static readStatus helpers. A
 * loaded or expanded playlist is handed to AudioService and kept in the static currentPlaylist,
 * which a later expand or save reads. Cancellation arrives through onStartCommand on the main
 * thread, so it can flag the running loader or expander while onHandleIntent is still busy.
 */
package com.torvinix.daddy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587437641_a73dfc8189_PlaylistManager extends IntentService 
{
	/**
	 * Shared by the action, preference and extra names; changing it also renames the preference
	 * file, so a previously stored status would no longer be found.
	 */
	private static final String PACKAGE_PREFIX = "com.example.player.";
	public static final String ACTION_PREFIX = PACKAGE_PREFIX + "Audioplayer_1587437641_a73dfc8189.PlaylistManager.";
	private static final String PREFERENCES_NAME = PACKAGE_PREFIX + "Audioplayer_1587437641_a73dfc8189.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	protected static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String STATUS_KEY = "STATUS";
	public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Static because an IntentService instance is destroyed once its queue empties; this keeps the
	 * last loaded or expanded playlist for later EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent uses them on the worker thread; loader holds whichever file task, load or
	 * save, ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the stored status, read when broadcasts fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1587437641_a73dfc8189_PlaylistManager() 
	{
		super("Audioplayer_1587437641_a73dfc8189_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Keep a reference to local broadcast manager so it can be used efficiently without calling iteratively.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file that opens is read
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audioplayer_1587437641_a73dfc8189_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1587437641_a73dfc8189_PlaylistManager.class);
		intent.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the last status saved to the shared preferences.
	 * 
	 * @param contextWrapper Android Context from which application SharedPreferences can be obtained.
	 * @return the saved status, or UNKNOWN if none was saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Preferences, not the field, are read so the answer is available to callers without a
		// service instance and lasts after the service stops.
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (settings != null)
		{
			if (settings.contains(STATUS_KEY))
			{
				String statusStr = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// The stored string must be a PlaylistStatus constant name, since valueOf rejects
				// any other value.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reflects the last setStatus call by any instance, which may be from a service that has
		// since stopped.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Stop an in progress file load or expand so that it terminates more quickly.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left running; a load is stopped by setting the task state
		// directly, while the expander has its own cancel method.
		if (status != PlaylistStatus.SAVING // Allow saving to proceed momentarily unhindered.
				&& loader != null
				&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Load the playlist from file.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_FILENAME);
				// Without the extra the limit is one day: 1440 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1440 * 60 * 1000L);
				
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation is checked before the result, so a cancel takes priority over a
					// non-null playlist and is reported as CANCELLED_LOADING.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						// The status left by loadPlaylist, such as STALE or NOT_FOUND, travels in
						// EXTRA_STATUS so receivers can tell why nothing was loaded.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else
				{
					// Invalid filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist made current by an earlier load or expand, or by
				// setCurrentPlaylist.
				Playlist playlist = getCurrentPlaylist();
				
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// Each array id defaults to 0; callers must supply all four, since
					// getStringArray cannot resolve a missing resource.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					
					// Checked before the expander is built, and the return skips the result
					// broadcasts below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}		
					else if (playlist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							expander = createExpander(playlist.id, playlist.codeId);
							
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesArrayId);
								final String[] titles = resources.getStringArray(titlesArrayId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayId);
								final String[] types = resources.getStringArray(typesArrayId);

								expanded = expandPlaylist(playlist, files, titles, descriptions, types);
							}
						}
					}
					
					// The expansion may have been cancelled while it was running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, and the broadcast below makes it
						// current.
						AudioService.setPlaylist(expanded);
						
						if (expanded != null)
						{
							broadcastPlaylistExpanded(expanded);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED,
						// then SAVED or an error.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Save the current playlist to file.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = getCurrentPlaylist();
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here.
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		// Stored in the field before opening so a cancel from onStartCommand or onDestroy can
		// reach the task while it runs.
		loader = new Playlist.PlaylistFile();
		
		if (loader != null)
		{
			try
			{
				// Taken before open so the time spent opening does not add to the file's age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed())
				{					
					final long fileAge = now - loader.timestamp;
					
					// Example: with the one-day limit, a file stamped 90,000,000 ms ago is STALE
					// and null is returned; a timestamp in the future gives a negative age and is
					// also STALE.
					if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// currentPlaylist is set later, by broadcastPlaylistLoaded, only when the
						// load is not reported as cancelled.
						AudioService.setPlaylist(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private Playlist.PlaylistExpander createExpander(String playlistId, final String codeId)
	{
		return new Playlist.PlaylistExpander(playlistId, codeId);
	}
	
	private Playlist expandPlaylist(final Playlist playlist, final String[] files, final String[] titles, final String[] descriptions, final String[] types)
	{
		// Uses the expander that onHandleIntent stored, so createExpander must run before this;
		// metadata is copied from the current playlist before the new tracks are added.
		final Playlist.PlaylistExpander expander = this.expander;
		expander.name = playlist.name;
		expander.title = playlist.title;
		expander.description = playlist.description;
		expander.category = playlist.category;
		return expander.addTracks(files, titles, descriptions, types).build();
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader with a writer for this playlist; because status is SAVING, onDestroy
			// leaves it alone, though a CANCEL intent still marks it cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			
			if (loader == null)
			{
				return;
			}
			
			boolean saved = false;
			
			try 
			{
				loader.write(this, filename);
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		
			if (!saved)
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
			else
			{
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field is updated before the preference so broadcasts built right after see the same
		// value.
		this.status = status;
		writeStatusPref(STATUS_KEY, status);
	}

	private void writeStatusPref(String statusKey, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
				
			if (editor != null)
			{
				editor.putString(statusKey, status.name());
				// commit writes synchronously on the worker thread, so readStatus elsewhere sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		// Instantiate the action to be broadcast.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlist != null)
		{
			// Set before sending so receivers that call getCurrentPlaylist get the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		// Broadcast Intent to all receivers in this app.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		// Instantiate the action to be broadcast.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		// Instantiate the action to be broadcast.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (playlist != null)
		{
			// Makes the expanded playlist current, so a later SAVE or EXPAND uses it.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		// Broadcast Intent to all receivers in this app.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		// Instantiate the action to be broadcast.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		// Broadcast Intent to all receivers in this app.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		// Instantiate the action to be broadcast.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, which is why each caller sets the specific error or cancel
		// status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// a load or expand already running in onHandleIntent.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// Stays true for the rest of this instance, so later LOAD or EXPAND requests
				// handled by it report cancellation.
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still handed to the superclass, which queues it for onHandleIntent
		// like any other.
		return super.onStartCommand(intent, flags, startId);
	}
}
