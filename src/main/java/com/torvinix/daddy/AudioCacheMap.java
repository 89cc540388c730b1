/*
 * Keeps download state per URI (status, progress, cached flag, path) in insertion order, evicts
 * past a size limit and round-trips to a JSON file. obtain is the one place items are created and
 * evicted, and it relies on its caller holding the map's lock. read and write share one layout: an
 * object with an items array of uri, path, cached, progress and status.
 */
package com.torvinix.daddy;

import android.os.Environment;
import android.webkit.URLUtil;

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
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI, oldest first. Past maxSize items the eldest is dropped and its file
 * deleted. The service thread and the loader, saver and updater threads share maps, so every
 * member that touches the items is synchronized.
 */
public class AudioCacheMap
{
	interface DeleteListener
	{
		void onFileDeleted(String item, String path, boolean success);
	}

	/**
	 * With maxSize 0 any item obtain creates is evicted at once, so this map never keeps an entry.
	 */
	static final AudioCacheMap EMPTY=new AudioCacheMap(0, null);

	private final LinkedHashMap<String, CacheItem> items=new LinkedHashMap<>();
	private final int maxSize;
	DeleteListener deleteListener;
	ItemStatusListener statusListener;

	AudioCacheMap(int maxSize, DeleteListener deleteListener)
	{
		this.maxSize=maxSize;
		this.deleteListener=deleteListener;
	}

	/**
	 * Example with maxSize 2 holding a and b: obtain(c) adds c, size 3 exceeds 2, so a is removed,
	 * and if a was cached its file is deleted and the delete listener told whether that worked. An
	 * existing key is returned in place and keeps its age.
	 */
	private CacheItem obtain(String fromUri)
	{
		CacheItem item=items.get(fromUri);
		if (item == null)
		{
			item=new CacheItem();
			items.put(fromUri, item);
			if (items.size() > maxSize)
			{
				Iterator<Map.Entry<String, CacheItem>> eldest=items.entrySet().iterator();
				Map.Entry<String, CacheItem> entry=eldest.next();
				eldest.remove();
				String path=entry.getValue().path;
				if (entry.getValue().cached)
				{
					boolean deleted=new File(path).delete();
					if (deleteListener != null)
					{
						deleteListener.onFileDeleted(entry.getKey(), path, deleted);
					}
				}
			}
		}
		return item;
	}

	synchronized boolean contains(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item=items.get(fromUri);
		// An unknown URI gets a fresh empty item rather than null, and it is not added, so reads
		// never grow or evict the map.
		return item == null ? CacheItem.createEmpty() : item;
	}

	synchronized CacheItem.Status getStatus(String fromUri)
	{
		return getItem(fromUri).status;
	}

	void setStatus(String fromUri, CacheItem.Status status)
	{
		synchronized (this)
		{
			obtain(fromUri).status=status;
		}
		// The listener is called after the lock is released, so its code never runs while holding
		// this map's lock.
		if (statusListener != null)
		{
			statusListener.onStatusChanged(fromUri, status);
		}
	}

	synchronized void setProgress(String fromUri, int progress)
	{
		obtain(fromUri).progress=progress;
	}

	void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status)
	{
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	synchronized boolean isCached(String fromUri)
	{
		return getItem(fromUri).cached;
	}

	synchronized void setCached(String fromUri, boolean cached)
	{
		obtain(fromUri).cached=cached;
	}

	synchronized String getPath(String fromUri)
	{
		return getItem(fromUri).path;
	}

	synchronized void setPath(String fromUri, String path)
	{
		obtain(fromUri).path=path;
	}

	String getFileName(String fromUri)
	{
		return AudioCacheService.getFileNameFromPath(getPath(fromUri));
	}

	/**
	 * Downloads go to the public Music folder.
	 */
	String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	String createPath(String fromUri)
	{
		// The file name is guessed from the URI alone, so the path depends only on fromUri and the
		// Music folder.
		return new File(getDirectory(), URLUtil.guessFileName(fromUri, null, null)).getAbsolutePath();
	}

	/**
	 * The other map's items are taken in, replacing any of the same URI.
	 */
	void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> otherItems;
		synchronized (other)
		{
			// Copies the other map under its own lock and only then takes this one, so the two
			// locks are never held together.
			otherItems=new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
			{
				// Removing first makes obtain re-add the key at the newest end, and put then swaps
				// in the other map's item at that spot. Example: this holds a, b and other holds
				// a, giving b, a with other's a. Adding can evict the eldest and delete its file.
				items.remove(entry.getKey());
				obtain(entry.getKey());
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Reads a cache file written by write. A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(File file, int maxSize) throws IOException
	{
		AudioCacheMap map=new AudioCacheMap(maxSize, null);
		try (InputStream in=new FileInputStream(file))
		{
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			byte[] buffer=new byte[8192];
			for (int count; (count=in.read(buffer)) != -1; )
			{
				bytes.write(buffer, 0, count);
			}
			JSONArray array=new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
			for (int i=0; i < array.length(); i++)
			{
				JSONObject object=array.getJSONObject(i);
				// Entries are re-added in file order, so the oldest stays first; a file longer
				// than maxSize evicts its earliest entries as it is read, deleting the files of
				// those already marked cached.
				CacheItem item=map.obtain(object.getString("uri"));
				item.path=object.getString("path");
				item.cached=object.getBoolean("cached");
				item.progress=object.getInt("progress");
				item.status=CacheItem.Status.valueOf(object.getString("status"));
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Unreadable cache file " + file, e);
		}
		return map;
	}

	/**
	 * Synchronized so the file holds one consistent snapshot; the stream replaces any earlier
	 * content.
	 */
	synchronized void write(File file) throws IOException
	{
		try (OutputStream out=new FileOutputStream(file))
		{
			JSONArray array=new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item=entry.getValue();
				array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path).put("cached", item.cached)
						.put("progress", item.progress).put("status", item.status.name()));
			}
			out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}
}
