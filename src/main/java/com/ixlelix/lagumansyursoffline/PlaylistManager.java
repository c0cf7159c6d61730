package com.ixlelix.lagumansyursoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves {@link Playlist}s in the background
 * and reports the outcome through local broadcasts.
 */
public class PlaylistManager extends IntentService {

	/**
	 * Shared by all instances. A successful load or expansion replaces it, and a save reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Only the in-memory copy; other components read the status through readStatus, which uses
	 * SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are set on the worker thread and read or changed by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays set for this instance, so every later LOAD or EXPAND it handles ends as
	 * cancelled.
	 */
	private volatile boolean cancelRequested;
	
	private LocalBroadcastManager localBroadcaster;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * The trailing dot matters: actions and broadcasts append to this prefix, and the preferences
	 * file name drops the dot. Extras use a separate "...PlaylistManager.extra." prefix.
	 */
	public static String getActionPrefix() {
		return ("com.ixlelix.lagumansyursoffline.Audio500604.PlaylistManager.");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Checks the stored status to determine whether a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// The stored value is whatever setStatus last committed, so it can outlive the service
		// that wrote it.
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	/**
	 * Use this static method to check if a playlist is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.LOADING
				|| status==PlaylistStatus.EXPANDING);
	}

	/**
	 * Use this static method to check if a playlist is saving or is expanding
	 * (an expansion may be followed by saving).
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.SAVING
				|| status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The preferences file name is the action prefix without its trailing dot. A stored name that
	 * is not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// This is UNKNOWN until some instance has stored a status.
		PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharePrefs = context.getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length()-1),
				MODE_PRIVATE);
		if (sharePrefs!=null) {
			if (sharePrefs.contains("STATUS")) {
				returnedStatus = PlaylistStatus.valueOf(
						sharePrefs.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return returnedStatus;
	}

	/**
	 * A convenience static method to create an intent that makes this
	 * service load a playlist, without stale checking.
	 * 
	 * @param context	context used to create the intent.
	 * @param playlistFilepath	name of the file to load the playlist from.
	 * @return the created intent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilepath) {
		// A maximum age of 0 turns off the stale check, unlike the one-day default used when the
		// extra is absent.
		Intent intent = new Intent(
			getActionPrefix() + "action.LOAD",
			null,
			context,
			PlaylistManager.class
		);
		intent.putExtra(
			"com.ixlelix.lagumansyursoffline.PlaylistManager.extra.FILENAME",
			playlistFilepath
		);
		intent.putExtra(
			"com.ixlelix.lagumansyursoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L
		);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any request is handled, since all broadcasts go through it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stopping the service during a save leaves the file writer alone, so the write can finish.
	 */
	@Override
	public void onDestroy() {
		// Unless saving, mark an unfinished load as cancelled and cancel an unfinished expansion.
		if (status != PlaylistStatus.SAVING
				&& fileLoader != null && (fileLoader.state == Playlist.PlaylistFile.State.LOADING
						|| fileLoader.state == Playlist.PlaylistFile.State.SAVING)) {
    		fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if (expander != null && (expander.state == Playlist.PlaylistExpander.State.PENDING
				|| expander.state == Playlist.PlaylistExpander.State.EXPANDING)) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Loads a playlist from the given file and hands it to {@link AudioService}.
	 * 
	 * @param filename	name of the file to load.
	 * @param maxAgeMillisec	maximum age of the saved playlist; 0 or less disables
	 * 		the stale check.
	 * @return the loaded playlist, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
    	
    	// fileLoader is exposed so that higher-level code can set
    	// its cancel flag.
    	fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
	    		// The time is taken before reading, so reading time does not add to the age.
	    		long newLoadTimeMillisec = System.currentTimeMillis();
	    		
	    		// FileNotFoundException maps to NOT_FOUND and any other IOException to
	    		// ERROR_LOADING. A cancelled load returns normally and sets no status here;
	    		// onHandleIntent reports it.
	    		fileLoader.load(this, filename);

	    		// Skip cancelled or failed loads. A failed one is ERROR_LOADING.
	    		if (!fileLoader.isCancelled() && !(fileLoader.state == Playlist.PlaylistFile.State.ERROR)) {
		
		       		// Compares the load time with the timestamp stored in the file. A negative
		       		// span means the stamp is in the future, which is treated as stale.
		       		long spanSinceLastLoad = newLoadTimeMillisec - fileLoader.timestampMillis;
		    		
			    	// If maxAgeMillisec <= 0, no stale checking.
			    	if (maxAgeMillisec > 0)	{
	
			    		if (spanSinceLastLoad<0)	{
			    			setStatus(PlaylistStatus.STALE);
			    			return playlist;
			    		}
			    		
			    		// For example, with the one-day default of 86400000 ms, a file written 25
			    		// hours earlier is stale. A span exactly equal to the limit is still
			    		// fresh.
			    		if (spanSinceLastLoad > maxAgeMillisec) {
			    			setStatus(PlaylistStatus.STALE);
			    			return playlist;  
			    		}
			    	}	
			
					// Now complete loading
					playlist = new Playlist(fileLoader, this);

					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before the result is broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (fileLoader.state == Playlist.PlaylistFile.State.ERROR) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioError) {
				ioError.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a private file and broadcasts the outcome.
	 * 
	 * @param playlistToSave	a {@link Playlist} instance containing the data
	 * 		to save to a file.
	 * @param filename	name of the file to write.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {

		// Null or empty inputs are reported as ERROR_SAVING with an error broadcast, and no file
		// is opened.
		if (playlistToSave == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

    	// fileLoader is exposed so that higher-level code can set
    	// its cancel flag.
    	fileLoader = new Playlist.PlaylistFile(playlistToSave);
		if (fileLoader != null) {
			try {
				fileLoader.state = Playlist.PlaylistFile.State.SAVING;
        		
        		DataOutputStream writer = null;
        		try
        		{
        			// MODE_PRIVATE truncates any existing file with this name in the app's private
        			// storage.
        			writer =  new DataOutputStream(
        					new BufferedOutputStream(
        							openFileOutput(filename, Context.MODE_PRIVATE)));
        			fileLoader.write(writer);
        			fileLoader.state = Playlist.PlaylistFile.State.COMPLETE;
        		}
        		catch (IOException e)
        		{
        			fileLoader.state = Playlist.PlaylistFile.State.ERROR;
        			throw e;
        		}
        		finally
        		{
        			if(writer != null)
        			{
        				try
        				{
        					// Flush and close always run, also after a write error. An IOException
        					// from them reaches the outer catch.
        					writer.flush();
        				}
        				finally { writer.close(); }
        			}
        		}
        		
        		// Reached only when write, flush and close all succeeded.
        		setStatus(PlaylistStatus.SAVED);

        		Intent completionBroadcastIntent = new Intent();
				completionBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completionBroadcastIntent.putExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.FILENAME", filename);
				localBroadcaster.sendBroadcast(completionBroadcastIntent);
				
			} catch (IOException ioError) {
				ioError.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * For clients to be aware in real-time of the status of the playlist
	 * being loaded, saved, or expanded.
	 */
	private void setStatus(PlaylistStatus newStatus) {
        // The status is written with commit(), so the write completes before this returns and
        // readStatus in another component sees it.
        status = newStatus;

		// Also save status in SharedPreferences
		SharedPreferences sharePrefs = getSharedPreferences(
				getActionPrefix().substring(
						0,
						getActionPrefix().length()-1),
				MODE_PRIVATE);
		if (sharePrefs!=null) {
			SharedPreferences.Editor sharePrefsEditor = sharePrefs.edit();
			if (sharePrefsEditor!=null) {
				sharePrefsEditor.putString("STATUS", newStatus.name());
				sharePrefsEditor.commit();
			}
		}
	}
	
	/**
	 * The error broadcast always carries the status at the time it is sent, so setStatus must come
	 * before it.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status at time of error always included
		intent.putExtra(
				"com.ixlelix.lagumansyursoffline.PlaylistManager.extra.STATUS",
				status.name());
		// filename may be null, if passed
		if (filename!=null) {
			intent.putExtra(
					"com.ixlelix.lagumansyursoffline.PlaylistManager.extra.FILENAME",
					filename);
		}

		// playlistId may be null, if passed
		if (playlistId!=null) {
			intent.putExtra(
					"com.ixlelix.lagumansyursoffline.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		
		localBroadcaster.sendBroadcast(intent);
	}


	/**
	 * This method checks the action in the given <code>intent</code> to
	 * determine which operation to perform, and performs it. The action
	 * may be one of:
	 * <ol>
	 * 	<li>PlaylistManager.action.LOAD</li>
	 * 	<li>PlaylistManager.action.EXPAND</li>
	 * 	<li>PlaylistManager.action.SAVE</li>
	 * 	<li>PlaylistManager.action.CANCEL</li>
	 * </ol>
	 * 
	 * Upon action completion, the outcome is expressed via one of the following
	 * possible broadcasts:
	 * <ol>
	 *  <li>PlaylistManager.broadcast.PLAYLIST_LOADED</li>
	 *  <li>PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</li>
	 *  <li>PlaylistManager.broadcast.PLAYLIST_EXPANDED</li>
	 *  <li>PlaylistManager.broadcast.PLAYLIST_SAVED</li>
	 *  <li>PlaylistManager.broadcast.ERROR</li>
	 * </ol>
	 * 
	 * Optionally placed into each intent for a broadcast are one
	 * of the following extras:
	 * <ol>
	 *  <li>PlaylistManager.extra.FILENAME</li>
	 *  <li>PlaylistManager.extra.PLAYLIST_ID</li>
	 *  <li>PlaylistManager.extra.STATUS</li>
	 * </ol>
	 * 
	 * The filename extra contains a filename, the playlist id extra the id
	 * of the playlist in question and the status extra the name of the
	 * current {@link PlaylistStatus}. All are of type {@link String}.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent==null) {
    		return;
    	}

        final String action = intent.getAction();
        // Every request runs here on the single worker thread, one at a time and in arrival order.
        // CANCEL is the exception, because onStartCommand acts on it immediately.
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
        	// LOADING is stored before the file name is checked, so a missing name moves from
        	// LOADING to ERROR_LOADING.
        	setStatus(PlaylistStatus.LOADING);
			
			Playlist loadedPlaylist = null;
			final String filename = intent.getStringExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.FILENAME");

			// Preprocessing; the default maximum age is one day
    		final long maxAgeMillisec =
    				intent.getLongExtra(
    						"com.ixlelix.lagumansyursoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
    						DateUtils.DAY_IN_MILLIS);
    		
    		// Check filename for null or empty
    		if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
    		}
			
	    	loadedPlaylist = loadPlaylist(filename, maxAgeMillisec);
	    	
			// Postprocessing. A cancellation takes precedence over the load result.
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A cancel can arrive after load() returned, which leaves the state CANCELLED even
			// though the items were read.
			if (fileLoader != null) {
				if (fileLoader.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			// The expander may be left over from an earlier EXPAND in this instance. If that one
			// was cancelled, this load is reported as cancelled too.
			if (expander != null) {
				if (expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}

			// Here the status is STALE, NOT_FOUND or ERROR_LOADING, and the broadcast carries it
			// so receivers can tell which.
			if (loadedPlaylist == null) {
				Intent completionBroadcastIntent = new Intent();
				completionBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completionBroadcastIntent.putExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.STATUS", status.name());
				completionBroadcastIntent.putExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.FILENAME", filename);
				localBroadcaster.sendBroadcast(completionBroadcastIntent);
			} else {
				if (loadedPlaylist != null) {
					Intent completionBroadcastIntent = new Intent();
					completionBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers calling
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = loadedPlaylist;
					completionBroadcastIntent.putExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.FILENAME", filename);
					completionBroadcastIntent.putExtra(
							"com.ixlelix.lagumansyursoffline.PlaylistManager.extra.PLAYLIST_ID",
							loadedPlaylist.id);

					localBroadcaster.sendBroadcast(completionBroadcastIntent);
				}
			}

    	} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist left by the last successful load or expansion, not
			// on one passed in the intent.
			Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			final String unexpandedId = unexpandedPlaylist.id;
			
			// Preprocessing
			final int filesResId =
					intent.getIntExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId =
					intent.getIntExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId =
					intent.getIntExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId =
					intent.getIntExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			final String saveFilename = intent.getStringExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.FILENAME");
			// An empty file name turns off saving. A missing name does not, and savePlaylist then
			// reports the error.
			final boolean shouldSave =
					"".equals(saveFilename) ? false : intent.getBooleanExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// Expand the playlist
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else {
				if (unexpandedPlaylist != null) {
					Resources apkResources = getResources();
					if (apkResources != null) {

						// expander is exposed so that higher-level code can set
						// its cancel flag.
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expander != null) {
							
							final String[] aFileNames =
									apkResources.getStringArray(filesResId);
							final String[] aTrackTitles =
									apkResources.getStringArray(titlesResId);
							final String[] aDescriptions =
									apkResources.getStringArray(descriptionsResId);
							final String[] aTrackTypes =
									apkResources.getStringArray(trackTypesResId);
							
							// These carry the playlist's configuration over into the expanded
							// copy.
							expander.settings = unexpandedPlaylist.settings;
							expander.options = unexpandedPlaylist.options;
							expander.flags = unexpandedPlaylist.flags;
							expander.extras = unexpandedPlaylist.extras;
							// A cancel from the main thread can stop addTracks partway, and
							// build() then returns null. The check below turns that into
							// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
							expandedPlaylist = expander.addTracks(aFileNames,
									aTrackTitles,
									aDescriptions,
									aTrackTypes)
									.build();
						}
					}
				}
			}
		
			// Postprocessing. A cancellation takes precedence over the expansion result.
			if (expander != null) {
				if (expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
					return;
				}
			}

			if (expandedPlaylist != null) {
				// EXPANDED is committed before AudioService is told and before the broadcast.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, which also becomes currentPlaylist.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent completionBroadcastIntent = new Intent();
					completionBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					completionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					completionBroadcastIntent.putExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

					localBroadcaster.sendBroadcast(completionBroadcastIntent);
				}

				// The save happens after the EXPANDED broadcast, so listeners may receive
				// PLAYLIST_SAVED or ERROR after it.
				if (shouldSave) {
					// The save replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, saveFilename);
				}
			} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
					return;
			}
    	} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// currentPlaylist may still be null here. savePlaylist reports that as ERROR_SAVING.
			Playlist playlistToSave = currentPlaylist;
			final String filename = intent.getStringExtra("com.ixlelix.lagumansyursoffline.PlaylistManager.extra.FILENAME");

			savePlaylist(playlistToSave, filename);

		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent!=null) {
	        final String action = intent.getAction();
	    	// Handled here, not in onHandleIntent, because the worker thread may be busy with a
	    	// long load or expansion. The flags set here are checked once that work returns.
	    	if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	    		// Both the flag and the loader or expander state are set, because a running load
	    		// or expansion sees only its own state, and onHandleIntent checks the flag
	    		// afterwards.
	    		cancelRequested = true;
	    		if (fileLoader!=null) {
	        		fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
	    		}
	    		if (expander!=null) {
	    			expander.cancel();
	    		}
	    		// Stopping the service also runs onDestroy, which cancels work that is still
	    		// unfinished.
	    		stopSelf();
	    	}
    	}
    	
    	// CANCEL is still passed to super, so it is queued like any other request; onHandleIntent
    	// does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
