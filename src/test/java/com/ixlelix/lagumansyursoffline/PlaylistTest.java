/*
 * Tests PlaylistManager's load, expand and save of the screen's playlist, along with the screen's
 * play, pause and resume behaviour and its cover sizing, all through AppHost. listen records the
 * manager's ERROR and PLAYLIST_ broadcasts and keeps the last MediaPlayer created. handle runs one
 * manager intent on the test thread and then idles the main looper so the broadcasts arrive.
 * cancelled gives a manager that has had CANCEL before any work is handed to it by onHandleIntent.
 */
package com.ixlelix.lagumansyursoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * PREFIX ends in a dot, and the action and broadcast names are appended to it.
	 */
	private static final String PREFIX = PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.ixlelix.lagumansyursoffline.PlaylistManager.extra.";

	private AppHost host;
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Replaced by each MediaPlayer the app creates, so it always holds the latest one.
	 */
	private MediaPlayer player;

	@Before
	public void setUp() {
		host = new AppHost();
		// Registered after new AppHost clears LocalBroadcastManager's instance, so the receiver is
		// on the instance the app uses.
		listen();
	}

	private void listen() {
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@Test
	public void firstStartExpandsAndSavesTheNextStartLoads() {
		ActivityController<Audio500604> first = Robolectric.buildActivity(Audio500604.class).setup();
		host.run();
		// With no saved file, the load fails with NOT_FOUND, then the playlist is expanded from
		// resources and saved.
		assertArrayEquals(new String[] {"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}, actions());
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertArrayEquals(new String[] {"Song One", "Song Two", "Radio"}, titles(first.get()));
		// AudioService holds the expanded playlist.
		first.get().getListView().performItemClick(null, 0, 0);
		// Clicking row 0 plays Song One from its URL.
		assertEquals(DataSource.toDataSource("http://localhost:8080/song-one.wav"), shadowOf(player).getDataSource());
		first.destroy();

		broadcasts.clear();
		// The fresh AppHost clears the current playlist and AudioService's copy, so the titles
		// must come from the saved file, and the only broadcast is PLAYLIST_LOADED.
		host = new AppHost();
		listen();
		Audio500604 next = Robolectric.buildActivity(Audio500604.class).setup().get();
		host.run();
		assertArrayEquals(new String[] {"PLAYLIST_LOADED"}, actions());
		assertEquals(Audio500604.PLAYLIST_ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertArrayEquals(new String[] {"Song One", "Song Two", "Radio"}, titles(next));

		// AudioService holds the loaded playlist.
		next.getListView().performItemClick(null, 1, 1);
		assertEquals(DataSource.toDataSource("http://localhost:8080/song-two.wav"), shadowOf(player).getDataSource());
	}

	@Test
	public void tapPlaysPausesAndResumes() {
		Audio500604 activity = launch();
		TextView elapsed = activity.findViewById(R.id.elapsed);
		ProgressBar progress = activity.findViewById(R.id.progress);
		AudioService audio = host.service(AudioService.class);

		activity.getListView().performItemClick(null, 0, 0);
		// Advances the looper clock by 2.5 s. Elapsed time shows whole seconds, and the maximum is
		// the three-minute length that AppHost gives every song.
		idleFor(2500);
		assertTrue(audio.isPlaying());
		assertEquals("0:02", elapsed.getText().toString());
		assertEquals(180000, progress.getMax());
		assertTrue(progress.getProgress() >= 2000);

		// A second tap on the playing row pauses it. The elapsed label then blinks, hidden at
		// once, shown after 1 s and hidden after 1 s more, while its text stays at 0:02.
		activity.getListView().performItemClick(null, 0, 0);
		idleFor(0);
		assertTrue(audio.isPaused());
		assertEquals(View.INVISIBLE, elapsed.getVisibility());
		idleFor(1000);
		assertEquals(View.VISIBLE, elapsed.getVisibility());
		idleFor(1000);
		assertEquals(View.INVISIBLE, elapsed.getVisibility());
		assertEquals("0:02", elapsed.getText().toString());

		// A third tap resumes playback, shows the label again, and the time moves on.
		activity.getListView().performItemClick(null, 0, 0);
		idleFor(0);
		assertTrue(audio.isPlaying());
		assertEquals(View.VISIBLE, elapsed.getVisibility());
		idleFor(2500);
		assertEquals("0:04", elapsed.getText().toString());
	}

	@Test
	public void coverFillsTheWidthAndATallCoverIsCapped() {
		Audio500604 activity = launch();
		View screen = activity.findViewById(R.id.screen);
		AspectRatioImageView cover = activity.findViewById(R.id.cover);
		assertEquals(screen.getWidth(), cover.getWidth());
		// The cover fills the screen width at a 320 by 180 shape, so a width of 320 gives a height
		// of 180.
		assertEquals(cover.getWidth() * 180 / 320, cover.getHeight());

		ShapeDrawable tall = new ShapeDrawable();
		tall.setIntrinsicWidth(100);
		tall.setIntrinsicHeight(1000);
		cover.setImageDrawable(tall);
		shadowOf(Looper.getMainLooper()).idle();
		// A 100 by 1000 drawable is capped at 40% of the screen height, and its width follows at
		// one tenth, within a pixel. An 800 pixel screen gives a height of 320 and a width near
		// 32.
		assertEquals(Math.round(0.4 * screen.getHeight()), cover.getHeight());
		assertEquals(cover.getHeight() / 10.0, cover.getWidth(), 1);

		// In a list item the height is unspecified, so a small image keeps its natural size.
		tall.setIntrinsicWidth(30);
		tall.setIntrinsicHeight(60);
		// Exact width, unspecified height, as in a list row.
		cover.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(30, cover.getMeasuredWidth());
		assertEquals(60, cover.getMeasuredHeight());
	}

	@Test
	public void loadErrorsCancellingAndSaving() throws Exception {
		try (FileOutputStream damaged = host.app.openFileOutput("damaged.dat", Context.MODE_PRIVATE)) {
			// Three bytes are too short even for the timestamp, so the load ends in ERROR_LOADING.
			damaged.write(new byte[] {1, 2, 3});
		}
		handle(load("damaged.dat", 0));
		assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));

		// AppHost cleared the current playlist, so there is nothing to save.
		handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.dat"));
		assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));

		// An empty expanded playlist is enough for SAVE to succeed.
		PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
		handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.dat"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
		try (RandomAccessFile saved = new RandomAccessFile(host.app.getFileStreamPath("saved.dat"), "rw")) {
			// Overwrites the timestamp, the first long that PlaylistFile writes, with 0, so a
			// MAX_AGE of 1000 ms finds the file STALE.
			saved.writeLong(0);
		}
		handle(load("saved.dat", 1000));
		assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

		// An empty file name gives an ERROR broadcast with ERROR_LOADING.
		handle(load("", 0));
		assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
		assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));

		// A load handled by a cancelled manager reports CANCELLED_LOADING. The status is stored
		// where readStatus finds it, and it no longer counts as loading.
		cancelled().onHandleIntent(load("saved.dat", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(host.app));
		assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
		int before = broadcasts.size();
		// A cancelled EXPAND sends exactly one broadcast: an ERROR carrying CANCELLED_EXPANDING.
		cancelled().onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, broadcasts.size());
		assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
		assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(host.app));

		// Writes the STATUS straight into the manager's shared preferences, named by PREFIX
		// without its trailing dot. All three status queries treat EXPANDING as in progress.
		host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
				.putString("STATUS", "EXPANDING").commit();
		assertTrue(PlaylistManager.isExpanding(host.app));
		assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
		assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
	}

	private Audio500604 launch() {
		Audio500604 activity = Robolectric.buildActivity(Audio500604.class).setup().get();
		host.run();
		return activity;
	}

	private static Intent load(String filename, long maxAge) {
		return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private void handle(Intent intent) {
		// create then handleIntent runs the manager's work on the test thread. The idle then
		// delivers its local broadcasts.
		Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A manager that was sent CANCEL while it works.
	 */
	private static PlaylistManager cancelled() {
		Intent cancel = new Intent(PREFIX + "action.CANCEL");
		PlaylistManager manager =
				Robolectric.buildIntentService(PlaylistManager.class, cancel).create().get();
		// onStartCommand is called directly with CANCEL. The test then hands the same manager its
		// work through onHandleIntent.
		manager.onStartCommand(cancel, 0, 1);
		return manager;
	}

	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	private String[] actions() {
		// Strips PREFIX and "broadcast.", so the last broadcast reads as, for example,
		// "PLAYLIST_SAVED".
		return broadcasts.stream().map(b -> b.getAction().substring(PREFIX.length() + "broadcast.".length()))
				.toArray(String[]::new);
	}

	private static String[] titles(Audio500604 activity) {
		ListAdapter list = activity.getListAdapter();
		String[] titles = new String[list.getCount()];
		for (int i = 0; i < titles.length; i++) {
			// The screen's adapter items are the song titles as strings.
			titles[i] = (String) list.getItem(i);
		}
		return titles;
	}

	private static void idleFor(long millis) {
		// Moves the main looper's clock forward and runs the tasks that fall due, such as the
		// elapsed-time updates and the label blinking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
