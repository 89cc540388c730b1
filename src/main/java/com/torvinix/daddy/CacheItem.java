/*
 * createEmpty gives an item with an empty path, cached false, progress 0 and status READY. The
 * cache code then changes the fields in place.
 */
package com.torvinix.daddy;

/**
 * What the audio cache knows of one URI: where its file goes, whether the file is there, and how
 * its download stands.
 */
public final class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String path="";
	boolean cached;
	int progress;
	Status status=Status.READY;

	static CacheItem createEmpty()
	{
		return new CacheItem();
	}
}
