/*
 * Closes dialog 3 and any open alert dialog and refreshes the player view. It then fills the
 * activity's info fields and lets setInfoText build the text before dialog 2 opens.
 */
package com.torvinix.daddy;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, genre and comment are
 * cleared to empty strings.
 */
final class Audioplayer_1587440112_72def7294b_ShowItemInfo implements Runnable
{
	final AudioPlayer outer;
	final AudioItem item;
											
	Audioplayer_1587440112_72def7294b_ShowItemInfo(AudioPlayer activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		AudioPlayer.dismissAlertDialog(outer);

		AudioPlayer.updatePlayerView(outer);

		outer.infoTitle = item.title;

		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";

		outer.infoComment = "";
		outer.infoDescription = item.description;
		AudioPlayer.setInfoText(outer);
		// Set before showDialog, so code that polls infoShown sees true as soon as the dialog is
		// asked for.
		outer.infoShown = true;
		outer.showDialog(2);
	}											
}
