/*
 * Drives the Audio500604 screen and AudioCacheService through AppHost against song URLs under
 * localhost:8080. Every AudioCache broadcast is recorded in got, together with the number of
 * notifications shown when it arrived. host.run carries started services, downloads included,
 * through to the end. host.await polls for work that ends on worker threads, such as deletes and
 * merges. Each test checks the captured broadcasts through got(action, extra, file) and the
 * service's own queries: status sequences, cached paths, files on disk, foreground state, and what
 * a restarted service loads from CACHE.
 */
package com.ixlelix.lagumansyursoffline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio cache as the screen and AudioCacheService use it: downloads, failed downloads,
 * deletes, the saved cache file, merges of another cache file and the updater.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * P is the package prefix, B the AudioCache broadcast action prefix, and X the extra key
	 * prefix.
	 */
	static final String P = "com.ixlelix.lagumansyursoffline.", B = P + "AudioCache.broadcast.", X = P + "extra.";
	static final String URL = "http://localhost:8080/", ONE = URL + "song-one.wav", TWO = URL + "song-two.wav";
	/**
	 * The cache file that the screen's service saves and loads.
	 */
	static final String CACHE = Audio500604.CACHE_FILENAME;

	AppHost host;
	Context app;
	AudioCacheService svc;
	/**
	 * Filled on the main looper, so broadcasts appear only after host.run or host.await idles it.
	 */
	final List<Intent> got = new ArrayList<>();

	@Before
	public void setUp() {
		host = new AppHost();
		app = host.app;
		// Registered after new AppHost clears LocalBroadcastManager's instance, so the receiver
		// sits on the instance the app uses.
		capture();
	}

	/** Records the AudioCache broadcasts in got, each with the count of notifications shown then. */
	void capture() {
		IntentFilter filter = new IntentFilter();
		for (String a : asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED")) {
			filter.addAction(B + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Copies the broadcast and stores the notification count as a string, so
				// got(action, "SHOWN") reads it like any other extra.
				got.add(new Intent(intent).putExtra(X + "SHOWN", "" + shown()));
			}
		}, filter);
	}

	int shown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	/** The extra of each captured broadcast of the action, or only of those whose FILE is file. */
	List<String> got(String action, String extra, String... file) {
		// The file varargs is an optional filter. statuses(ONE) keeps only the STATUS_CHANGE
		// broadcasts whose FILE is ONE and returns their STATUS extras in arrival order.
		return got.stream().filter(i -> (B + action).equals(i.getAction())
				&& (file.length == 0 || file[0].equals(i.getStringExtra(X + "FILE"))))
				.map(i -> i.getStringExtra(X + extra)).collect(Collectors.toList());
	}

	List<String> statuses(String uri) {
		return got("STATUS_CHANGE", "STATUS", uri);
	}

	ActivityController<Audio500604> launch() {
		// setup creates, starts and resumes the screen. run then executes the services it started,
		// after which the bound AudioCacheService is fetched.
		ActivityController<Audio500604> screen = Robolectric.buildActivity(Audio500604.class).setup();
		host.run();
		svc = host.service(AudioCacheService.class);
		return screen;
	}

	String download(String uri) {
		// The enqueue must be accepted. run then carries the FileDownloader and its follow-up work
		// to the end, and the path is read afterwards, when the download is over.
		assertTrue(svc.enqueueDownload(uri));
		host.run();
		return svc.getCachedPath(uri);
	}

	static boolean pick(Audio500604 screen, int id, int position) {
		return screen.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// No view. The row position serves as both position and id.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	@Test
	public void downloadFromTheMenu() {
		Audio500604 screen = launch().get();
		// Menu item 2 on row 0 starts the download of Song One, as the statuses for ONE show.
		assertTrue(pick(screen, 2, 0));
		// Before host.run the service is already in the foreground under the download
		// notification.
		assertFalse(shadowOf(svc).isForegroundStopped());
		assertEquals(R.id.audio_download_notification, shadowOf(svc).getLastForegroundNotificationId());
		assertEquals(1, shown());
		host.run();

		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(ONE));
		assertTrue(svc.isItemCached(ONE));
		String path = svc.getCachedPath(ONE);
		File file = new File(path);
		assertTrue(file.exists());
		assertEquals(8044, file.length());
		assertEquals(svc.cacheMap.getDirectory(), file.getParent());
		assertEquals(asList(path), got("DOWNLOADED", "TO_PATH"));

		// The download notification is gone when DOWNLOADED comes out. (The saver's foreground
		// notification, same id, outlives it here: IntentService.onDestroy does not call
		// Service.onDestroy, where Robolectric removes it.)
		assertEquals(asList("0"), got("DOWNLOADED", "SHOWN"));
		// By the time the download is over, foreground has been stopped as well.
		assertTrue(shadowOf(svc).isForegroundStopped());

		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Tapping row 0 now plays the cached file path rather than the URL.
		screen.getListView().performItemClick(null, 0, 0);
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(path), shadowOf(players.get(0)).getDataSource());
	}

	@Test
	public void downloadAgainAndFailedDownloads() {
		launch();
		String path = download(ONE);
		got.clear();
		// Enqueuing an already cached URI is still accepted, but gives ALREADY_IN_CACHE with the
		// existing path and starts no download.
		assertTrue(svc.enqueueDownload(ONE));
		host.run();
		assertEquals(asList(path), got("ALREADY_IN_CACHE", "TO_PATH"));
		assertTrue(shadowOf(svc).isForegroundStopped());

		// A missing song and the bare server URL both end in ERROR. A path was assigned for each,
		// yet no file is left, nothing is cached and foreground is stopped.
		for (String bad : asList(URL + "missing.wav", URL)) {
			String badPath = download(bad);
			List<String> statuses = statuses(bad);
			assertEquals(bad, "ERROR", statuses.get(statuses.size() - 1));
			assertFalse(bad, badPath.isEmpty() || new File(badPath).exists());
			assertFalse(bad, svc.isItemCached(bad));
			assertTrue(bad, shadowOf(svc).isForegroundStopped());
		}

		got.clear();
		// After failed downloads, a good one still saves CACHE, exactly once.
		download(TWO);
		assertTrue(svc.isItemCached(TWO));
		assertEquals(asList(CACHE), got("SAVED", "FILENAME"));
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	@Test
	public void deleteCachedFile() throws Exception {
		launch();
		File one = new File(download(ONE));
		assertTrue(one.exists());
		assertTrue(svc.deleteCachedFile(ONE));
		// The delete finishes on a background thread, so await polls until DELETED arrives.
		host.await(() -> !got("DELETED", "TO_PATH").isEmpty());
		assertFalse(one.exists());
		assertEquals(asList(one.getPath()), got("DELETED", "TO_PATH"));
		assertEquals(asList(ONE), got("DELETED", "FROM_URI"));
		assertFalse(svc.isItemCached(ONE));

		File two = new File(download(TWO));
		assertTrue(svc.isItemCached(TWO));
		// The file is removed behind the service's back. deleteCachedFile still accepts and drops
		// the entry, but no DELETED broadcast follows.
		assertTrue(two.delete());
		got.clear();
		assertTrue(svc.deleteCachedFile(TWO));
		host.run();
		assertFalse(svc.isItemCached(TWO));
		assertEquals(asList(), got("DELETED", "FROM_URI"));

		// A delete that ends after the service still deletes the file and says so.
		one = new File(download(ONE));
		assertTrue(svc.deleteCachedFile(ONE));
		// The service is destroyed while the delete is pending.
		host.unbound(AudioCacheService.class);
		host.await(() -> !got("DELETED", "TO_PATH").isEmpty());
		assertFalse(one.exists());
	}

	@Test
	public void cacheSurvivesARestart() throws Exception {
		ActivityController<Audio500604> first = launch();
		// The first launch finds no saved cache and reports one ERROR whose FILE is empty.
		assertEquals(asList(""), got("ERROR", "FILE"));
		assertFalse(svc.hasItem(ONE));
		// Song Two is READY after ALREADY_IN_CACHE, and saved so with Song One's download: its
		// delete changes no status, and is saved all the same when the service ends.
		download(TWO);
		download(TWO);
		download(ONE);
		assertTrue(app.getFileStreamPath(CACHE).exists());
		assertTrue(svc.deleteCachedFile(TWO));
		host.await(() -> !got("DELETED", "TO_PATH").isEmpty());

		// Destroying the screen and service and building a fresh AppHost clears the static cache
		// maps, so the next launch can learn only from CACHE on disk.
		first.destroy();
		host.unbound(AudioCacheService.class);
		AudioCacheService old = svc;
		host = new AppHost();
		got.clear();
		// The fresh AppHost replaced the LocalBroadcastManager, so the receiver must be registered
		// again.
		capture();
		Audio500604 screen = launch().get();
		assertNotSame(old, svc);
		assertEquals(asList(CACHE), got("LOADED", "FILENAME"));
		assertTrue(svc.isItemCached(ONE));
		assertFalse(svc.isItemCached(TWO));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Song Two's file was deleted, so row 1 plays from its URL.
		screen.getListView().performItemClick(null, 1, 1);
		assertEquals(DataSource.toDataSource(TWO), shadowOf(players.get(0)).getDataSource());
	}

	void merge(String fileName) {
		// AudioCacheLoader merges the named cache file into the service's map and then deletes
		// that file.
		app.startService(new Intent(app, AudioCacheLoader.class)
				.putExtra(X + "FILENAME", fileName).putExtra(X + "MERGE_AND_DELETE", true));
		host.run();
	}

	@Test
	public void mergeAndDeleteAnotherCacheFile() throws Exception {
		launch();
		// A second map whose entry for ONE is kept and points at an existing empty file.
		AudioCacheMap other = new AudioCacheMap(null);
		File song = new File(other.getDirectory(), "kept.wav");
		song.getParentFile().mkdirs();
		new FileOutputStream(song).close();
		other.setPath(ONE, song.getPath());
		other.setKept(ONE, true);
		other.save(app, "other.dat");
		assertFalse(svc.isItemCached(ONE));

		merge("other.dat");
		// The merge completes off the test thread, so await waits until other.dat is gone.
		host.await(() -> !app.getFileStreamPath("other.dat").exists());
		assertFalse(app.getFileStreamPath("other.dat").exists());
		assertTrue(svc.isItemCached(ONE));
		assertTrue(AudioCacheService.findCacheMap(CACHE).isCached(ONE));
		assertEquals(song.getPath(), svc.getCachedPath(ONE));
		// After the merge deleted it, other.dat counts as not found.
		assertTrue(AudioCacheService.isNotFound(app, "other.dat"));
		assertEquals(asList("other.dat"), got("LOADED", "FILENAME"));

		got.clear();
		// A file that was never there is not marked not found until a load of it has been tried.
		// That load broadcasts nothing.
		assertFalse(AudioCacheService.isNotFound(app, "gone.dat"));
		merge("gone.dat");
		assertTrue(AudioCacheService.isNotFound(app, "gone.dat"));
		assertEquals(asList(), got);
	}

	@Test
	public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
		launch();
		String radio = URL + "radio.wav";
		String path = new File(svc.cacheMap.getDirectory(), "radio.wav").getPath();
		// A FileDownloader DOWNLOADED naming other.dat is recorded in that file's map, not in the
		// service's, though the AudioCache DOWNLOADED still goes out.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", radio)
				.putExtra(X + "TO_PATH", path).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
		host.run();
		AudioCacheMap other = AudioCacheMap.load(app, "other.dat");
		assertTrue(other.isCached(radio));
		assertEquals(path, other.getPath(radio));
		assertEquals(asList(path), got("DOWNLOADED", "TO_PATH"));
		assertEquals(asList(radio), got("DOWNLOADED", "FROM_URI"));
		assertFalse(svc.hasItem(radio));

		assertFalse(svc.hasItem(TWO));
		// The setters create an entry for an unknown URI. The same entry is seen through
		// findCacheMap(CACHE), as its progress of 40 shows.
		svc.setItemStatus(TWO, CacheItem.ItemStatus.QUEUED);
		svc.setItemProgress(TWO, 40);
		svc.setItemKept(TWO, true);
		assertTrue(svc.hasItem(TWO));
		CacheItem item = svc.getCacheItem(TWO);
		assertEquals(CacheItem.ItemStatus.QUEUED, item.status);
		assertEquals(40, item.progress);
		assertTrue(item.kept);
		assertEquals(40, AudioCacheService.findCacheMap(CACHE).getItem(TWO).progress);
	}
}
