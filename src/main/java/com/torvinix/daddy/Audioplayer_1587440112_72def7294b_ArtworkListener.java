/*
 * Forwards what the artwork loader reports for one item to its player activity. A loaded artwork
 * goes to AudioPlayer.gotArtwork together with that item. A local path is kept on the activity for
 * some size codes.
 */
package com.torvinix.daddy;

final class Audioplayer_1587440112_72def7294b_ArtworkListener implements ArtworkLoader.Listener
{	
	final AudioPlayer outer;
	final AudioItem item;
											
	Audioplayer_1587440112_72def7294b_ArtworkListener(AudioPlayer activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onArtwork(Artwork artwork)
	{
		AudioPlayer.gotArtwork(outer, this.item, artwork);
	}
	
	@Override
	public final void onArtworkPath(String localPath, int maxSize) 
	{
		// Only the size codes -3 and -1 store the path on the activity. Other codes are ignored.
		if (maxSize == -3 || maxSize == -1)
		{
			outer.artworkPath = localPath;
		}
	}						
}
