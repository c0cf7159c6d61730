package com.ixlelix.lagumansyursoffline;

/**
 * Shows the track info dialog with just the item's title and description, with no artist, album or
 * year.
 */
final class Audio500604$18 implements Runnable {
    final Audio500604 audio;
    final AudioItem item;

    Audio500604$18(Audio500604 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        // Hide loading and blinking dialogs and restart progress updates
        audio.removeDialog(3);
        audio.stopBlink();
        audio.startRefreshProgress();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.showDialog(2);

    }
}
