package com.ixlelix.lagumansyursoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The artist, album and year tags of a track.
 */
public class TrackInfo {
	final String artist;
	final String album;
	final String year;

	private TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags from the track's URL; null when it has none. A track that cannot be read
	 * throws.
	 */
	static TrackInfo read(TrackResult track) throws IOException {
		// The retriever is released in the finally block, so it is freed on the null return and
		// when reading throws.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty header map matches the data source that TrackInfoTest registers its tags
			// under. Without it, the shadow retriever would find no tags.
			retriever.setDataSource(track.url, new HashMap<String, String>());
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// This gives null only when all three tags are missing. If any one is present, a
			// TrackInfo is returned and its other fields may still be null.
			if (artist == null && album == null && year == null) {
				return null;
			}
			return new TrackInfo(artist, album, year);
		} finally {
			retriever.release();
		}
	}
}
