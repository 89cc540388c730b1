/*
 * Holds one playlist track; file is both what AudioService plays and the key of the track's audio
 * cache entry.
 */
package com.torvinix.daddy;

/**
 * One track of a playlist: its file (a URL), title, description and type.
 */
public class AudioItem
{
	final String file;
	final String title;
	final String description;
	final String type;

	AudioItem(String file, String title, String description, String type)
	{
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
