package com.ixlelix.lagumansyursoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a track's server whether it serves audio at the track's URL, reading no audio.
 */
public class TrackLoader {

	interface Callback {
		void onTrackLoaded(TrackResult track);

		void onTrackError(String html, int trackResultErrorID);
	}

	/**
	 * Returns true, after onTrackLoaded, for an audio answer. An HTML page, an HTTP error status
	 * and no answer go to onTrackError, and give false.
	 */
	static boolean load(String url, Callback callback) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// This only asks for audio. The status and the Content-Type of the answer still decide
			// the outcome.
			connection.setRequestProperty("Accept", "audio/*");
			// This sends the request. An unreachable server throws IOException here, which ends in
			// ERROR_NO_ANSWER.
			int status = connection.getResponseCode();
			String contentType = connection.getContentType();
			// The status is checked before the type, so any status of 400 or above is reported as
			// ERROR_HTTP_STATUS, even with an audio type.
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				callback.onTrackError(readPage(connection.getErrorStream()),
						TrackResult.ERROR_HTTP_STATUS);
				return false;
			}
			// A missing Content-Type counts as not audio.
			if (contentType != null && contentType.startsWith("audio/")) {
				callback.onTrackLoaded(new TrackResult(url, contentType));
				return true;
			}
			// Any answer below 400 that is not audio is reported as ERROR_HTML_PAGE with its body,
			// whatever its type.
			callback.onTrackError(readPage(connection.getInputStream()), TrackResult.ERROR_HTML_PAGE);
			return false;
		} catch (IOException e) {
			// A failure while reading an error page also lands here, with html null instead of the
			// page.
			callback.onTrackError(null, TrackResult.ERROR_NO_ANSWER);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readPage(InputStream in) throws IOException {
		// An answer without a body gives an empty page rather than null.
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		try {
			while ((count = in.read(buffer)) > 0) {
				page.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// The page is decoded as UTF-8 whatever charset the server names.
		return page.toString("UTF-8");
	}
}
