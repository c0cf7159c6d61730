package com.ixlelix.lagumansyursoffline;

/**
 * Receives the outcome of loading the track information of an {@link AudioItem}.
 */
final class Audio500604$16 implements TrackLoader.Callback {
	final Audio500604 audio;
	final AudioItem item;
	
	Audio500604$16(Audio500604 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult track) {
		audio.showTrackInfo(item, track);
	}

	/**
	 * Any other error code is ignored, leaving lastHtml as it was.
	 */
	@Override
	public final void onTrackError(String html, int trackResultErrorID) {
		// Only these error codes keep the returned page.
		switch (trackResultErrorID) {

		case -1:
		case -3:
			audio.lastHtml = html;
			break;

		}
	}
}
