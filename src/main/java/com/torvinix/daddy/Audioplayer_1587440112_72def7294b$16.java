package com.torvinix.daddy;

final class Audioplayer_1587440112_72def7294b$16 implements InfoLoader.Listener
{	
	final Audioplayer_1587440112_72def7294b outer;
	final AudioItem item;
											
	Audioplayer_1587440112_72def7294b$16(Audioplayer_1587440112_72def7294b activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(InfoRequest request)
	{
		Audioplayer_1587440112_72def7294b.access$3200(outer, this.item, request);
	}
	
	@Override
	public final void onError(String banner, int errorCode) 
	{
		// Only error codes -3 and -1 store the banner text on the activity. Other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			outer.banner = banner;
		}
	}						
}
