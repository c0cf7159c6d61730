package com.ixlelix.lagumansyursoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download as downloaded and kept in the cache map of another cache file, saves
 * that file, and reports SAVED or ERROR through a local broadcast. It runs as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Started with startForegroundService, so this comes first whatever the action.
		AudioCacheSaver.goForeground(this);

		if ("com.ixlelix.lagumansyursoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			// This one name is used both to look up the registered map and as the private file.
			String fileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.KEY");
			String path = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.PATH");
			Intent result;

			try {
				// Use the registered map, else the saved file, else start a new map.
				AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
				if (map == null) {
					try {
						// A map loaded here is not registered. The change reaches only the saved
						// file.
						map = AudioCacheMap.load(this, fileName);
					} catch (FileNotFoundException e) {
						// Only a missing file starts a new map. Other read errors end in ERROR and
						// leave the file as it was.
						map = new AudioCacheMap(null);
					}
				}

				// Path and kept are set before the status, so a status listener told of DOWNLOADED
				// already finds the item cached.
				map.setPath(key, path);
				map.setKept(key, true);
				map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
				map.save(this, fileName);

				result = new Intent("com.ixlelix.lagumansyursoffline.AudioCacheUpdater.broadcast.SAVED");
				result.putExtra("com.ixlelix.lagumansyursoffline.extra.PATH", path);
				result.putExtra(
					"com.ixlelix.lagumansyursoffline.extra.AUTOPLAY",
					intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY", false));

				// The autoplay intent is forwarded only when the caller supplied one.
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY_INTENT");
				if (autoplayIntent != null) {
					result.putExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
			} catch (IOException e) {
				result = new Intent("com.ixlelix.lagumansyursoffline.AudioCacheUpdater.broadcast.ERROR");
			}

			result.addCategory(Intent.CATEGORY_DEFAULT);
			// KEY is added to both SAVED and ERROR.
			result.putExtra("com.ixlelix.lagumansyursoffline.extra.KEY", key);
			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		}
	}
}
