/*
 * Drives the player screen from three inputs: playlist broadcasts, audio cache broadcasts with the
 * bound AudioCacheService, and button taps. Each of them ends in updatePlayerView, which rebuilds
 * the title and button state from the selected index, the playing flag and the cache entry of the
 * selected track's file. Receivers are registered before the bind and the playlist load start, so
 * the first results cannot be missed. The info fields are filled on the main thread just before
 * dialog 2 is built from infoText.
 */
package com.torvinix.daddy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio player. It loads its playlist through the playlist manager (the saved file, else the
 * string arrays, expanded and saved), keeps its downloads in its own audio cache file through the
 * bound AudioCacheService, and plays through AudioService. Dialog 3 shows while track info is
 * read, dialog 2 shows it.
 */
public class AudioPlayer extends AppCompatActivity
{
	static final String PLAYLIST_FILE="audio_player_playlist.json";
	static final String CACHE_FILE="audio_player_cache.json";

	Playlist playlist;
	/**
	 * -1 means no selection; selectedItem also treats an index past the current playlist's end as
	 * none.
	 */
	int selectedIndex=-1;
	/**
	 * Tracks only this screen's taps: playOrPause flips it and selectTrack clears it, and nothing
	 * from AudioService updates it.
	 */
	boolean playing;
	/**
	 * Null until the bind connects and again after a disconnect, so every use checks it first.
	 */
	AudioCacheService cacheService;
	String artworkPath;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	/**
	 * Read by onCreateDialog only when dialog 2 is built, so it must be set before showDialog(2).
	 */
	String infoText="";
	boolean infoShown;
	private ImageView artworkView;
	private TextView titleView;
	private Button playPauseButton;
	private Button downloadButton;
	private Button infoButton;
	private ListView tracksView;

	private final BroadcastReceiver playlistReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			// NOT_LOADED starts the expansion; LOADED and EXPANDED both show whatever playlist the
			// manager now holds, which may be null.
			if(Audioplayer_1587437641_a73dfc8189_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
				expandPlaylist();
			else
				showPlaylist(Audioplayer_1587437641_a73dfc8189_PlaylistManager.getCurrentPlaylist());
		}
	};

	private final BroadcastReceiver cacheReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			// Status, download and delete events all just refresh the buttons, which reread the
			// cache state.
			updatePlayerView(AudioPlayer.this);
		}
	};

	private final ServiceConnection cacheConnection=new ServiceConnection()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name,IBinder binder)
		{
			// The cast relies on AudioCacheService binding with a ServiceBinder.
			cacheService=((ServiceBinder<AudioCacheService>)binder).getService();
			// Points the shared cache service at this screen's own file before the buttons read
			// any cache state.
			cacheService.switchCurrentFile(CACHE_FILE);
			updatePlayerView(AudioPlayer.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService=null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		if(getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		artworkView=findViewById(R.id.artwork);
		titleView=findViewById(R.id.track_title);
		playPauseButton=findViewById(R.id.play_pause);
		downloadButton=findViewById(R.id.download);
		infoButton=findViewById(R.id.track_info);
		tracksView=findViewById(R.id.tracks);
		tracksView.setOnItemClickListener((AdapterView<?> parent,View view,int position,long id)->selectTrack(position));
		playPauseButton.setOnClickListener(view->playOrPause());
		downloadButton.setOnClickListener(view->downloadOrDelete());
		infoButton.setOnClickListener(view->showTrackInfo());

		LocalBroadcastManager broadcastManager=LocalBroadcastManager.getInstance(this);
		IntentFilter playlistFilter=new IntentFilter(Audioplayer_1587437641_a73dfc8189_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		playlistFilter.addAction(Audioplayer_1587437641_a73dfc8189_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		playlistFilter.addAction(Audioplayer_1587437641_a73dfc8189_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver,playlistFilter);
		IntentFilter cacheFilter=new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGED);
		cacheFilter.addAction(AudioCacheService.ACTION_DOWNLOADED);
		cacheFilter.addAction(AudioCacheService.ACTION_DELETED);
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver,cacheFilter);

		// Binding creates the cache service if needed; the playlist load runs separately and
		// answers through playlistReceiver.
		bindService(new Intent(this,AudioCacheService.class),cacheConnection,BIND_AUTO_CREATE);
		startService(Audioplayer_1587437641_a73dfc8189_PlaylistManager.createLoadIntent(this,PLAYLIST_FILE));
		// Shows the prompt and disabled buttons until a playlist and a selected track are there.
		updatePlayerView(this);
	}

	@Override
	public void onDestroy()
	{
		// Mirrors onCreate: the receivers are removed and the service unbound before the activity
		// goes.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return MenuActions.handleOptionsItem(this,item)||super.onOptionsItemSelected(item);
	}

	/**
	 * No saved playlist: build it from the string arrays and save it for the next start.
	 */
	private void expandPlaylist()
	{
		// Only the id, title and default image are set here, and the playlist is made current
		// before the expand request is sent.
		Playlist empty=new Playlist();
		empty.id="audio_player";
		empty.title=getString(R.string.audio_player_title);
		empty.defaultImage=getString(R.string.playlist_default_image);
		Audioplayer_1587437641_a73dfc8189_PlaylistManager.setCurrentPlaylist(empty);
		Intent intent=new Intent(Audioplayer_1587437641_a73dfc8189_PlaylistManager.ACTION_EXPAND,null,this,Audioplayer_1587437641_a73dfc8189_PlaylistManager.class);
		intent.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_FILES_RES_ID,R.array.playlist_files);
		intent.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_TITLES_RES_ID,R.array.playlist_titles);
		intent.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,R.array.playlist_descriptions);
		intent.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,R.array.playlist_types);
		intent.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_FILENAME,PLAYLIST_FILE);
		intent.putExtra(Audioplayer_1587437641_a73dfc8189_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,true);
		startService(intent);
	}

	private void showPlaylist(Playlist loaded)
	{
		if(loaded==null)
			return;
		playlist=loaded;
		// AudioService gets the same object, so the index sent with a play request names the same
		// track as the list row.
		AudioService.setPlaylist(loaded);
		List<String> titles=new ArrayList<>();
		for(AudioItem item:loaded.items)
			titles.add(item.title);
		// Rows follow playlist order, so a clicked position is used directly as selectedIndex.
		tracksView.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,titles));
		updatePlayerView(this);
	}

	private AudioItem selectedItem()
	{
		// Null when there is no playlist, no selection, or an index past the end of a replaced,
		// shorter playlist.
		return playlist!=null&&selectedIndex>=0&&selectedIndex<playlist.items.size()?playlist.items.get(selectedIndex):null;
	}

	private void selectTrack(int position)
	{
		selectedIndex=position;
		// A new selection always starts as not playing, so the button reads Play.
		playing=false;
		AudioItem item=selectedItem();
		// Every track's artwork is the playlist's default image; nothing is loaded when it is
		// missing or empty.
		if(item!=null&&playlist.defaultImage!=null&&playlist.defaultImage.length()>0)
			ArtworkLoader.load(this,playlist.defaultImage,new ArtworkListener(this,item));
		updatePlayerView(this);
	}

	private void playOrPause()
	{
		AudioItem item=selectedItem();
		if(item==null)
			return;
		// The action follows the local flag: with playing false this sends ACTION_PLAY and the
		// flag becomes true, so the button then reads Pause.
		Intent intent=new Intent(playing?AudioService.ACTION_PAUSE:AudioService.ACTION_PLAY,null,this,AudioService.class);
		intent.putExtra(AudioService.EXTRA_INDEX,selectedIndex);
		// A cached track plays from its local file; otherwise AudioService falls back to the
		// item's URL.
		if(cacheService!=null&&cacheService.isCached(item.file))
			intent.putExtra(AudioService.EXTRA_PATH,cacheService.getCachePath(item.file));
		startService(intent);
		playing=!playing;
		updatePlayerView(this);
	}

	private void downloadOrDelete()
	{
		AudioItem item=selectedItem();
		if(item==null||cacheService==null)
			return;
		CacheItem.Status status=cacheService.getCacheItem(item.file).status;
		// The tests run in the same order updatePlayerView uses for the label, so the action
		// matches the button text: cached first, then queued or downloading, else a new download.
		if(cacheService.isCached(item.file))
			cacheService.deleteCache(item.file);
		else if(status==CacheItem.Status.QUEUED||status==CacheItem.Status.DOWNLOADING)
			cacheService.cancelDownload(item.file);
		else
			cacheService.download(item.file);
		updatePlayerView(this);
	}

	/**
	 * Tags come from the cached file, read off the main thread. A track that is not cached shows
	 * only its title and description.
	 */
	private void showTrackInfo()
	{
		AudioItem item=selectedItem();
		if(item==null)
			return;
		// The progress dialog opens first, and each path below closes it: success, an uncached
		// track and a read error.
		showDialog(3);
		if(cacheService==null||!cacheService.isCached(item.file))
		{
			// Called on the main thread, so runOnUiThread runs ShowItemInfo at once.
			runOnUiThread(new ShowItemInfo(this,item));
			return;
		}
		// The path is read here on the main thread, so the worker never touches cacheService.
		String path=cacheService.getCachePath(item.file);
		TrackInfoListener listener=new ShowTrackInfo(this,item);
		new Thread(()->
		{
			try
			{
				TrackInfo trackInfo=TrackInfo.read(path);
				runOnUiThread(()->listener.onTrackInfo(trackInfo));
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
				runOnUiThread(new ShowTrackInfoError(this));
			}
		}).start();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(id==3)
		{
			// Indeterminate, since reading tags gives no progress.
			ProgressDialog progressDialog=new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading_track_info));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
		if(id==2)
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText).setPositiveButton(android.R.string.ok,null).create();
		return super.onCreateDialog(id);
	}

	static void gotArtwork(AudioPlayer player,AudioItem item,Artwork artwork)
	{
		// The identity check drops artwork that arrives after the selection has moved to another
		// track, and a finished activity is skipped.
		if(item==player.selectedItem()&&!player.isDestroyed())
			Glide.with(player).load(artwork.file).into(player.artworkView);
	}

	@SuppressWarnings("deprecation")
	static void dismissAlertDialog(AudioPlayer player)
	{
		// Removing, not just dismissing, makes the next showDialog(2) call onCreateDialog again
		// with the current infoText.
		player.removeDialog(2);
	}

	static void setInfoText(AudioPlayer player)
	{
		StringBuilder text=new StringBuilder();
		String[] values={player.infoTitle,player.infoArtist,player.infoAlbum,player.infoGenre,player.infoComment,player.infoDescription};
		int[] labels={R.string.info_title,R.string.info_artist,R.string.info_album,R.string.info_genre,R.string.info_comment,R.string.info_description};
		for(int i=0;i<values.length;i++)
		{
			// Null and empty values are skipped and lines are joined by newlines. Example: title
			// Song, empty artist and album Live give two lines, the title line then the album
			// line, each made from its label format.
			if(values[i]!=null&&values[i].length()>0)
				text.append(text.length()>0?"\n":"").append(player.getString(labels[i],values[i]));
		}
		player.infoText=text.toString();
	}

	/**
	 * The buttons follow the selected track: Play or Pause, and Download, Cancel or Delete as the
	 * audio cache reports it.
	 */
	static void updatePlayerView(AudioPlayer player)
	{
		AudioItem item=player.selectedItem();
		player.titleView.setText(item!=null?item.title:player.getString(R.string.select_a_track));
		player.playPauseButton.setText(player.playing?R.string.pause:R.string.play);
		int downloadText=R.string.download;
		// Without a selection or a connected cache the label stays Download.
		if(item!=null&&player.cacheService!=null)
		{
			CacheItem.Status status=player.cacheService.getCacheItem(item.file).status;
			if(player.cacheService.isCached(item.file))
				downloadText=R.string.delete;
			else if(status==CacheItem.Status.QUEUED||status==CacheItem.Status.DOWNLOADING)
				downloadText=R.string.cancel;
		}
		player.downloadButton.setText(downloadText);
		player.playPauseButton.setEnabled(item!=null);
		// Download stays disabled until the cache service connects.
		player.downloadButton.setEnabled(item!=null&&player.cacheService!=null);
		player.infoButton.setEnabled(item!=null);
	}

	/**
	 * Keeps the item the artwork was asked for, so gotArtwork can spot a stale result.
	 */
	static final class ArtworkListener implements ArtworkLoader.Listener
	{
		final AudioPlayer player;
		final AudioItem item;

		ArtworkListener(AudioPlayer player,AudioItem item)
		{
			this.player=player;
			this.item=item;
		}

		@Override
		public final void onArtwork(Artwork artwork)
		{
			AudioPlayer.gotArtwork(player,item,artwork);
		}

		@Override
		public final void onArtworkPath(String localPath,int maxSize)
		{
			// Only the size codes -1 and -3 record the path. Any other value leaves artworkPath
			// unchanged.
			if(maxSize==-1||maxSize==-3)
			{
				player.artworkPath=localPath;
			}
		}
	}

	/**
	 * Gets the tags read for a cached track, delivered on the main thread by showTrackInfo.
	 */
	static final class ShowTrackInfo implements TrackInfoListener
	{
		final AudioPlayer player;
		final AudioItem item;

		ShowTrackInfo(AudioPlayer player,AudioItem item)
		{
			this.player=player;
			this.item=item;
		}

		/**
		 * Fills the info fields and swaps dialog 3 for dialog 2. Missing track info becomes empty
		 * strings rather than nulls, and the comment is always cleared.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			player.removeDialog(3);
			AudioPlayer.dismissAlertDialog(player);
			player.infoTitle=item.title;
			if(trackInfo!=null)
			{
				player.infoArtist=trackInfo.artist;
				player.infoAlbum=trackInfo.album;
				player.infoGenre=trackInfo.genre;
			}
			else
			{
				player.infoArtist="";
				player.infoAlbum="";
				player.infoGenre="";
			}
			player.infoComment="";
			player.infoDescription=item.description;
			AudioPlayer.setInfoText(player);
			player.infoShown=true;
			AudioPlayer.updatePlayerView(player);
			// Shown only after every field is set and infoShown is true.
			player.showDialog(2);
		}
	}

	/**
	 * Used when no file can be read: it closes the progress dialog and fills the same fields
	 * ShowTrackInfo fills, with empty tags.
	 */
	static final class ShowItemInfo implements Runnable
	{
		final AudioPlayer player;
		final AudioItem item;

		ShowItemInfo(AudioPlayer player,AudioItem item)
		{
			this.player=player;
			this.item=item;
		}

		@Override
		public final void run()
		{
			player.removeDialog(3);
			AudioPlayer.dismissAlertDialog(player);
			// The refresh here does not read the info fields, so setting them afterwards changes
			// nothing on screen.
			AudioPlayer.updatePlayerView(player);
			player.infoTitle=item.title;
			player.infoArtist="";
			player.infoAlbum="";
			player.infoGenre="";
			player.infoComment="";
			player.infoDescription=item.description;
			AudioPlayer.setInfoText(player);
			player.infoShown=true;
			player.showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog and leaves the info fields and dialog 2 as they were.
	 */
	static final class ShowTrackInfoError implements Runnable
	{
		final AudioPlayer player;

		ShowTrackInfoError(AudioPlayer player)
		{
			this.player=player;
		}

		@Override
		public final void run()
		{
			player.removeDialog(3);
			Toast.makeText(player,R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
