/*
 * Keeps the cache map for the selected cache file and drives the background services that fill,
 * save and load it. Requests arrive as intents in onStartCommand or through the public
 * AudioCacheApi methods. Downloads go to FileDownloader, saves to AudioCacheSaver and loads to
 * AudioCacheLoader, and downloads that finished for a file other than the selected one go to
 * AudioCacheUpdater. Their local broadcasts reach the four receivers registered in onCreate, which
 * update item status, clear the in-flight markers and forward results as AudioCache broadcasts. A
 * static registry maps file names to cache maps, and two timestamps, last change and last save,
 * decide when a save is needed.
 */
package com.ixlelix.lagumansyursoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service  implements AudioCacheApi {
	public AudioCacheService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel id audio_cache must match the id used in getNotificationBuilder. Creating
		// the channel again with the same id does not add a second channel. The low importance and
		// the muted settings keep download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				this.getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			this.notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer has already built a map, so a map the instance holds is kept and
		// only the shared EMPTY instance is replaced.
		if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
			this.cacheMap = new AudioCacheMap(this.mapListener);
		}

		// The initial map is built without a status listener, so it is attached here. Without it,
		// item status changes would not be broadcast or counted as activity for saving.
		this.cacheMap.statusListener = this.itemStatusListener;

		// Each receiver is created and registered once per instance, and onDestroy unregisters it
		// and nulls the field, so registrations stay balanced.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlelix.lagumansyursoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlelix.lagumansyursoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlelix.lagumansyursoffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlelix.lagumansyursoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlelix.lagumansyursoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}

		if (this.saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.ixlelix.lagumansyursoffline.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ixlelix.lagumansyursoffline.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ixlelix.lagumansyursoffline.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
				// No save is running yet. The saver receiver matches results only against this
				// name.
				this.savingFileName = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.ixlelix.lagumansyursoffline.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ixlelix.lagumansyursoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.ixlelix.lagumansyursoffline.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ixlelix.lagumansyursoffline.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
				// No load is running yet. Loader results are matched against this name.
				this.loadingFileName = "";
			}
		}

		// Hears the outcome of AudioCacheUpdater, which records downloads that finished for a
		// cache file other than the selected one.
		if (this.updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.ixlelix.lagumansyursoffline.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ixlelix.lagumansyursoffline.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ixlelix.lagumansyursoffline.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Finishes the bookkeeping for downloads handed to AudioCacheUpdater. On SAVED, a key still
	 * pending here is removed and counted as finished. If FileDownloaderReceiver already cleared
	 * that key, only the DOWNLOADED broadcast is repeated. CANCELLED and ERROR only release a
	 * pending key, and listeners are told nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlelix.lagumansyursoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.PATH");

					// Check if the item specifies we should autoplay it.
					if (intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY", false)) {
						// Fires the caller's autoplay PendingIntent when the broadcast asks for
						// it. A CanceledException, raised when the PendingIntent can no longer be
						// sent, is swallowed.
						PendingIntent ai = intent.getParcelableExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY_INTENT");
						if (ai != null) {
							try { ai.send(); } catch (PendingIntent.CanceledException cex) {}
						}
					}

					if (AudioCacheService.this.isDownloadPending(key)) {
						// The download was queued by this service, so it is finished now.
						AudioCacheService.this.removePendingDownload(key);
						AudioCacheService.this.broadcastDownloaded(key, path);

						// Download done, check if we have any more downloads in progress.
						AudioCacheService.this.onDownloadFinished();
					} else {
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			} else if ("com.ixlelix.lagumansyursoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (AudioCacheService.this.isDownloadPending(key)) {
						AudioCacheService.this.removePendingDownload(key);
						AudioCacheService.this.onDownloadFinished();
					}
				}
			} else if ("com.ixlelix.lagumansyursoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (AudioCacheService.this.isDownloadPending(key)) {
						AudioCacheService.this.removePendingDownload(key);
						AudioCacheService.this.onDownloadFinished();
					}
				}
			}
		}
	}

	/**
	 * Turns FileDownloader broadcasts into cache map updates and AudioCache broadcasts. A
	 * broadcast is handled when it names the selected cache file or its URI key is already in the
	 * current map, and is ignored otherwise. The one exception is a finished download, which is
	 * always offered to AudioCacheUpdater for the file it names. An intent carries one action, so
	 * at most one of the separate branches runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean sameFile = false;

			// Whether the broadcast belongs to the currently selected cache file.
			String extraFileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.AUDIO_CACHE_FILENAME");
			// An absent extra or another file's name gives false. Example: a download queued while
			// file A was selected and reported after switching to B carries A. sameFile is then
			// false, and B is updated only if the key is already in B's map.
			sameFile = ((extraFileName != null) && (extraFileName.equals(AudioCacheService.this.currentFileName)));

			if ("com.ixlelix.lagumansyursoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					// A key already in the current map is handled too, so a download queued for
					// another file still updates an item the selected file shares.
					if (sameFile || AudioCacheService.this.cacheMap.contains(key)) {
						String path = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.TO_PATH");
						// Marking DOWNLOADING fires the status listener, so it also counts as
						// activity for hasUnsavedChanges.
						AudioCacheService.this.cacheMap.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADING);

						// Add to the collection even though it should already be
						// there, just to be safe.
						AudioCacheService.this.trackDownload(key);

						// Forward the message to the UI, or whoever is using us.
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.ixlelix.lagumansyursoffline.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI", key);
						downloadingIntent.putExtra("com.ixlelix.lagumansyursoffline.extra.TO_PATH", path);
						AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("com.ixlelix.lagumansyursoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI");

				if ((key != null) && (key.length() > 0)) {
					if (sameFile || AudioCacheService.this.cacheMap.contains(key)) {
						String path = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.TO_PATH");
						// The item is flagged kept and then set DOWNLOADED. deleteCachedFile
						// reverses both by clearing kept and setting READY.
						AudioCacheService.this.cacheMap.setKept(key, true);
						AudioCacheService.this.cacheMap.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);

						// Check if the item specifies we should autoplay it.
						if (intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY", false)) {
							PendingIntent ai = intent.getParcelableExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY_INTENT");
							if (ai != null) {
								try { ai.send(); } catch (PendingIntent.CanceledException cex) {}
							}
						}

						// Did we queue this download, or are we just getting notice
						// that it finished?
						boolean internalDownload = sameFile || AudioCacheService.this.isDownloadPending(key);

						// Removing the key before forwarding means a listener that requests the
						// same URI again is not short-circuited by the pending check in
						// downloadFile.
						if (internalDownload) {
							AudioCacheService.this.removePendingDownload(key);
						}

						// Forward the message to the UI, or whoever is using us.
						AudioCacheService.this.broadcastDownloaded(key, path);

						// A sameFile broadcast counts as internal even when the key was never
						// pending. removePendingDownload then does nothing, but the count is still
						// lowered, and onDownloadFinished clamps it at zero.
						if (internalDownload) {
							AudioCacheService.this.onDownloadFinished();
						}
					}

					// This runs even when the key was handled above. startUpdater does nothing
					// unless the file name, key and path are all non-empty, so a broadcast without
					// a cache file name is not forwarded.
					if (!sameFile) {
						// The download belongs to another cache file, so let the
						// AudioCacheUpdater record it there.
						String path = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.TO_PATH");
						AudioCacheService.this.startUpdater(extraFileName, key, path, intent);
					}
				}
			}

			if ("com.ixlelix.lagumansyursoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if (sameFile || AudioCacheService.this.cacheMap.contains(key)) {
						// Missing byte counts default to 0.
						long progress = intent.getLongExtra("com.ixlelix.lagumansyursoffline.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.ixlelix.lagumansyursoffline.extra.TOTAL_BYTES", 0);

						// Get the actual filename, not the full path, since this is for the system
						// notification display.
						String path = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.TO_PATH");
						// getFileName keeps only the part after the last slash, so the
						// notification shows the bare file name.
						String fileName = (path != null) ? AudioCacheService.getFileName(path) : "";

						// The long counts are narrowed to int for setProgress, so values above
						// Integer.MAX_VALUE wrap. The shared builder keeps this text and progress
						// until a later call overwrites them. Posting under the same id that
						// downloadFile used for startForeground replaces that notification instead
						// of adding another.
						Notification note = AudioCacheService.this.getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)total, (int)progress, false)
							.build();

						AudioCacheService.this.notificationManager.notify(
							R.id.audio_download_notification,
							note);
					}
				}
			}

			if ("com.ixlelix.lagumansyursoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if (sameFile || AudioCacheService.this.cacheMap.contains(key)) {
						// Cancelled and failed downloads are released the same way as finished
						// ones, so activeDownloads can reach zero and the foreground notification
						// goes away.
						AudioCacheService.this.cacheMap.setItemStatus(key, CacheItem.ItemStatus.CANCELLED);

						// Did we queue this download, or are we just getting notice
						// that it was cancelled?
						boolean internalDownload = sameFile || AudioCacheService.this.isDownloadPending(key);
						if (internalDownload) {
							AudioCacheService.this.removePendingDownload(key);
							AudioCacheService.this.onDownloadFinished();
						}
					}
				}
			}

			if ("com.ixlelix.lagumansyursoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if (sameFile || AudioCacheService.this.cacheMap.contains(key)) {
						AudioCacheService.this.cacheMap.setItemStatus(key, CacheItem.ItemStatus.ERROR);

						// A non-empty message is sent in the FILE extra with no ERROR_MESSAGE
						// extra, unlike broadcastErrorMessage. An empty message falls back to
						// broadcastError, which sends an empty FILE.
						String errorMessage = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							// Forward the error message in the file extra.
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.ixlelix.lagumansyursoffline.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.ixlelix.lagumansyursoffline.extra.FILE", errorMessage);
							AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
						} else {
							AudioCacheService.this.broadcastError();
						}

						// Did we queue this download, or are we just getting notice
						// that it failed?
						boolean internalDownload = sameFile || AudioCacheService.this.isDownloadPending(key);
						if (internalDownload) {
							AudioCacheService.this.removePendingDownload(key);
							AudioCacheService.this.onDownloadFinished();
						}
					}
				}
			}
		}
	}

	/**
	 * Starts AudioCacheUpdater as a foreground service to record a finished download in the cache
	 * file aFileName. All extras of the downloader broadcast are copied first and the three
	 * explicit extras are put after them, so they replace any copies with the same keys. Nothing
	 * is started when any of the three strings is null or empty.
	 */
	private void startUpdater(String aFileName, String aKey, String aPath, Intent aDownloadingIntent) {
		if ((aFileName != null) && !aFileName.isEmpty()
			&& (aKey != null) && !aKey.isEmpty()
			&& (aPath != null) && !aPath.isEmpty()) {
			Intent updaterIntent = new Intent(
				"com.ixlelix.lagumansyursoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
				null,
				this.getApplicationContext(),
				AudioCacheUpdater.class);

			if (aDownloadingIntent != null) {
				// Copy the extras in one shot rather than move each extra
				// separately.
				updaterIntent.putExtras(aDownloadingIntent.getExtras());
			}

			updaterIntent.putExtra("com.ixlelix.lagumansyursoffline.extra.AUDIO_CACHE_FILENAME", aFileName);
			updaterIntent.putExtra("com.ixlelix.lagumansyursoffline.extra.KEY", aKey);
			updaterIntent.putExtra("com.ixlelix.lagumansyursoffline.extra.PATH", aPath);

			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes onRebind be called on the next bind.
		return true;
	}

	/**
	 * Receivers are unregistered first, so this instance no longer hears results from saves or
	 * loads still running, including the final save started below. That save starts before the map
	 * is detached. startSaving registers the map in the static registry under the current file
	 * name, which keeps the map reachable after the field is nulled.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}

		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}

		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		this.saveIfChanged();

		if (this.cacheMap != null) {
			// Make sure we don't try to update any UI from the map.
			this.cacheMap.statusListener = null;
			this.cacheMap.mapListener = null;
		}

		// With cacheMap null, the item setters do nothing, the queries return their empty
		// defaults, and a late delete callback skips the map.
		this.cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Starts a save of the selected file only when something changed since the last successful
	 * save. With no file selected, startSaving ignores the empty name.
	 */
	private void saveIfChanged() {
		if (this.hasUnsavedChanges()) {
			this.startSaving(this.currentFileName, this.cacheMap);
		}
	}

	/**
	 * Hands a save to AudioCacheSaver, which gets only the file name, so the map is registered
	 * under that name first. A second request for the name already in savingFileName is dropped
	 * until the saver receiver clears it. A save of another name replaces savingFileName, so
	 * results for the earlier name are then ignored.
	 */
	private void startSaving(String fileName, AudioCacheMap cacheMap) {
		if ((fileName != null) && (fileName.length() > 0)) {
			if ((cacheMap != null) && !fileName.equals(this.savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerCacheMap(fileName, cacheMap);

				intent.putExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME", fileName);
				this.savingFileName = fileName;

				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Dispatches command intents by action. START_NOT_STICKY means the system does not recreate
	 * the service by itself after killing it unless new start intents are waiting.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.ixlelix.lagumansyursoffline.AudioCache.action.START")) {
			// Just starts the service.
		} else if (action.equals("com.ixlelix.lagumansyursoffline.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME");
			if (((fileName == null) || (fileName.length() == 0))
					&& (currentFileName != null) && (currentFileName.length() > 0)) {
				// If we weren't given a file, but there's a selected file, then
				// we'll fall through and save it.
				fileName = currentFileName;
			}

			// When ONLY_IF_CHANGED is false, the save is forced. If no name was given and nothing
			// is selected, the empty name reaches startSaving and is ignored.
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.extra.ONLY_IF_CHANGED", false);

			if (!onlyIfChanged || this.hasUnsavedChanges()) {
				this.saveCache(fileName);
			}
		}
		else if (action.equals("com.ixlelix.lagumansyursoffline.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME");
			if (((fileName == null) || (fileName.length() == 0))
				&& (currentFileName != null) && (currentFileName.length() > 0)) {
				// If we weren't given a file, but there's a selected file, then
				// we'll fall through and load it.
				fileName = currentFileName;
			}

			// loadFile only starts AudioCacheLoader. The loader receiver applies the result, and
			// only if the name is the selected file by then.
			this.loadFile(fileName);
		} else if (action.equals("com.ixlelix.lagumansyursoffline.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action.
		} else if (action.equals("com.ixlelix.lagumansyursoffline.AudioCache.action.DOWNLOAD")) {
			// Tell the cache to download a file.
			String fromUri = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI");
			// A requested overwrite only skips the already-cached check in downloadFile. The
			// downloader itself is always told not to overwrite.
			boolean overwrite = intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY_INTENT");

			this.downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.ixlelix.lagumansyursoffline.AudioCache.action.DELETE")) {
			// Tell the cache to delete a specific file.
			String fromUri = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI");
			this.deleteCachedFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Static, so maps outlive any one service instance. It is keyed by cache file name and created
	 * lazily as a ConcurrentHashMap, which cannot hold null values, so registerCacheMap removes an
	 * entry instead of storing null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	// The currently selected file name.
	String currentFileName = "";
	/**
	 * Both timestamps are wall-clock milliseconds and start at 0, so a fresh instance reports no
	 * unsaved changes until some activity is recorded.
	 */
	private long lastSaveTime;
	private long lastActivityTime;
	/**
	 * Name of the save in flight, or empty. The saver receiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, or empty. loadFile skips a repeat of this name, and loader
	 * failures for other names are not reported.
	 */
	private String loadingFileName;
	/**
	 * A file waiting to be loaded once the current save ends. The saver receiver loads it after
	 * SAVED, CANCELLED or ERROR, and loadFile or a LOADED result for that name empties it.
	 */
	private String queuedFileName = "";

	/**
	 * Downloads queued by downloadFile and not yet reported finished. The service stays in the
	 * foreground while this is above zero.
	 */
	private int activeDownloads;
	/**
	 * URIs of downloads in flight, null when there are none. downloadFile uses it to refuse
	 * duplicates, and the receivers use it to tell downloads started here from ones only reported
	 * here.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Declared before cacheMap because the cacheMap field initializer passes it to the map
	 * constructor, and Java runs field initializers in textual order. Declared later, it would
	 * still be null there. It turns the map's own delete results into DELETED or error broadcasts.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				AudioCacheService.this.broadcastDeleted(key, path);
			} else {
				AudioCacheService.this.broadcastErrorMessage(
					key,
					AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// The current map.
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.this.mapListener);

	private AudioCacheApi.StatusListener statusListener;
	/**
	 * Attached to each map made current. Each status change counts as activity, which makes
	 * hasUnsavedChanges true, and is rebroadcast as STATUS_CHANGE with the status name and URI.
	 * statusListener is called after the broadcast when it is non-null.
	 */
	private AudioCacheApi.StatusListener itemStatusListener
		= new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.ItemStatus status) {
			AudioCacheService.this.lastActivityTime = System.currentTimeMillis();

			Intent statusIntent = new Intent();
			statusIntent.setAction("com.ixlelix.lagumansyursoffline.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.ixlelix.lagumansyursoffline.extra.STATUS", status.name());
			statusIntent.putExtra("com.ixlelix.lagumansyursoffline.extra.FILE", fromUri);
			AudioCacheService.this.broadcastManager.sendBroadcast(statusIntent);

			if (AudioCacheService.this.statusListener != null) {
				AudioCacheService.this.statusListener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * Handles AudioCacheSaver results for the save in savingFileName only. Every outcome clears
	 * savingFileName, so another save of that name can start, and then loads queuedFileName if one
	 * is waiting. Only SAVED moves lastSaveTime, so a cancelled or failed save leaves
	 * hasUnsavedChanges true.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlelix.lagumansyursoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME");

				if ((fileName != null) && fileName.equals(AudioCacheService.this.savingFileName)) {
					// Setting lastSaveTime to now makes hasUnsavedChanges false until the next
					// activity.
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.ixlelix.lagumansyursoffline.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME", fileName);
					AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);

					AudioCacheService.this.savingFileName = "";

					// Load the file that was queued while saving.
					if ((AudioCacheService.this.queuedFileName != null)
							&& (AudioCacheService.this.queuedFileName.length() > 0)) {
						AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
						AudioCacheService.this.queuedFileName = "";
					}
				}
			} else if ("com.ixlelix.lagumansyursoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME");
				if ((fileName != null) && fileName.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.savingFileName = "";

					if ((AudioCacheService.this.queuedFileName != null)
							&& (AudioCacheService.this.queuedFileName.length() > 0)) {
						AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
						AudioCacheService.this.queuedFileName = "";
					}
				}
			} else if ("com.ixlelix.lagumansyursoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME");
				if ((fileName != null) && fileName.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";

					if ((AudioCacheService.this.queuedFileName != null)
							&& (AudioCacheService.this.queuedFileName.length() > 0)) {
						AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
						AudioCacheService.this.queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds a separate cache file into
	 * the current map. Any other load becomes current only if its name is still selected. Failures
	 * are reported only when they match the load in progress. Failures of a merge load are not
	 * reported, and a missing merge file is recorded as not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlelix.lagumansyursoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME");

				if ((fileName != null) && (fileName.length() > 0)) {
					if (intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.extra.MERGE_AND_DELETE", false)) {
						if (AudioCacheService.this.mergeCacheFile(fileName)) {
							AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(fileName);
						}
					} else {
						// A load for a file that is no longer selected is dropped, so a late
						// result cannot replace the current map, but it ends that file's load.
						if (fileName.equals(AudioCacheService.this.currentFileName)) {
							// selectFile looks the name up in the static registry. When a map is
							// found, the previous map is merged into it, because add is true, and
							// the found map becomes current. loadingFileName still holds this name
							// during the call, so a repeat load from selectFile would be skipped.
							// It is cleared only afterwards.
							AudioCacheService.this.selectFile(fileName, true);

							// The queued file has now loaded, so it no longer waits for a save to
							// end.
							if (fileName.equals(AudioCacheService.this.queuedFileName)) {
								AudioCacheService.this.queuedFileName = "";
							}

							// Recording activity after a load makes hasUnsavedChanges true, so the
							// next check saves the merged result.
							AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(fileName);

							AudioCacheService.this.loadingFileName = "";
						} else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
							AudioCacheService.this.loadingFileName = "";
						}
					}
				}
			} else if ("com.ixlelix.lagumansyursoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME");
				if ((fileName != null) && fileName.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.ixlelix.lagumansyursoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME");
				// For a merge source, the not-found flag goes into shared preferences, where
				// isNotFound can read it later.
				if (intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.extra.MERGE_AND_DELETE", false)) {
					// Remember in shared prefs that this file was not found.
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				} else {
					if ((fileName != null) && fileName.equals(AudioCacheService.this.loadingFileName)) {
						AudioCacheService.this.broadcastError();

						AudioCacheService.this.loadingFileName = "";
					}
				}
			} else if ("com.ixlelix.lagumansyursoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME");
				// Same as the not found branch.
				if (!intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.extra.MERGE_AND_DELETE", false)) {
					if ((fileName != null) && fileName.equals(AudioCacheService.this.loadingFileName)) {
						// No error message, but broadcast the error just as we
						// would for a selected file that encounters an error.
						AudioCacheService.this.broadcastError();

						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Drops a URI from the pending set and resets the set to null when it empties. This keeps the
	 * rule that null means none, which isDownloadPending and trackDownload rely on.
	 */
	private void removePendingDownload(String fromUri) {
		if (this.pendingDownloads != null) {
			this.pendingDownloads.remove(fromUri);

			// Clear the member var so we don't keep an empty collection around
			// forever.
			if (this.pendingDownloads.isEmpty()) {
				this.pendingDownloads = null;
			}
		}
	}

	/**
	 * Balances the increment in downloadFile. Example: two queued downloads give activeDownloads
	 * 2. The first finish leaves 1 and the notification stays. The second reaches 0, starts a save
	 * if anything changed and removes the foreground notification. A key tracked by the
	 * DOWNLOADING branch, or a sameFile broadcast, can arrive here without an increment, and the
	 * clamp keeps the count from going below zero.
	 */
	private void onDownloadFinished() {
		this.activeDownloads--;

		if (this.activeDownloads <= 0) {
			// Zero out the downloads here just in case it ever gets out of
			// sync.
			this.activeDownloads = 0;

			// Download is done, so check if anything changed.
			this.saveIfChanged();

			// If the count goes to zero here then kill the notification.
			this.stopForeground(true);
		}
	}

	/**
	 * Each status change, and each delete, moves lastActivityTime forward; a later successful
	 * save moves lastSaveTime past it.
	 */
	private boolean hasUnsavedChanges() {
		// Example: a status change at 1000 ms after a save at 900 ms gives true. A SAVED handled
		// at 1200 ms turns it false.
		return (this.lastActivityTime > this.lastSaveTime);
	}

	/**
	 * Folds a separately loaded cache file into the current selection. The map registered under
	 * fileName receives the current map's items through mergeFrom, becomes current and is
	 * registered under currentFileName, which does nothing when no file is selected. The source
	 * file is then deleted in the background, flagged not found and dropped from the registry.
	 * Returns false and changes nothing when fileName is empty, is the selected file, or has no
	 * registered map.
	 */
	private boolean mergeCacheFile(String fileName) {
		boolean retval = false;

		if ((fileName != null) && (fileName.length() > 0)
				&& !fileName.equals(this.currentFileName)) {
			AudioCacheMap map = AudioCacheService.findCacheMap(fileName);

			if (map != null) {
				if (map != null) {
					// Point the map's listeners to us.
					map.mapListener = this.mapListener;
					map.statusListener = this.itemStatusListener;

					// Merge any current changes if we have any.
					if ((map != this.cacheMap) && (this.cacheMap != null)) {
						map.mergeFrom(this.cacheMap);
					}

					this.cacheMap = map;

					// Register the merged map under the current file name.
					AudioCacheService.registerCacheMap(this.currentFileName, cacheMap);
				}

				// Delete the cache file after we've loaded it.
				File cacheFile = this.getFileStreamPath(fileName);
				// getFileStreamPath resolves the name inside the app's private files directory.
				// The delete result is ignored, and the name is flagged not found below whether
				// the delete succeeds or not.
				String cachePath = cacheFile.getAbsolutePath();

				if (cacheFile.exists()) {
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public final void onResult(boolean success) {
							// The result is ignored.
						}
					});

					deleter.execute(cachePath);
				}

				// Don't look for the file again.
				AudioCacheService.markNotFound(this, fileName);
				// Passing null removes the entry, so the merged map stays in the registry only
				// under the current file name.
				AudioCacheService.registerCacheMap(fileName, null);

				retval = true;
			}
		}

		return retval;
	}

	/**
	 * Each broadcast helper sends a local broadcast with an AudioCache action and the default
	 * category, so a receiver's filter must include that category to match.
	 */
	final void broadcastLoaded(String fileName) {
		Intent aintent = new Intent();
		aintent.setAction("com.ixlelix.lagumansyursoffline.AudioCache.broadcast.LOADED");
		aintent.addCategory(Intent.CATEGORY_DEFAULT);
		aintent.putExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(aintent);
	}

	final void broadcastCancelled(String fileName) {
		Intent aintent = new Intent();
		aintent.setAction("com.ixlelix.lagumansyursoffline.AudioCache.broadcast.CANCELLED");
		aintent.addCategory(Intent.CATEGORY_DEFAULT);
		aintent.putExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(aintent);
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent aintent = new Intent();
		aintent.setAction("com.ixlelix.lagumansyursoffline.AudioCache.broadcast.DELETED");
		aintent.addCategory(Intent.CATEGORY_DEFAULT);
		aintent.putExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI", fromUri);
		aintent.putExtra("com.ixlelix.lagumansyursoffline.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(aintent);
	}

	/**
	 * Sends an empty FILE extra and no ERROR_MESSAGE, so listeners cannot tell which file failed.
	 */
	final void broadcastError() {
		Intent aintent = new Intent();
		aintent.setAction("com.ixlelix.lagumansyursoffline.AudioCache.broadcast.ERROR");
		aintent.addCategory(Intent.CATEGORY_DEFAULT);
		aintent.putExtra("com.ixlelix.lagumansyursoffline.extra.FILE", "");
		this.broadcastManager.sendBroadcast(aintent);
	}

	/**
	 * Carries both the message and the file, unlike the error forwarded by FileDownloaderReceiver,
	 * which puts the message in FILE.
	 */
	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent aintent = new Intent();
		aintent.setAction("com.ixlelix.lagumansyursoffline.AudioCache.broadcast.ERROR");
		aintent.addCategory(Intent.CATEGORY_DEFAULT);
		aintent.putExtra("com.ixlelix.lagumansyursoffline.extra.ERROR_MESSAGE", errorMessage);
		aintent.putExtra("com.ixlelix.lagumansyursoffline.extra.FILE", file);
		this.broadcastManager.sendBroadcast(aintent);
	}

	final void broadcastDownloaded(String fromUri, String path) {
		Intent aintent = new Intent();
		aintent.setAction("com.ixlelix.lagumansyursoffline.AudioCache.broadcast.DOWNLOADED");
		aintent.addCategory(Intent.CATEGORY_DEFAULT);
		aintent.putExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI", fromUri);
		aintent.putExtra("com.ixlelix.lagumansyursoffline.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(aintent);
	}

	/**
	 * Stores notfound_ plus the name as true in the AudioCacheService preferences. apply updates
	 * the in-memory values at once and writes to disk in the background. Null or empty names are
	 * ignored.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					String flagName = "notfound_" + fileName;
					editor.putBoolean(flagName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * fileName must not be null, since its length is read without a check. An empty name returns
	 * false without reading preferences. Example: after markNotFound(ctx, "a.cache"),
	 * isNotFound(ctx, "a.cache") returns true.
	 */
	static boolean isNotFound(Context context, String fileName) {
		boolean isNotFound = false;

		if (fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService",
				Context.MODE_PRIVATE);

			if (prefs != null) {
				isNotFound = prefs.getBoolean("notfound_" + fileName, false);
			}
		}

		return isNotFound;
	}

	/**
	 * An empty name is ignored, a null map removes the name's entry, and a second put for the same
	 * name replaces the first.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
		if ((fileName != null) && (fileName.length() > 0)) {
			if (AudioCacheService.cacheMaps == null) {
				AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (AudioCacheService.cacheMaps != null) {
				if (cacheMap != null) {
					AudioCacheService.cacheMaps.put(fileName, cacheMap);
				} else {
					AudioCacheService.cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any map has been registered, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap findCacheMap(String fileName) {
		AudioCacheMap map = null;

		if ((fileName != null) && (fileName.length() > 0)) {
			if (AudioCacheService.cacheMaps != null) {
				map = AudioCacheService.cacheMaps.get(fileName);
			}
		}

		return map;
	}

	/**
	 * Returns the text after the last forward slash, or after the last backslash when no forward
	 * slash exists. Examples: "/data/x/song.mp3" gives "song.mp3", "C:\b.mp3" gives "b.mp3",
	 * "song.mp3" is returned whole, and "a/b\c" gives "b\c". Null gives "".
	 */
	static String getFileName(String path) {
		String retval = "";

		if (path != null) {
			retval = path;
			int pos = path.lastIndexOf('/');

			// Check for both kinds of slashes.
			if (pos < 0) {
				pos = path.lastIndexOf('\\');
			}

			if (pos >= 0) {
				retval = path.substring(pos + 1);
			}
		}

		return retval;
	}

	/**
	 * Built once and reused for every download notification on the audio_cache channel. Ongoing,
	 * so the user cannot swipe it away, and alert-once, so progress updates do not alert again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(
				this.getApplicationContext(),
				"audio_cache")
				.setContentTitle(this.getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
			}

		return this.notificationBuilder;
	}

	/**
	 * Adding a URI already in the set leaves the set unchanged, so tracking the same URI twice
	 * needs only one removal.
	 */
	private void trackDownload(String fromUri) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads
				= new android.support.v4.util.ArraySet<String>();
		}

		this.pendingDownloads.add(fromUri);
	}

	/**
	 * Makes fileName the selected cache file. With a registered map, its listeners are pointed
	 * back at this service, since onDestroy of an earlier instance may have cleared them. The
	 * previous map is merged in when add is true, and the registered map becomes current. Without
	 * one, an empty map is created, registered and made current, and a load of the file is
	 * started. currentFileName is set in this same call, so a later LOADED result for the name
	 * matches the selection.
	 */
	final void selectFile(String fileName, boolean add) {
		AudioCacheMap map = AudioCacheService.findCacheMap(fileName);

		if (map == null) {
			// We didn't have a cache map, so create one, load
			// it, and make it current.
			this.cacheMap = new AudioCacheMap(this.mapListener);
			this.cacheMap.statusListener = this.itemStatusListener;
			AudioCacheService.registerCacheMap(fileName, this.cacheMap);
			this.loadFile(fileName);
		} else {
			// Always re-point the listeners at the service.
			map.mapListener = this.mapListener;
			map.statusListener = this.itemStatusListener;

			// Merge what the previous cache map had into the new one.
			if (add && (this.cacheMap != null) && (map != this.cacheMap)) {
				map.mergeFrom(this.cacheMap);
			}

			this.cacheMap = map;
		}

		this.currentFileName = fileName;
	}

	/**
	 * The item setters delegate to the current map and do nothing after onDestroy has cleared it.
	 */
	public final void setItemProgress(String fromUri, int progress) {
		if (this.cacheMap != null) {
			this.cacheMap.setItemProgress(fromUri, progress);
		}
	}

	public final void setItemStatus(String fromUri, CacheItem.ItemStatus status) {
		if (this.cacheMap != null) {
			this.cacheMap.setItemStatus(fromUri, status);
		}
	}

	public final void setItemKept(String fromUri, boolean keep) {
		if (this.cacheMap != null) {
			this.cacheMap.setKept(fromUri, keep);
		}
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isDownloadPending(String fromUri) {
		return ((this.pendingDownloads != null)
				&& (fromUri != null)
				&& this.pendingDownloads.contains(fromUri));
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file still on disk, or
	 * newly queued. Returns false when there is no map, the URI is empty, or the device is offline
	 * and the item cannot be served from cache. A cached entry whose file has gone missing falls
	 * through and is downloaded again.
	 */
	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean retval = false;

		if (this.isDownloadPending(fromUri)) {
			return true;
		}

		if ((this.cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
			// Unless an overwrite was requested, check if we have this already.
			if (!overwrite && this.cacheMap.isCached(fromUri)) {
				// Get back the cached path, so broadcasters know where to
				// go looking if they care what the path actually is.
				String path = this.cacheMap.getPath(fromUri);

				// ... and check that the file is still there.
				File cacheFile = new File(path);
				if (cacheFile.exists()) {
					// Make sure our status is accurate too.
					this.cacheMap.setItemStatus(
						fromUri,
						CacheItem.ItemStatus.READY);

					// Broadcast the already-in-cache message and the caller
					// can pick up the path if it wants to.
					Intent ai = new Intent();
					ai.setAction("com.ixlelix.lagumansyursoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
					ai.addCategory(Intent.CATEGORY_DEFAULT);
					ai.putExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI", fromUri);
					ai.putExtra("com.ixlelix.lagumansyursoffline.extra.TO_PATH", path);
					this.broadcastManager.sendBroadcast(ai);

					retval = true;
				}
			}

			// createPath picks the target path and setPath stores it in the map before the
			// downloader is started, so the path sent in TO_PATH is the one the map holds.
			if (!retval && ConnectivityChecker.isOnline()) {
				// Mark the item as queued.
				this.cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.QUEUED);

				// Make sure the cache directory exists.
				File cacheDir = new File(this.cacheMap.getDirectory());
				cacheDir.mkdirs();

				// Create and remember the path where the item will go.
				String path = this.cacheMap.createPath(fromUri);
				this.cacheMap.setPath(fromUri, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixlelix.lagumansyursoffline.extra.FROM_URI", fromUri);
				intent.putExtra("com.ixlelix.lagumansyursoffline.extra.TO_PATH", this.cacheMap.getPath(fromUri));
				intent.putExtra("com.ixlelix.lagumansyursoffline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY", autoplay);
				// FileDownloaderReceiver compares this extra on the downloader's broadcasts with
				// the selection at that time to compute sameFile.
				intent.putExtra("com.ixlelix.lagumansyursoffline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				intent.putExtra("com.ixlelix.lagumansyursoffline.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null) {
					intent.putExtra("com.ixlelix.lagumansyursoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// Never overwrite an existing file.
				intent.putExtra("com.ixlelix.lagumansyursoffline.extra.OVERWRITE", false);

				// We never want to cache text/html since that means
				// the server is giving us an error page or at least
				// something other than what we asked for.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(
					"com.ixlelix.lagumansyursoffline.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableMimeTypes);

				startService(intent);
				retval = true;

				// The counter is raised and the service moved to the foreground only for a queued
				// download, so each increment is balanced by onDownloadFinished.
				Notification note = this.getNotificationBuilder()
					.setContentText("")
					.build();
				this.activeDownloads++;
				// startForeground runs for every queued download under the same id that progress
				// updates use, so one notification keeps being updated.
				this.startForeground(R.id.audio_download_notification, note);

				// Once tracked, the URI makes the pending check at the top of this method return
				// early until a receiver removes it.
				this.trackDownload(fromUri);
			}
		}

		return retval;
	}

	/**
	 * Queues a download with no overwrite and no autoplay and returns downloadFile's result.
	 */
	public final boolean enqueueDownload(String key) {
		return this.downloadFile(key, false, false, null);
	}

	/**
	 * Deletes a cached item's file and returns the item to READY with kept cleared. Returns false
	 * when there is no map, the name is empty, the device is offline or the item is not cached.
	 * Otherwise returns true, including when there is no path and nothing changes. A file on disk
	 * is deleted in the background, and the DELETED broadcast waits for the result. For a file
	 * already gone, the map is updated at once and no broadcast is sent.
	 */
	public final boolean deleteCachedFile(final String fileName) {
		boolean retval = false;

		if (this.cacheMap != null) {
			if ((fileName != null) && (fileName.length() > 0)) {
				if (ConnectivityChecker.isOnline()) {
					if (this.cacheMap.isCached(fileName)) {
						// Delete the file from the filesystem.
						final String deletePath = this.cacheMap.getPath(fileName);

						if ((deletePath != null) && (deletePath.length() > 0)) {
							File deleteFile = new File(deletePath);

							if (deleteFile.exists()) {
								FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override
									public void onResult(boolean success) {
										if (success) {
											// The map is gone once the service has ended.
											if (AudioCacheService.this.cacheMap != null) {
												AudioCacheService.this.cacheMap.setKept(fileName, false);
												AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
												AudioCacheService.this.cacheMap.setItemStatus(fileName, CacheItem.ItemStatus.READY);
											}

											// When delete actually finishes, broadcast
											// the Deleted message.
											AudioCacheService.this.broadcastDeleted(fileName, deletePath);
										} else {
											AudioCacheService.this.broadcastErrorMessage(
												fileName,
												AudioCacheService.this.getString(
													R.string.unable_to_delete_file,
													deletePath));
										}
									}
								});

								deleter.execute(deletePath);
							} else {
								this.cacheMap.setKept(fileName, false);
								this.lastActivityTime = System.currentTimeMillis();
								this.cacheMap.setItemStatus(fileName, CacheItem.ItemStatus.READY);
							}

							retval = true;
						} else {
							// There is no path, so there is nothing to delete.
							retval = true;
						}
					}
				}
			}
		}

		return retval;
	}

	/**
	 * Without a map, CacheItem.empty() is returned and nothing is looked up.
	 */
	public final CacheItem getCacheItem(String fromUri) {
		CacheItem retval;

		if (this.cacheMap != null) {
			retval = this.cacheMap.getItem(fromUri);
		} else {
			retval = CacheItem.empty();
		}

		return retval;
	}

	public final boolean hasItem(String fromUri) {
		boolean retval = false;

		if (this.cacheMap != null) {
			retval = this.cacheMap.contains(fromUri);
		}

		return retval;
	}

	public final boolean isItemCached(String fromUri) {
		boolean retval = false;

		if (this.cacheMap != null) {
			retval = this.cacheMap.isCached(fromUri);
		}

		return retval;
	}

	/**
	 * An empty string without a map; otherwise whatever path the map stores.
	 */
	public final String getCachedPath(String fromUri) {
		String retval = "";

		if (this.cacheMap != null) {
			retval = this.cacheMap.getPath(fromUri);
		}

		return retval;
	}

	/**
	 * Starts AudioCacheLoader for fileName. loadingFileName is set before the start so the result
	 * can be matched. A repeat for the name already loading is skipped until the loader receiver
	 * clears it. The current map and the selection are not changed here.
	 */
	final void loadFile(String fileName) {
		if ((fileName != null) && (fileName.length() > 0)) {
			// Skip a file that is already being loaded.
			if (!fileName.equals(this.loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ixlelix.lagumansyursoffline.extra.FILENAME", fileName);

				this.loadingFileName = fileName;
				startService(intent);

				if (fileName.equals(this.queuedFileName)) {
					// The file is being loaded now, so it is no longer queued.
					this.queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Saves the current map under fileName, which does not have to be the selected file.
	 */
	final void saveCache(String fileName) {
		this.startSaving(fileName, this.cacheMap);
	}
}
