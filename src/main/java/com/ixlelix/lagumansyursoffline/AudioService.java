package com.ixlelix.lagumansyursoffline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * A bound service that plays the songs of the playlist that {@link PlaylistManager}
 * last loaded or expanded, from the cached file when the song is cached, else from its URL.
 */
public class AudioService extends Service {

	/**
	 * It is static so the playlist callbacks can set it without an instance, and volatile so play
	 * sees a value set on another thread.
	 */
	private static volatile Playlist playlist;

	private MediaPlayer player;
	private int currentIndex = -1;
	private boolean prepared;
	private boolean paused;

	static void onPlaylistLoaded(Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	/**
	 * Plays the item at index; for the item that is already playing, pauses or resumes it.
	 */
	void play(int index) {
		// Choosing the current item toggles pause. While the song is still preparing, only the
		// flag flips, and onPrepared then does not start it.
		if (index == this.currentIndex && this.player != null) {
			this.paused = !this.paused;
			if (this.prepared) {
				if (this.paused) {
					this.player.pause();
				} else {
					this.player.start();
				}
			}
			return;
		}

		// The previous player is released first. When no playlist is set, nothing plays.
		stop();
		Playlist current = playlist;
		if (current == null) {
			return;
		}
		// The index must lie within the playlist's items.
		AudioItem item = current.items.get(index);
		AudioCacheMap cacheMap = AudioCacheService.findCacheMap(Audio500604.CACHE_FILENAME);
		String source = (cacheMap != null && cacheMap.isCached(item.file))
				? cacheMap.getPath(item.file) : item.file;

		this.player = new MediaPlayer();
		this.currentIndex = index;
		this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				AudioService.this.prepared = true;
				if (!AudioService.this.paused) {
					mp.start();
				}
			}
		});
		this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Releasing on completion makes isPlaying and isPaused false, which ends the
				// refresh loop.
				stop();
			}
		});
		try {
			this.player.setDataSource(source);
			this.player.prepareAsync();
		} catch (IOException e) {
			// If the source cannot be set, the service stays in the stopped state.
			stop();
		}
	}

	private void stop() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		this.currentIndex = -1;
		this.prepared = false;
		this.paused = false;
	}

	/**
	 * Whether a song is playing, or being prepared to play.
	 */
	boolean isPlaying() {
		return this.player != null && !this.paused;
	}

	boolean isPaused() {
		return this.player != null && this.paused;
	}

	int getPosition() {
		// Before preparation finishes there is no valid position, so 0 is returned.
		return this.prepared ? this.player.getCurrentPosition() : 0;
	}

	int getDuration() {
		return this.prepared ? this.player.getDuration() : 0;
	}
}
