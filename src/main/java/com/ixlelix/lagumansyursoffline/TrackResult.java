package com.ixlelix.lagumansyursoffline;

/**
 * A track that {@link TrackLoader} found: its URL and content type. The error ids are what
 * TrackLoader hands to {@link TrackLoader.Callback#onTrackError}.
 */
public class TrackResult {
	/** The answer was an HTML page rather than audio. */
	static final int ERROR_HTML_PAGE = -1;
	/** The server gave no answer. */
	static final int ERROR_NO_ANSWER = -2;
	/** The server answered with an HTTP error status. */
	static final int ERROR_HTTP_STATUS = -3;

	/**
	 * This is the URL exactly as given to TrackLoader.load, and the one that TrackInfo.read opens.
	 */
	final String url;
	final String contentType;

	TrackResult(String url, String contentType) {
		this.url = url;
		this.contentType = contentType;
	}
}
