package com.ixlelix.lagumansyursoffline;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports that the track information could not be fetched.
 */
final class Audio500604$19 implements Runnable {
    final Audio500604 audio;

    Audio500604$19(Audio500604 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Hide the loading dialog
        audio.removeDialog(3);

        // Toast a message
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
