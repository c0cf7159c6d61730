package com.ixlelix.lagumansyursoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of {@link AudioItem}s with its configuration. It is read from a private file by
 * {@link PlaylistFile} or built from resource arrays by {@link PlaylistExpander}.
 */
public class Playlist {
	final String id;
	final String name;
	final int settings;
	final int options;
	final int flags;
	final String extras;
	final List<AudioItem> items;

	private Playlist(String id, String name, int settings, int options, int flags, String extras,
			List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.settings = settings;
		this.options = options;
		this.flags = flags;
		this.extras = extras;
		// The list is wrapped, not copied. build() passes a fresh copy, so later addTracks calls
		// do not change a built playlist.
		this.items = Collections.unmodifiableList(items);
	}

	/**
	 * Takes what the file loaded.
	 */
	Playlist(PlaylistFile file, Context context) {
		this(file.id, file.name, file.settings, file.options, file.flags, file.extras, file.items);
	}

	/**
	 * Reads and writes a playlist in a private file: the time it was written, the playlist's fields
	 * and its items.
	 */
	static class PlaylistFile {
		enum State { LOADING, SAVING, COMPLETE, CANCELLED, ERROR }

		/**
		 * Volatile because PlaylistManager sets CANCELLED from the main thread while load or write
		 * runs on its worker thread.
		 */
		volatile State state;
		long timestampMillis;
		private String id = "";
		private String name = "";
		private int settings;
		private int options;
		private int flags;
		private String extras = "";
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.id = playlist.id;
			this.name = playlist.name;
			this.settings = playlist.settings;
			this.options = playlist.options;
			this.flags = playlist.flags;
			this.extras = playlist.extras;
			this.items.addAll(playlist.items);
		}

		boolean isCancelled() {
			return this.state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file is missing, and IOException, with the state
		 * ERROR, when it is damaged. Stops reading once the state is CANCELLED.
		 */
		void load(Context context, String filename) throws IOException {
			DataInputStream reader = new DataInputStream(
					new BufferedInputStream(context.openFileInput(filename)));
			try {
				this.state = State.LOADING;
				this.timestampMillis = reader.readLong();
				this.id = reader.readUTF();
				this.name = reader.readUTF();
				this.settings = reader.readInt();
				this.options = reader.readInt();
				this.flags = reader.readInt();
				this.extras = reader.readUTF();
				// A negative count is treated as damage. A count larger than the stored items ends
				// in EOFException and the ERROR state.
				int count = reader.readInt();
				if (count < 0) {
					throw new IOException("Damaged playlist file " + filename);
				}
				for (int i = 0; i < count; i++) {
					// Cancellation is checked before each item. The method returns normally with
					// the state still CANCELLED and the items read so far kept.
					if (isCancelled()) {
						return;
					}
					// Arguments are evaluated left to right, so the four fields are read in the
					// order write() writes them.
					this.items.add(new AudioItem(reader.readUTF(), reader.readUTF(),
							reader.readUTF(), reader.readUTF()));
				}
				this.state = State.COMPLETE;
			} catch (IOException e) {
				// A read error after cancellation keeps CANCELLED, so callers see the cancel and
				// not an error.
				if (!isCancelled()) {
					this.state = State.ERROR;
				}
				throw e;
			} finally {
				// The stream is also closed on the early return after a cancel.
				reader.close();
			}
		}

		/**
		 * Stamps the current time and writes what {@link #load} reads.
		 */
		void write(DataOutputStream writer) throws IOException {
			// The field order must match load(). writeUTF throws UTFDataFormatException for a
			// string over 65535 encoded bytes.
			this.timestampMillis = System.currentTimeMillis();
			writer.writeLong(this.timestampMillis);
			writer.writeUTF(this.id);
			writer.writeUTF(this.name);
			writer.writeInt(this.settings);
			writer.writeInt(this.options);
			writer.writeInt(this.flags);
			writer.writeUTF(this.extras);
			writer.writeInt(this.items.size());
			for (AudioItem item : this.items) {
				writer.writeUTF(item.file);
				writer.writeUTF(item.title);
				writer.writeUTF(item.description);
				writer.writeUTF(item.trackType);
			}
		}
	}

	/**
	 * Builds a playlist from arrays of files, titles, descriptions and track types.
	 */
	static class PlaylistExpander {
		enum State { PENDING, EXPANDING, COMPLETE, CANCELLED }

		volatile State state = State.PENDING;
		int settings;
		int options;
		int flags;
		String extras = "";
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Items add up across calls, so calling addTracks twice appends both sets.
			this.state = State.EXPANDING;
			// The length of files drives the loop. The other arrays must be at least as long, or
			// ArrayIndexOutOfBoundsException is thrown. A cancel stops the loop between items.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				this.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * Returns null once cancelled.
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			this.state = State.COMPLETE;
			return new Playlist(this.id, this.name, this.settings, this.options, this.flags,
					this.extras, new ArrayList<AudioItem>(this.items));
		}

		void cancel() {
			this.state = State.CANCELLED;
		}

		boolean isCancelled() {
			return this.state == State.CANCELLED;
		}
	}
}
