/*
 * Carries the downloaded artwork file to the listener and Glide.
 */
package com.torvinix.daddy;

import java.io.File;

/**
 * A track's artwork, fetched into a local file.
 */
final class Artwork
{
	final File file;

	Artwork(File file)
	{
		this.file=file;
	}
}
