package com.torvinix.daddy;

/**
 * Fills the track info fields from the details that were looked up and shows dialog 2, after
 * closing dialog 3.
 */
final class Audioplayer_1587440112_72def7294b$17 implements DetailsListener
{	
	final Audioplayer_1587440112_72def7294b outer;
	final AudioItem item;
											
	Audioplayer_1587440112_72def7294b$17(Audioplayer_1587440112_72def7294b activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onDetails(TrackDetails data)
	{
		outer.removeDialog(3);

		Audioplayer_1587440112_72def7294b.access$4900(outer);

		outer.infoTitle = item.title;

		// Without details, artist, album and genre are set to empty strings so that no earlier
		// values remain.
		if (data != null)
		{
			outer.infoArtist = data.artist;
			outer.infoAlbum = data.album;
			outer.infoGenre = data.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		outer.infoLyrics = "";
		outer.infoDescription = item.description;
		Audioplayer_1587440112_72def7294b.access$4700(outer);
		outer.infoLoaded = true;
		Audioplayer_1587440112_72def7294b.access$5100(outer);

		outer.showDialog(2);
	}
												
}
