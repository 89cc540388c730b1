package com.torvinix.daddy;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, genre and lyrics are
 * cleared to empty strings.
 */
final class Audioplayer_1587440112_72def7294b$18 implements Runnable
{
	final Audioplayer_1587440112_72def7294b outer;
	final AudioItem item;
											
	Audioplayer_1587440112_72def7294b$18(Audioplayer_1587440112_72def7294b activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		Audioplayer_1587440112_72def7294b.access$4900(outer);

		Audioplayer_1587440112_72def7294b.access$5100(outer);

		outer.infoTitle = item.title;

		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";

		outer.infoLyrics = "";
		outer.infoDescription = item.description;
		Audioplayer_1587440112_72def7294b.access$4700(outer);
		outer.infoLoaded = true;
		outer.showDialog(2);
	}											
}
