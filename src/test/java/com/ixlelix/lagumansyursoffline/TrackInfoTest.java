/*
 * Runs the track-info context-menu action of Audio500604 under Robolectric and checks the dialogs
 * and toasts it ends with. setUp builds the activity between creating and running an AppHost. Each
 * test then calls trackInfo, which requires the loading dialog (id 3) to be showing, and waits
 * through host.await for the result. Success means dialog 2 filled from the seeded metadata, and
 * failure means the unable_to_get_track_info toast, with activity.lastHtml holding the last page
 * fetched.
 */
package com.ixlelix.lagumansyursoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Needs the songs served on localhost:8080, as README says.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private AppHost host;
	private Audio500604 activity;

	@Before
	public void setUp() {
		host = new AppHost();
		activity = Robolectric.buildActivity(Audio500604.class).setup().get();
		host.run();
	}

	@Test
	public void trackInfoOfATaggedSong() throws Exception {
		// Robolectric keys the seeded metadata by this DataSource, so it reaches only a retriever
		// given this same URL with empty headers.
		DataSource song = DataSource.toDataSource("http://localhost:8080/song-one.wav", new HashMap<>());
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mansyur S.");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu Lama");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1985");

		trackInfo(0);
		host.await(() -> activity.showingTrackInfo);
		// Once the track info is shown, the loading dialog must be gone.
		assertNull(shadowOf(activity).getDialogById(3));
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		// Title and description are not seeded above, so they come from the playlist entry at
		// position 0 rather than from the retriever.
		assertEquals("Title: Song One", text(dialog, R.id.track_title));
		assertEquals("Artist: Mansyur S.", text(dialog, R.id.track_artist));
		assertEquals("Album: Lagu Lama", text(dialog, R.id.track_album));
		assertEquals("Year: 1985", text(dialog, R.id.track_year));
		assertEquals("Description: The first song", text(dialog, R.id.track_description));
		assertEquals(View.GONE, dialog.findViewById(R.id.track_shoutcast).getVisibility());
	}

	@Test
	public void trackInfoFailures() throws Exception {
		// Three tracks, each failing differently: a missing file on the song server, a host on
		// port 1, and the server root.
		PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name")
				.addTracks(new String[] {"http://localhost:8080/missing.wav", "http://localhost:1/song.wav", "http://localhost:8080/"},
						new String[] {"a", "b", "c"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"})
				.build());

		fails(0);
		// A missing file still yields a page, and the test expects it to contain 404.
		String errorPage = activity.lastHtml;
		assertTrue(errorPage.contains("404"));
		fails(1);
		// Port 1 returns no page, so lastHtml must still hold the 404 page from position 0.
		assertEquals(errorPage, activity.lastHtml);
		fails(2);
		// The root URL answers with a page that names song-one.wav, yet it is still not a track
		// the activity can read.
		assertTrue(activity.lastHtml.contains("song-one.wav"));
	}

	private void fails(int position) throws InterruptedException {
		// The toast is cleared first so that the await below sees only the toast from this
		// position.
		ShadowToast.reset();
		trackInfo(position);
		host.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
	}

	/**
	 * Picks Track info in the row's context menu, which shows the loading dialog.
	 */
	private void trackInfo(final int position) {
		// RoboMenuItem(1) gives the item id 1 that the activity treats as Track info.
		activity.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The target view is null, and both the position and the row id are set to the
				// list position.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
		Dialog loading = shadowOf(activity).getDialogById(3);
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
