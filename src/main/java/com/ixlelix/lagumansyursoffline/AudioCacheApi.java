package com.ixlelix.lagumansyursoffline;

/**
 * What the audio cache service offers to the code bound to it.
 */
public interface AudioCacheApi {
	/**
	 * Told when the status of a cached item changes.
	 */
	interface StatusListener {
		/**
		 * fromUri is the cache map key, which is the song's URL. It is called outside the map's
		 * lock.
		 */
		void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
	}
}
