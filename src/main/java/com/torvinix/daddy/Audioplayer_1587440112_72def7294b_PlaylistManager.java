/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. The current PlaylistStatus is kept in a field and also in private
 * shared preferences, so other components can poll it through readStatus and the is... helpers.
 * onHandleIntent dispatches on the action. Load and expand results go into the static
 * loadedPlaylist and to AudioService, so an expand or save only has data after a load or
 * setLoadedPlaylist. A cancel intent is handled early, in onStartCommand, by flagging the running
 * file or expander task.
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

public class Audioplayer_1587440112_72def7294b_PlaylistManager extends IntentService
{
	static private final String PREFS_NAME="com.example.daddy.Audioplayer_1587440112_72def7294b.PlaylistManager";
	static private final String PREF_STATUS="STATUS";
	static private final String PREFIX="com.example.daddy.Audioplayer_1587440112_72def7294b.PlaylistManager.";
	static private final String EXTRA_PREFIX="com.example.daddy.PlaylistManager.extra.";
	static private final String ACTION_LOAD_PLAYLIST=PREFIX+"action.LOAD";
	static public final String ACTION_EXPAND_PLAYLIST=PREFIX+"action.EXPAND";
	static private final String ACTION_SAVE_PLAYLIST=PREFIX+"action.SAVE";
	static private final String ACTION_CANCEL=PREFIX+"action.CANCEL";
	static private final String ACTION_PLAYLIST_LOADED=PREFIX+"broadcast.PLAYLIST_LOADED";
	static private final String ACTION_PLAYLIST_NOT_LOADED=PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static public final String ACTION_PLAYLIST_SAVED=PREFIX+"broadcast.PLAYLIST_SAVED";
	static public final String ACTION_PLAYLIST_EXPANDED=PREFIX+"broadcast.PLAYLIST_EXPANDED";
	static public final String ACTION_PLAYLIST_ERROR=PREFIX+"broadcast.ERROR";
	static public final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
	static public final String EXTRA_STATUS=EXTRA_PREFIX+"STATUS";
	static public final String EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME";
	static public final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	static public final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	static public final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	/**
	 * Returns UNKNOWN when no status has been stored yet. Any other stored string goes through
	 * PlaylistStatus.valueOf, which throws if the string is not one of its names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences preferences=contextWrapper.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if(preferences!=null&&preferences.contains(PREF_STATUS))
			status=PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static public String getPrefix()
	{
		return PREFIX;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status=readStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status=readStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING);
	}

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist survives between service instances; an IntentService stops itself
	 * once its queue is empty.
	 */
	static private Playlist loadedPlaylist;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context,String filename)
	{
		Intent intent=new Intent(Audioplayer_1587440112_72def7294b_PlaylistManager.ACTION_LOAD_PLAYLIST,null,context,Audioplayer_1587440112_72def7294b_PlaylistManager.class);
		intent.putExtra(Audioplayer_1587440112_72def7294b_PlaylistManager.EXTRA_FILENAME,filename);
		intent.putExtra(Audioplayer_1587440112_72def7294b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	public Audioplayer_1587440112_72def7294b_PlaylistManager()
	{
		super("Audioplayer_1587440112_72def7294b_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster=LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy()
	{
		// A file task is left alone while saving, so a write in progress is not flagged cancelled;
		// a pending or running expander is always cancelled.
		if(status!=PlaylistStatus.SAVING&&playlistFile!=null&&(playlistFile.isPending()||playlistFile.isRunning())) 
			playlistFile.state=Playlist.PlaylistFile.TaskState.CANCELLED;
		if(expandTask!=null&&(expandTask.isPending()||expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the running job. The intent still reaches
		// onHandleIntent, where it does nothing. cancelled stays true for this instance, so later
		// loads or expands it handles report as cancelled.
		if(intent!=null&&ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled=true;
			if(playlistFile!=null)
				playlistFile.state=Playlist.PlaylistFile.TaskState.CANCELLED;
			if(expandTask!=null)
				expandTask.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent==null)
			return;
		String action=intent.getAction();
		if(ACTION_LOAD_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename=intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent always
			// sets 0.
			long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
			if(filename==null||"".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}
			Playlist playlist=loadPlaylist(filename,maxAgeMillis);
			// Cancellation is checked after the load finishes, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist was read.
			if(cancelled||(playlistFile!=null&&playlistFile.isCancelled())||(expandTask!=null&&expandTask.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
			}
			else if(playlist!=null)
			{
				if(playlist!=null)
				{
					Intent broadcastIntent=new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist=playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME,filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
			else
			{
				// A null playlist without cancellation means loadPlaylist set STALE, NOT_FOUND or
				// ERROR_LOADING; receivers learn which from EXTRA_STATUS.
				Intent broadcastIntent=new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS,status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME,filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
		}
		else if(ACTION_EXPAND_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist=loadedPlaylist;
			if(playlist!=null)
			{
				String id=playlist.id;
				// Each of the four array resource ids defaults to 0 when its extra is missing, so
				// callers must supply all of them.
				int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only if the extra asks for it and the filename is not empty. A
				// null filename still gets through here, but savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				boolean save="".equals(filename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
				Playlist expandedPlaylist=null;
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlist.id);
					return;
				}
				else if(playlist!=null)
				{
					Resources res=getResources();
					if(res!=null)
					{
						// The expander starts from the loaded playlist's id, title and defaults,
						// then builds a new playlist from the resource arrays.
						expandTask=new Playlist.PlaylistExpander(playlist.id,playlist.title);
						if(expandTask!=null)
						{
							String[] files=res.getStringArray(filesResId);
							String[] titles=res.getStringArray(titlesResId);
							String[] description=res.getStringArray(descriptionsResId);
							String[] trackTypes=res.getStringArray(trackTypesResId);
							expandTask.defaultArtist=playlist.defaultArtist;
							expandTask.defaultAlbum=playlist.defaultAlbum;
							expandTask.defaultGenre=playlist.defaultGenre;
							expandTask.defaultImage=playlist.defaultImage;
							expandedPlaylist=expandTask.addTracks(files,titles,description,trackTypes).build();
						}
					}
				}
				// The cancel check is made after the build, so an expansion cancelled mid-way
				// reports CANCELLED_EXPANDING, not a result.
				if(expandTask!=null&&expandTask.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,id);
					return;
				}
				else if(expandedPlaylist!=null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist replaces both AudioService's playlist and
					// loadedPlaylist before the optional save, so the save writes the expanded
					// version.
					AudioService.setPlaylist(expandedPlaylist);
					if(expandedPlaylist!=null)
					{
						Intent broadcastIntent=new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist=expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if(save)
						savePlaylist(expandedPlaylist,filename);
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,id);
					return;
				}
			}
			else 
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
			}
		}
		else if(ACTION_SAVE_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever loadedPlaylist holds; a null playlist or an empty filename ends in
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist=playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Returns null, with the status set, on a cancelled or failed open, a stale file, a missing
	 * file or an I/O error. Only a successful read sets FRESH. The clock is read before opening.
	 * Example: with maxAge 86400000, a file stamped 25 hours ago has an age of 90000000 and is
	 * STALE. A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMilliSeconds)
	{
		Playlist playlist=null;
		playlistFile=new Playlist.PlaylistFile();
		if(playlistFile!=null)
		{
			try
			{
				long currentTimeMillis=System.currentTimeMillis();
				playlistFile.open(this,filename);
				if(playlistFile.isCancelled()||playlistFile.isFailed())
					return null;
				long playlistAgeMillis=currentTimeMillis-playlistFile.timestamp;
				if(maxAgeMilliSeconds>0&&(playlistAgeMillis<0||playlistAgeMillis>maxAgeMilliSeconds))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist=playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist as soon as it is read, before onHandleIntent
				// checks for cancellation.
				AudioService.setPlaylist(playlist);
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any path that does not return after a successful write falls through to ERROR_SAVING and an
	 * error broadcast: bad arguments or an IOException.
	 */
	private void savePlaylist(Playlist playlist,String filename)
	{
		if(playlist!=null&&filename!=null&&!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile=new Playlist.PlaylistFile(playlist);
			if(playlistFile==null)
				return;
			try
			{
				playlistFile.write(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * The field and the preference are updated together. commit writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status=status;
		saveStatusPref(PREF_STATUS,status);
	}

	private void saveStatusPref(String name,PlaylistStatus status)
	{
		SharedPreferences prefs=getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if(prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null)
			{
				editor.putString(name,status.name());
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent intent=new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS is taken from the status field, so callers set the status before broadcasting.
	 */
	private void broadcastError(String filename,String playlistId)
	{
		Intent intent=new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if(filename!=null)
			intent.putExtra(EXTRA_FILENAME,filename);
		if(playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
