/*
 * Callback for the tags looked up for a track; ShowTrackInfo accepts null for none.
 */
package com.torvinix.daddy;

interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}
