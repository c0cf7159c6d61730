package com.ixlelix.lagumansyursoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under a file name to that private file,
 * and reports SAVED or ERROR through a local broadcast. It runs as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started with startForegroundService, so each goes to the
	 * foreground first.
	 */
	static void goForeground(Service service) {
		// The saver and the updater both use this notification id, so they share one notification.
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.status_downloading))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build();
		service.startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.goForeground(this);

		String fileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME");
		// The map must have been registered first, for example by AudioCacheLoader. If it is not
		// found, ERROR is reported and the file is left untouched.
		AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
		String action;

		if (map == null) {
			action = "com.ixlelix.lagumansyursoffline.AudioCacheSaver.broadcast.ERROR";
		} else {
			try {
				map.save(this, fileName);
				action = "com.ixlelix.lagumansyursoffline.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				action = "com.ixlelix.lagumansyursoffline.AudioCacheSaver.broadcast.ERROR";
			}
		}

		// The file name is echoed so the receiver can tell which file the result is for.
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
