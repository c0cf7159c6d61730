/*
 * Handles each load request on the IntentService worker thread: the map is read from the named
 * private file, registered only when reading succeeds, and the outcome is broadcast locally with
 * the request's file name and MERGE_AND_DELETE flag.
 */
package com.ixlelix.lagumansyursoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from a private file, registers it with AudioCacheService under the file's
 * name, and reports LOADED, FILE_NOT_FOUND or ERROR through a local broadcast.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME");
		String action;

		try {
			AudioCacheMap map = AudioCacheMap.load(this, fileName);
			AudioCacheService.registerCacheMap(fileName, map);
			action = "com.ixlelix.lagumansyursoffline.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.ixlelix.lagumansyursoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.ixlelix.lagumansyursoffline.AudioCacheLoader.broadcast.ERROR";
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME", fileName);
		// A request without the flag echoes false.
		result.putExtra(
			"com.ixlelix.lagumansyursoffline.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
