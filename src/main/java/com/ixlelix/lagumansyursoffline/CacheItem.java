package com.ixlelix.lagumansyursoffline;

/**
 * One song in the audio cache: where its file goes, its download status and progress, and
 * whether the downloaded file is kept.
 */
public class CacheItem {
	String path;
	ItemStatus status;
	int progress;
	boolean kept;

	public enum ItemStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	/**
	 * A new item has no path, status READY, progress 0 and is not kept, so isCached is false for
	 * it.
	 */
	static CacheItem empty() {
		CacheItem item = new CacheItem();
		item.path = "";
		item.status = ItemStatus.READY;
		item.progress = 0;
		item.kept = false;
		return item;
	}
}
