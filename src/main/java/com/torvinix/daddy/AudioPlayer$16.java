package com.torvinix.daddy;

final class AudioPlayer$16 implements ArtworkLoader.Listener {
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayer$16(AudioPlayer player,
            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onArtwork(Artwork artwork) {
        AudioPlayer.gotArtwork(player, item, artwork);
    }

    @Override
    public final void onArtworkPath(String localPath, int maxSize) {
        // Only the size codes -1 and -3 record the path. Any other value leaves artworkPath
        // unchanged.
        if (maxSize == -1 || maxSize == -3) {
            player.artworkPath = localPath;
        }
    }
}
