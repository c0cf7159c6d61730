package com.ixlelix.lagumansyursoffline;

/**
 * Shows the track information dialog once the track information of an {@link AudioItem}
 * has been retrieved; without information only the item's own title and description are shown.
 */
final class Audio500604$17 implements TrackInfoCallback {
    final Audio500604 audio;
    final AudioItem item;

    Audio500604$17(Audio500604 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is the loading dialog and dialog 2 the track info dialog. The fields are filled
     * before updateTrackInfoViews so that the dialog shows the new values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {

        // Hide loading and blinking dialogs
        audio.removeDialog(3);
        audio.stopBlink();

        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            // Empty strings rather than null, so the views clear any values from an earlier track.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.startRefreshProgress();
        audio.showDialog(2);

    }
}
