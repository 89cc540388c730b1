/*
 * Holds three tag strings for one file. read sets each one to extractMetadata's result, which is
 * null for a tag the file lacks.
 */
package com.torvinix.daddy;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a cached track file.
 */
final class TrackInfo
{
	String artist;
	String album;
	String genre;

	/**
	 * Reads the tags with MediaMetadataRetriever. Call it off the main thread. A file it cannot
	 * read throws a RuntimeException.
	 */
	static TrackInfo read(String path)
	{
		MediaMetadataRetriever retriever=new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(path);
			TrackInfo trackInfo=new TrackInfo();
			trackInfo.artist=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			trackInfo.album=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			trackInfo.genre=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			return trackInfo;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
