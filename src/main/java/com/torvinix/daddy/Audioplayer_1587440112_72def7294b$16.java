package com.torvinix.daddy;

final class Audioplayer_1587440112_72def7294b$16 implements ArtworkLoader.Listener
{	
	final AudioPlayer outer;
	final AudioItem item;
											
	Audioplayer_1587440112_72def7294b$16(AudioPlayer activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onArtwork(Artwork request)
	{
		AudioPlayer.gotArtwork(outer, this.item, request);
	}
	
	@Override
	public final void onArtworkPath(String banner, int errorCode) 
	{
		// Only error codes -3 and -1 store the banner text on the activity. Other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			outer.artworkPath = banner;
		}
	}						
}
