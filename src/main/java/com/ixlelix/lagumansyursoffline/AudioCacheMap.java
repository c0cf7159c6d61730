package com.ixlelix.lagumansyursoffline;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe map from a song's URL to its cache item. It also names the cache folder and
 * reads and writes the private cache files.
 */
public class AudioCacheMap {
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	MapListener mapListener;
	AudioCacheApi.StatusListener statusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	/**
	 * Told when a file deleted by mergeFrom is gone, or could not be deleted.
	 */
	interface MapListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	synchronized boolean contains(String key) {
		return this.items.containsKey(key);
	}

	/**
	 * Returns a copy, so the caller never sees the item change under it.
	 */
	synchronized CacheItem getItem(String key) {
		CacheItem copy = CacheItem.empty();
		CacheItem item = this.items.get(key);

		if (item != null) {
			copy.path = item.path;
			copy.status = item.status;
			copy.progress = item.progress;
			copy.kept = item.kept;
		}

		return copy;
	}

	synchronized boolean isCached(String key) {
		CacheItem item = this.items.get(key);
		// Cached means kept with a non-empty path. The status is not checked.
		return (item != null) && item.kept && (item.path.length() > 0);
	}

	synchronized String getPath(String key) {
		CacheItem item = this.items.get(key);
		// An unknown key gives "", never null.
		return (item != null) ? item.path : "";
	}

	synchronized void setPath(String key, String path) {
		// The setters create a missing item, so they accept any key.
		this.getOrCreate(key).path = path;
	}

	synchronized void setKept(String key, boolean kept) {
		this.getOrCreate(key).kept = kept;
	}

	/**
	 * The status listener is called outside the lock, and only when the status changes.
	 */
	void setItemStatus(String key, CacheItem.ItemStatus status) {
		AudioCacheApi.StatusListener listener = null;

		synchronized (this) {
			CacheItem item = this.getOrCreate(key);

			// Setting the same status again does not notify. The listener is read under the lock
			// so the notify uses one consistent value.
			if (item.status != status) {
				item.status = status;
				listener = this.statusListener;
			}
		}

		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	synchronized void setItemProgress(String key, int progress) {
		this.getOrCreate(key).progress = progress;
	}

	/**
	 * The folder is a fixed location on external storage, and it is not created here.
	 */
	String getDirectory() {
		return new File(
			Environment.getExternalStorageDirectory(),
			"Android/data/com.ixlelix.lagumansyursoffline/cache").getAbsolutePath();
	}

	/**
	 * The file name comes from the key; when that file exists already, "-1", "-2", ... goes
	 * before the extension until the name is free.
	 */
	String createPath(String key) {
		String directory = this.getDirectory();
		String fileName = AudioCacheService.getFileName(key);
		String path = directory + "/" + fileName;

		int dot = fileName.lastIndexOf('.');
		String baseName = (dot >= 0) ? fileName.substring(0, dot) : fileName;
		String extension = (dot >= 0) ? fileName.substring(dot) : "";

		// For example, if "song.mp3" exists the result is "song-1.mp3", then "song-2.mp3", and so
		// on. No file is created here, so two calls made before either file exists return the same
		// path.
		for (int i = 1; new File(path).exists(); i++) {
			path = directory + "/" + baseName + "-" + i + extension;
		}

		return path;
	}

	/**
	 * Takes the other map's items that this one lacks or has not cached. When both maps hold
	 * cached copies at different paths, this map's copy is kept and the other file is deleted.
	 */
	void mergeFrom(AudioCacheMap other) {
		// Copy the other map first, so the two locks are never held together.
		Map<String, CacheItem> otherItems = new LinkedHashMap<String, CacheItem>();
		synchronized (other) {
			for (String key : other.items.keySet()) {
				// getItem re-enters the lock already held on other. Its copies mean later changes
				// to other never reach this map.
				otherItems.put(key, other.getItem(key));
			}
		}

		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				String key = entry.getKey();
				CacheItem otherItem = entry.getValue();

				if (!this.isCached(key)) {
					// An item that is present but not cached is replaced whole, status and
					// progress included.
					this.items.put(key, otherItem);
				} else if (otherItem.kept
						&& (otherItem.path.length() > 0)
						&& !otherItem.path.equals(this.items.get(key).path)) {
					// The deletion runs through FileDeleter. Its result reaches mapListener only
					// if one is set, and the other item itself is not copied.
					this.deleteFile(key, otherItem.path);
				}
			}
		}
	}

	private void deleteFile(final String key, final String path) {
		FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
			@Override
			public void onResult(boolean success) {
				MapListener listener = AudioCacheMap.this.mapListener;
				if (listener != null) {
					listener.onDeleteResult(key, path, success);
				}
			}
		});

		deleter.execute(path);
	}

	/**
	 * Writes the item count, then each item's key, path, status name, progress and kept flag.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(this.items.size());

		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			// The status is stored by enum name, so renaming an ItemStatus constant makes older
			// files fail to read.
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.kept);
		}
	}

	/**
	 * Reads what write wrote into a new map without listeners.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		int count = in.readInt();
		// A corrupt count is rejected. A too-large count still fails, with EOFException once the
		// data runs out.
		if (count < 0) {
			throw new IOException("Negative item count " + count);
		}

		AudioCacheMap map = new AudioCacheMap(null);

		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			CacheItem item = CacheItem.empty();
			item.path = in.readUTF();

			String statusName = in.readUTF();
			try {
				item.status = CacheItem.ItemStatus.valueOf(statusName);
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown status " + statusName, e);
			}

			item.progress = in.readInt();
			item.kept = in.readBoolean();
			map.items.put(key, item);
		}

		return map;
	}

	/**
	 * Reads the app's private file fileName; a missing file throws FileNotFoundException.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		// The stream is closed even when read throws.
		try (DataInputStream in = new DataInputStream(
				new BufferedInputStream(context.openFileInput(fileName)))) {
			return AudioCacheMap.read(in);
		}
	}

	/**
	 * Writes this map to the app's private file fileName, replacing what was there.
	 */
	void save(Context context, String fileName) throws IOException {
		try (DataOutputStream out = new DataOutputStream(
				new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			this.write(out);
		}
	}

	/**
	 * Must be called with the lock held.
	 */
	private CacheItem getOrCreate(String key) {
		CacheItem item = this.items.get(key);

		if (item == null) {
			item = CacheItem.empty();
			this.items.put(key, item);
		}

		return item;
	}
}
