package com.torvinix.daddy;

final class AudioPlayer$18 implements Runnable {
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayer$18(AudioPlayer player,
            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        AudioPlayer.dismissAlertDialog(player);
        AudioPlayer.updatePlayerView(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        AudioPlayer.setInfoText(player);
        player.infoShown = true;
        player.showDialog(2);
    }
}
