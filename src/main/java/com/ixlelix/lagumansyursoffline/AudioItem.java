package com.ixlelix.lagumansyursoffline;

/**
 * One song of a {@link Playlist}: the URL of its file, its title, description and track type
 * ("file" or "stream").
 */
public class AudioItem {
	final String file;
	final String title;
	final String description;
	/**
	 * Only "stream" is treated specially by Audio500604. Any other value has its tags read.
	 */
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
