package com.torvinix.daddy;

final class AudioPlayer$17 implements TrackInfoListener {
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayer$17(AudioPlayer player,
            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Fills the info fields and swaps dialog 3 for dialog 2. Missing track info becomes empty
     * strings rather than nulls, and the comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        AudioPlayer.dismissAlertDialog(player);
        player.infoTitle = item.title;
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        AudioPlayer.setInfoText(player);
        player.infoShown = true;
        AudioPlayer.updatePlayerView(player);
        // Shown only after every field is set and infoShown is true.
        player.showDialog(2);
    }
}
