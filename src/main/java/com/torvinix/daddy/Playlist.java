/*
 * Holds a playlist as plain fields, with two helpers built around it. PlaylistFile round-trips a
 * playlist through one JSON object that also carries a timestamp key. PlaylistExpander is itself a
 * Playlist that fills items from parallel arrays. Each helper keeps its own volatile TaskState,
 * which another thread may poll or set to CANCELLED. PlaylistFile's read returns whatever open
 * last parsed; if open was never called, it returns the playlist given to the constructor, or
 * null.
 */
package com.torvinix.daddy;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist with its tracks and playback state. PlaylistFile keeps one as JSON in the app's
 * files folder, and PlaylistExpander builds one from the string arrays of the tracks.
 */
public class Playlist
{
	String id;
	String codeId;
	String name;
	String title;
	String description;
	String category;
	String defaultArtist;
	String defaultAlbum;
	String defaultGenre;
	String defaultImage;
	int currentIndex;
	boolean shuffle;
	boolean repeat;
	int position;
	/**
	 * Starts empty, never null, so loops over a new playlist need no null check.
	 */
	List<AudioItem> items = new ArrayList<>();

	/**
	 * The playlist file task. open reads the file and its saved time, read builds the playlist,
	 * write saves one. A manager may set state to CANCELLED from another thread.
	 */
	static class PlaylistFile
	{
		enum TaskState
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * Volatile, so a state written on one thread is seen by a thread polling it.
		 */
		volatile TaskState state = TaskState.PENDING;
		/**
		 * When the file was saved, in milliseconds since the epoch.
		 */
		long timestamp;
		/**
		 * Stays null with the no-argument constructor until open succeeds, and write requires it
		 * to be set.
		 */
		private Playlist playlist;

		PlaylistFile()
		{
		}

		PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isPending()
		{
			return state == TaskState.PENDING;
		}

		boolean isRunning()
		{
			return state == TaskState.RUNNING;
		}

		boolean isCancelled()
		{
			return state == TaskState.CANCELLED;
		}

		boolean isFailed()
		{
			return state == TaskState.FAILED;
		}

		/**
		 * A missing file throws FileNotFoundException, an unreadable one IOException.
		 */
		void open(Context context, String filename) throws IOException
		{
			// Assigned without a check, so a CANCELLED state set before open is replaced here.
			state = TaskState.RUNNING;
			// getFileStreamPath resolves the name inside the app's private files directory, the
			// same place write uses.
			try (InputStream in = new FileInputStream(context.getFileStreamPath(filename)))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; )
				{
					bytes.write(buffer, 0, count);
				}
				// The whole file is decoded as UTF-8, matching the bytes that write produces.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// The timestamp key is required; a file without it ends in the JSONException
				// handler below.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
			}
			catch (JSONException e)
			{
				state = TaskState.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			}
			catch (IOException e)
			{
				state = TaskState.FAILED;
				throw e;
			}
			// Moves on only from RUNNING, so a CANCELLED state set by another thread while the
			// file was being read stays in place.
			if (state == TaskState.RUNNING)
			{
				state = TaskState.FINISHED;
			}
		}

		Playlist read(Context context)
		{
			return playlist;
		}

		void write(Context context, String filename) throws IOException
		{
			File file = context.getFileStreamPath(filename);
			try (OutputStream out = new FileOutputStream(file))
			{
				// The time is taken just before writing and kept both on this object and in the
				// saved JSON.
				timestamp = System.currentTimeMillis();
				out.write(toJson(playlist).put("timestamp", timestamp).toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				// org.json's put with a null value removes the key, so null titles, descriptions
				// and types are left out and read back as null. A null file is also left out, and
				// then fromJson's getString("file") fails.
				items.put(new JSONObject().put("file", item.file).put("title", item.title).put("description", item.description).put("type", item.type));
			}
			// Null strings are dropped in the same way. currentIndex, shuffle, repeat and position
			// are always written, which fromJson needs.
			return new JSONObject().put("id", playlist.id).put("codeId", playlist.codeId).put("name", playlist.name).put("title", playlist.title)
					.put("description", playlist.description).put("category", playlist.category).put("defaultArtist", playlist.defaultArtist)
					.put("defaultAlbum", playlist.defaultAlbum).put("defaultGenre", playlist.defaultGenre).put("defaultImage", playlist.defaultImage)
					.put("currentIndex", playlist.currentIndex).put("shuffle", playlist.shuffle).put("repeat", playlist.repeat)
					.put("position", playlist.position).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist();
			// A missing key gives null here, which matches the keys that toJson drops for null
			// fields.
			playlist.id = json.optString("id", null);
			playlist.codeId = json.optString("codeId", null);
			playlist.name = json.optString("name", null);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.category = json.optString("category", null);
			playlist.defaultArtist = json.optString("defaultArtist", null);
			playlist.defaultAlbum = json.optString("defaultAlbum", null);
			playlist.defaultGenre = json.optString("defaultGenre", null);
			playlist.defaultImage = json.optString("defaultImage", null);
			// These four keys are required; a missing or mistyped one throws JSONException, which
			// open turns into IOException.
			playlist.currentIndex = json.getInt("currentIndex");
			playlist.shuffle = json.getBoolean("shuffle");
			playlist.repeat = json.getBoolean("repeat");
			playlist.position = json.getInt("position");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				// Each element must be a JSON object with a file string, or the whole read fails.
				JSONObject item = items.getJSONObject(i);
				playlist.items.add(new AudioItem(item.getString("file"), item.optString("title", null), item.optString("description", null), item.optString("type", null)));
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist: the playlist fields are set on it, and addTracks adds the tracks. cancel,
	 * from any thread, stops addTracks before its next track.
	 */
	static class PlaylistExpander extends Playlist
	{
		/**
		 * Kept apart from PlaylistFile's state and reuses only its enum.
		 */
		private volatile PlaylistFile.TaskState state = PlaylistFile.TaskState.PENDING;

		PlaylistExpander(String id, String codeId)
		{
			this.id = id;
			this.codeId = codeId;
		}

		boolean isPending()
		{
			return state == PlaylistFile.TaskState.PENDING;
		}

		boolean isRunning()
		{
			return state == PlaylistFile.TaskState.RUNNING;
		}

		boolean isCancelled()
		{
			return state == PlaylistFile.TaskState.CANCELLED;
		}

		/**
		 * Once cancelled, no later addTracks call changes the state again.
		 */
		void cancel()
		{
			state = PlaylistFile.TaskState.CANCELLED;
		}

		/**
		 * The arrays run in parallel: track i is files[i], titles[i], descriptions[i], types[i].
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// A cancel made before the call keeps CANCELLED, and the loop below then adds nothing.
			if (!isCancelled())
			{
				state = PlaylistFile.TaskState.RUNNING;
			}
			// The flag is read before each track, so a cancel stops at the next index and the
			// tracks already added stay. For example, with five files and a cancel during the
			// third add, items keeps three entries.
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				// titles, descriptions and types must each be at least as long as files, or
				// ArrayIndexOutOfBoundsException is thrown; extra entries are ignored. Each call
				// appends to items and does not replace them.
				items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			if (!isCancelled())
			{
				state = PlaylistFile.TaskState.FINISHED;
			}
			return this;
		}

		/**
		 * Returns this same object, so later changes to the expander show in the built playlist.
		 */
		Playlist build()
		{
			return this;
		}
	}
}
