/*
 * Downloads the body at FROM_URI into the file at TO_PATH on the IntentService worker thread, and
 * reports each stage through local broadcasts that createBroadcast builds. onHandleIntent refuses
 * an existing file unless OVERWRITE is set. Otherwise it sends DOWNLOADING once a response code
 * arrives, copies the body with PROGRESS reports, and ends with DOWNLOADED or ERROR. An HTTP
 * status of 400 or above, or a response MIME type listed in UNACCEPTABLE_MIME_TYPES, ends in ERROR
 * before any file is opened.
 */
package com.ixlelix.lagumansyursoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one URI into a file and reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR through
 * local broadcasts.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		File file = new File(intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.TO_PATH"));
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
			"com.ixlelix.lagumansyursoffline.extra.UNACCEPTABLE_MIME_TYPES");
		boolean fileWritten = false;
		boolean success = false;
		String errorMessage = null;

		// With no OVERWRITE, an existing file opens no connection, and fileWritten stays false, so
		// the error branch leaves that file in place.
		if (file.exists() && !intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.extra.OVERWRITE", false)) {
			errorMessage = "File exists";
		} else {
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection)new URL(
					intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI")).openConnection();
				connection.setRequestProperty(
					"Accept",
					intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.ACCEPT_HEADER"));

				// getResponseCode sends the request. An unreachable host throws here, before
				// DOWNLOADING, and the ERROR carries the exception's message.
				int responseCode = connection.getResponseCode();
				// DOWNLOADING goes out for every response code, including ones that end in ERROR
				// just after.
				broadcastManager.sendBroadcast(this.createBroadcast(intent, "DOWNLOADING"));

				// The MIME type without parameters such as "; charset=UTF-8".
				String mimeType = connection.getContentType();
				// Lowercased with Locale.US, so "Text/HTML; charset=UTF-8" becomes "text/html"
				// after the cut and the trim. The list entries must be lowercase to match. A
				// missing type becomes "".
				mimeType = (mimeType != null) ? mimeType.toLowerCase(Locale.US) : "";
				if (mimeType.indexOf(';') >= 0) {
					mimeType = mimeType.substring(0, mimeType.indexOf(';'));
				}
				mimeType = mimeType.trim();

				if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
					errorMessage = "HTTP " + responseCode;
				} else if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)) {
					errorMessage = "Unacceptable type " + mimeType;
				} else {
					// getContentLength gives -1 when the server sends no length, and that -1 goes
					// out as TOTAL_BYTES.
					long totalBytes = connection.getContentLength();
					file.getParentFile().mkdirs();

					try (InputStream in = connection.getInputStream();
							OutputStream out = new FileOutputStream(file)) {
						// From here the target has been created or truncated, so any later failure
						// deletes it.
						fileWritten = true;

						byte[] buffer = new byte[64 * 1024];
						long progressBytes = 0;
						long reportedBytes = 0;
						int count;

						// Progress goes out after every 64 KiB and once more at the end.
						do {
							count = in.read(buffer);
							if (count > 0) {
								out.write(buffer, 0, count);
								progressBytes += count;
							}

							// Reports once at least 65536 bytes have come in since the last
							// report, and again at end of stream. Example: reads of 40000 and
							// 40000 report 80000, and end of stream reports 80000 again.
							if ((count < 0) || (progressBytes - reportedBytes >= buffer.length)) {
								Intent progress = this.createBroadcast(intent, "PROGRESS");
								progress.putExtra("com.ixlelix.lagumansyursoffline.extra.PROGRESS_BYTES", progressBytes);
								progress.putExtra("com.ixlelix.lagumansyursoffline.extra.TOTAL_BYTES", totalBytes);
								broadcastManager.sendBroadcast(progress);
								reportedBytes = progressBytes;
							}
						} while (count >= 0);
					}

					// Reached only when the copy finished and both streams closed without an
					// IOException.
					success = true;
				}
			} catch (IOException e) {
				// getMessage may be null, in which case ERROR_MESSAGE is null.
				errorMessage = e.getMessage();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		if (success) {
			Intent downloaded = this.createBroadcast(intent, "DOWNLOADED");
			downloaded.putExtra(
				"com.ixlelix.lagumansyursoffline.extra.AUTOPLAY",
				intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY", false));

			// AUTOPLAY_INTENT is passed through only when the request carried one.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY_INTENT");
			if (autoplayIntent != null) {
				downloaded.putExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
			}

			broadcastManager.sendBroadcast(downloaded);
		} else {
			// Only a file this download wrote is deleted, never one that was there before.
			if (fileWritten) {
				file.delete();
			}

			Intent error = this.createBroadcast(intent, "ERROR");
			error.putExtra("com.ixlelix.lagumansyursoffline.extra.ERROR_MESSAGE", errorMessage);
			broadcastManager.sendBroadcast(error);
		}
	}

	/**
	 * A broadcast for the given FileDownloader result, carrying the request's FROM_URI, TO_PATH
	 * and AUDIO_CACHE_FILENAME.
	 */
	private Intent createBroadcast(Intent request, String result) {
		// The action ends in the result name, for example ".FileDownloader.broadcast.DOWNLOADED".
		// Receivers must also match the DEFAULT category added below.
		Intent broadcast = new Intent("com.ixlelix.lagumansyursoffline.FileDownloader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
			"com.ixlelix.lagumansyursoffline.extra.FROM_URI",
			request.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI"));
		broadcast.putExtra(
			"com.ixlelix.lagumansyursoffline.extra.TO_PATH",
			request.getStringExtra("com.ixlelix.lagumansyursoffline.extra.TO_PATH"));
		broadcast.putExtra(
			"com.ixlelix.lagumansyursoffline.extra.AUDIO_CACHE_FILENAME",
			request.getStringExtra("com.ixlelix.lagumansyursoffline.extra.AUDIO_CACHE_FILENAME"));
		return broadcast;
	}
}
