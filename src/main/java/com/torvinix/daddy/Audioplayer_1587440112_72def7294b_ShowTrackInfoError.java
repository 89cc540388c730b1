/*
 * A Runnable that tells the user, with a long toast of R.string.unable_to_get_track_info, that the
 * track's info could not be got.
 */
package com.torvinix.daddy;

import android.widget.Toast;

final class Audioplayer_1587440112_72def7294b_ShowTrackInfoError implements Runnable
{	
	final AudioPlayer outer;
											
	Audioplayer_1587440112_72def7294b_ShowTrackInfoError(AudioPlayer activity)
	{
		super();
		this.outer = activity;
	}

	// Remove the progress dialog box and show a toast message.
	@Override
	public final void run()
	{
		// Closes dialog 3 before showing the toast. A duration of 1 is Toast.LENGTH_LONG.
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}											
}
