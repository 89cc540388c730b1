/*
 * Receives the tags looked up for one item and shows them next to the item's own title and
 * description. Dialog 3 and any alert dialog are closed first, so only dialog 2 is left showing.
 * The player view is refreshed after the fields change, not before.
 */
package com.torvinix.daddy;

/**
 * Fills the track info fields from the details that were looked up and shows dialog 2, after
 * closing dialog 3.
 */
final class Audioplayer_1587440112_72def7294b_ShowTrackInfo implements TrackInfoListener
{	
	final AudioPlayer outer;
	final AudioItem item;
											
	Audioplayer_1587440112_72def7294b_ShowTrackInfo(AudioPlayer activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);

		AudioPlayer.dismissAlertDialog(outer);

		outer.infoTitle = item.title;

		// Without details, artist, album and genre are set to empty strings so that no earlier
		// values remain.
		if (trackInfo != null)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		// TrackInfo has no comment field, so the comment is always cleared.
		outer.infoComment = "";
		outer.infoDescription = item.description;
		// setInfoText reads the fields set above, so it must come after all of them.
		AudioPlayer.setInfoText(outer);
		outer.infoShown = true;
		AudioPlayer.updatePlayerView(outer);

		outer.showDialog(2);
	}
												
}
