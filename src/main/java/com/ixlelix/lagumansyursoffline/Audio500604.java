/*
 * Drives the playlist screen: a local-broadcast receiver shows the playlist once PlaylistManager
 * has loaded or expanded it, and asks for an expansion from resource arrays when nothing was
 * loaded. A tap goes to the bound AudioService, and a Handler-driven runnable then polls that
 * service each second for the progress bar and elapsed time. The context menu either hands a
 * song's URL to the bound AudioCacheService or fetches track info on a worker thread. That result
 * comes back through the nested callback classes, which fill the shared trackInfo fields on the UI
 * thread, refresh the reused track info view and show dialog 2. Both service fields stay null
 * until binding completes, so each use checks them first.
 */
package com.ixlelix.lagumansyursoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's one screen: the playlist, its playback progress, the track info of a song and the
 * menu that downloads a song into the cache or deletes it from there.
 */
public class Audio500604 extends ListActivity {

	/**
	 * Private file name of the saved playlist, used both to load it at start and as the target
	 * when an expanded playlist is saved.
	 */
	static final String PLAYLIST_FILENAME = "playlist.dat";
	/**
	 * Cache map file that the cache service selects on binding and that AudioService looks up when
	 * it picks a song's source.
	 */
	static final String CACHE_FILENAME = "audio_cache.dat";
	static final String PLAYLIST_ID = "lagu_mansyur";

	/**
	 * Item ids of the context menu, matched in onContextItemSelected.
	 */
	private static final int MENU_TRACK_INFO = 1;
	private static final int MENU_DOWNLOAD = 2;
	private static final int MENU_DELETE = 3;

	/**
	 * Holds the page returned with an HTML-page or HTTP-status error from the track loader; other
	 * errors leave it unchanged.
	 */
	String lastHtml;
	/**
	 * Values for the track info rows, written on the UI thread by the show runnables just before
	 * updateTrackInfoViews copies them into the view.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set when the track info dialog is shown and cleared by its OK button.
	 */
	boolean showingTrackInfo;

	/**
	 * Null until the matching binding connects, and again after it drops.
	 */
	AudioService audioService;
	AudioCacheService cacheService;

	private View trackInfoView;
	private ProgressBar progressBar;
	private TextView elapsedView;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The NOT_LOADED broadcast starts an expansion; LOADED and EXPANDED, the only other actions in
	 * the filter, redraw the list from the current playlist.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else {
				showPlaylist();
			}
		}
	};

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast relies on AudioService returning a ServiceBinder from onBind.
			audioService = ((ServiceBinder<AudioService>) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = ((ServiceBinder<AudioCacheService>) service).getService();
			// The cache file is selected on each connection, on the UI thread, before any menu
			// download or delete can reach this service.
			cacheService.selectFile(CACHE_FILENAME, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * Refreshes the progress bar and the elapsed time every second while a song plays; while it
	 * is paused the elapsed time blinks.
	 */
	private final Runnable refreshProgress = new Runnable() {
		// Not rescheduled once the song is neither playing nor paused, so the loop ends by itself
		// after a song stops; startRefreshProgress restarts it.
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			int position = audioService.getPosition();
			progressBar.setMax(audioService.getDuration());
			progressBar.setProgress(position);
			// MINUTE_IN_MILLIS and SECOND_IN_MILLIS are long, so both parts are long divisions: at
			// 75000 ms this gives 1 and 75 % 60 = 15, shown as 1:15.
			elapsedView.setText(String.format(Locale.US, "%d:%02d", position / DateUtils.MINUTE_IN_MILLIS, (position / DateUtils.SECOND_IN_MILLIS) % 60));
			if (audioService.isPlaying()) {
				elapsedView.setVisibility(View.VISIBLE);
				handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
			} else if (audioService.isPaused()) {
				// Flipping visibility on each one-second tick makes the time blink while paused.
				elapsedView.setVisibility(elapsedView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
				handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		progressBar = findViewById(R.id.progress);
		elapsedView = findViewById(R.id.elapsed);
		trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
		registerForContextMenu(getListView());

		// The receiver is registered before the load is started below, so the load's result
		// broadcast has a listener.
		IntentFilter filter = new IntentFilter(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Pending ticks are dropped first so refreshProgress cannot run against this destroyed
		// screen.
		handler.removeCallbacks(refreshProgress);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioConnection);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * No saved playlist could be loaded, so it is built from the resource arrays and saved.
	 */
	private void expandPlaylist() {
		// The current playlist is replaced by the expander's result before the expansion request
		// is sent.
		PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
		Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null,
				this, PlaylistManager.class);
		// The four resource arrays go by id; SAVE_AFTER_EXPANDING together with FILENAME asks for
		// the result to be written to PLAYLIST_FILENAME.
		intent.putExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
		intent.putExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist() {
		// Titles go in playlist order, so a list position is also the item index that
		// onListItemClick and onContextItemSelected use.
		List<String> titles = new ArrayList<String>();
		for (AudioItem item : PlaylistManager.getCurrentPlaylist().items) {
			titles.add(item.title);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Taps before the audio binding connects are ignored; tapping the song already playing
		// pauses or resumes it in AudioService.
		if (audioService != null) {
			audioService.play(position);
			startRefreshProgress();
		}
	}

	void startRefreshProgress() {
		// Removing first keeps a single tick chain; posting without it would stack chains that
		// each update once a second.
		handler.removeCallbacks(refreshProgress);
		handler.post(refreshProgress);
	}

	/**
	 * Ends the blink of the elapsed time and leaves it shown.
	 */
	void stopBlink() {
		// This also stops progress updates until startRefreshProgress is called, which both show
		// runnables do right after.
		handler.removeCallbacks(refreshProgress);
		elapsedView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
		menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
		menu.add(0, MENU_DELETE, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The menu position indexes the current playlist directly, matching the order showPlaylist
		// used.
		int position = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
		AudioItem item = PlaylistManager.getCurrentPlaylist().items.get(position);
		switch (menuItem.getItemId()) {
		case MENU_TRACK_INFO:
			loadTrackInfo(item);
			return true;
		case MENU_DOWNLOAD:
			// Without a bound cache service the download and delete choices do nothing but still
			// count as handled.
			if (cacheService != null) {
				cacheService.enqueueDownload(item.file);
			}
			return true;
		case MENU_DELETE:
			if (cacheService != null) {
				cacheService.deleteCachedFile(item.file);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Shows the loading dialog and asks the track's server for it on a worker thread.
	 */
	private void loadTrackInfo(final AudioItem item) {
		// Dialog 3 is the loading dialog built in onCreateDialog; the show and error runnables
		// remove it.
		showDialog(3);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A false return from TrackLoader.load is reported as the error toast; otherwise
				// the outcome goes to TrackLoaderCallback.
				if (!TrackLoader.load(item.file, new TrackLoaderCallback(Audio500604.this, item))) {
					runOnUiThread(new ShowTrackInfoError(Audio500604.this));
				}
			}
		}).start();
	}

	/**
	 * Runs on the worker thread once the track has been found: a stream shows its title and
	 * description, any other track its tags too.
	 */
	void showTrackInfo(AudioItem item, TrackResult track) {
		// Streams skip tag reading and show only the playlist's own title and description.
		if ("stream".equals(item.trackType)) {
			runOnUiThread(new ShowStreamInfo(this, item));
			return;
		}
		try {
			// Tags are read here off the UI thread and only the view work is posted to it; an
			// IOException or RuntimeException from reading becomes the error toast.
			final TrackInfo info = TrackInfo.read(track);
			final TrackInfoCallback callback = new ShowTrackInfoCallback(this, item);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onTrackInfo(info);
				}
			});
		} catch (IOException | RuntimeException e) {
			runOnUiThread(new ShowTrackInfoError(this));
		}
	}

	/**
	 * Puts the track info fields into the track info view, hiding each row whose value is empty.
	 */
	void updateTrackInfoViews() {
		setTrackInfoRow(R.id.track_title, R.string.track_title, trackInfoTitle);
		setTrackInfoRow(R.id.track_artist, R.string.track_artist, trackInfoArtist);
		setTrackInfoRow(R.id.track_album, R.string.track_album, trackInfoAlbum);
		setTrackInfoRow(R.id.track_year, R.string.track_year, trackInfoYear);
		setTrackInfoRow(R.id.track_shoutcast, R.string.track_shoutcast, trackInfoShoutcast);
		setTrackInfoRow(R.id.track_description, R.string.track_description, trackInfoDescription);
	}

	/**
	 * getString formats the label with the value; a null or empty value hides the row instead.
	 */
	private void setTrackInfoRow(int viewId, int labelId, String value) {
		TextView row = trackInfoView.findViewById(viewId);
		row.setText(getString(labelId, value));
		row.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are cached once created, so dialog 2 keeps the single trackInfoView,
		// whose rows are refreshed in place before each showDialog(2); dialog 3 is removed after
		// use and rebuilt each time.
		switch (id) {
		case 2:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.create();
		case 3:
			ProgressDialog loading = new ProgressDialog(this);
			loading.setIndeterminate(true);
			loading.setMessage(getString(R.string.loading));
			return loading;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Receives the outcome of loading the track information of an {@link AudioItem}.
	 */
	static final class TrackLoaderCallback implements TrackLoader.Callback {
		final Audio500604 audio;
		final AudioItem item;

		TrackLoaderCallback(Audio500604 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(TrackResult track) {
			// Called on whatever thread TrackLoader uses; showTrackInfo posts its UI work itself.
			audio.showTrackInfo(item, track);
		}

		@Override
		public final void onTrackError(String html, int trackResultErrorID) {
			// Only these error codes keep the returned page.
			switch (trackResultErrorID) {

			case TrackResult.ERROR_HTML_PAGE:
			case TrackResult.ERROR_HTTP_STATUS:
				audio.lastHtml = html;
				break;

			}
		}
	}

	/**
	 * Shows the track information dialog once the track information of an {@link AudioItem}
	 * has been retrieved; without information only the item's own title and description are shown.
	 */
	static final class ShowTrackInfoCallback implements TrackInfoCallback {
		final Audio500604 audio;
		final AudioItem item;

		ShowTrackInfoCallback(Audio500604 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {

			// Hide loading and blinking dialogs
			audio.removeDialog(3);
			audio.stopBlink();

			// A null info leaves only title and description, since blank rows are hidden.
			audio.trackInfoTitle = item.title;
			if (info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			// The shoutcast row is always hidden for file tracks.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.updateTrackInfoViews();

			audio.showingTrackInfo = true;
			// Progress updates stopped by stopBlink resume before the dialog opens.
			audio.startRefreshProgress();
			audio.showDialog(2);

		}
	}

	/**
	 * Posted for stream tracks; it blanks every tag field, so only the title and description rows
	 * can show.
	 */
	static final class ShowStreamInfo implements Runnable {
		final Audio500604 audio;
		final AudioItem item;

		ShowStreamInfo(Audio500604 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {

			// Hide loading and blinking dialogs and restart progress updates
			audio.removeDialog(3);
			audio.stopBlink();
			audio.startRefreshProgress();

			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.updateTrackInfoViews();

			audio.showingTrackInfo = true;
			audio.showDialog(2);

		}
	}

	/**
	 * Posted to the UI thread when loading fails; it leaves the track info fields,
	 * showingTrackInfo and the blink as they were.
	 */
	static final class ShowTrackInfoError implements Runnable {
		final Audio500604 audio;

		ShowTrackInfoError(Audio500604 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Hide the loading dialog
			audio.removeDialog(3);

			// Toast a message
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
