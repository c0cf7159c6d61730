package com.ixlelix.lagumansyursoffline;

/**
 * Receives the {@link TrackInfo} read from a track, or null when it has no tags.
 */
interface TrackInfoCallback {
	/**
	 * info is null when the track has no artist, album or year tag.
	 */
	void onTrackInfo(TrackInfo info);
}
