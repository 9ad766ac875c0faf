package com.lorralio.mistarcriza;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// a playlist: what it is called and the tracks it plays 
public class Playlist {

	// one track of a playlist 
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public final String id;
	public final String name;
	public String title;
	public String subtitle;
	public String description;
	public String category;
	public final List<Track> tracks = new ArrayList<>();

	/**
	 * Private, so playlists come only from a file or an expander.
	 */
	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	// builds the playlist that a file has read; no flag is defined yet 
	public Playlist(PlaylistFile file, Context context, byte flags) {
		this(file.playlist.id, file.playlist.name);
		this.title = file.playlist.title;
		this.subtitle = file.playlist.subtitle;
		this.description = file.playlist.description;
		this.category = file.playlist.category;
		// The file must have been read through, or its playlist is null and this throws
		// NullPointerException. The Track objects are shared; only the list is new.
		this.tracks.addAll(file.playlist.tracks);
	}

	/* a playlist file in the app's files, all big-endian as Data streams 
	 * write it: long timestamp (milliseconds since 1970), then id, name, 
	 * title, subtitle, description and category as UTF strings (a two-byte 
	 * length, then the bytes), an int track count, and for each track its 
	 * file, title, description and type as UTF strings. 
	 */
	public static class PlaylistFile {

		public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		// set by the main thread while the worker thread reads or writes 
		public volatile FileState state = FileState.IDLE;
		// when the file was written 
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		// reads the app's file; a missing file throws FileNotFoundException 
		public void read(Context context, String filename) throws IOException {
			// Set before the file is opened, so onDestroy can cancel a read that is still opening
			// it.
			state = FileState.READING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(
					context.openFileInput(filename)))) {
				timestamp = in.readLong();
				Playlist read = new Playlist(in.readUTF(), in.readUTF());
				read.title = in.readUTF();
				read.subtitle = in.readUTF();
				read.description = in.readUTF();
				read.category = in.readUTF();
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					// a cancelled read stops here and keeps its state 
					if (isCancelled()) return;
					read.tracks.add(new Track(in.readUTF(), in.readUTF(), 
							in.readUTF(), in.readUTF()));
				}
				// Assigned only after the last track, so a cancelled read keeps whatever playlist
				// this object held before.
				playlist = read;
				// A cancel that lands after the loop leaves the state CANCELLED, so loadPlaylist
				// drops the result.
				if (!isCancelled()) state = FileState.DONE;
			} catch (IOException e) {
				// Also reached when the file is missing or ends early, since opening is inside the
				// try.
				state = FileState.FAILED;
				throw e;
			}
		}

		// writes the playlist, stamped with the time of writing 
		public void write(DataOutputStream out) throws IOException {
			// Stamped at write time, so the age check on load counts from the write, not from when
			// the playlist was built.
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			for (String text : new String[] { playlist.id, playlist.name, playlist.title,
					playlist.subtitle, playlist.description, playlist.category }) {
				// writeUTF throws UTFDataFormatException for text whose encoding exceeds 65535
				// bytes; the file is then left part written.
				writeText(out, text);
			}
			out.writeInt(playlist.tracks.size());
			for (Track track : playlist.tracks) {
				writeText(out, track.file);
				writeText(out, track.title);
				writeText(out, track.description);
				writeText(out, track.type);
			}
		}

		// a missing text is written empty 
		private static void writeText(DataOutputStream out, String text) throws IOException {
			// A null text reads back as "", so a round trip does not keep null.
			out.writeUTF(text == null ? "" : text);
		}
	}

	// builds a new playlist from string arrays of tracks 
	public static class PlaylistExpander {

		public enum PlaylistExpanderState { STARTED, RUNNING, DONE, FAILED, CANCELLED }

		// set by the main thread while the worker thread expands 
		public volatile PlaylistExpanderState state = PlaylistExpanderState.STARTED;
		public String title;
		public String subtitle;
		public String description;
		public String category;
		private final Playlist playlist;

		public PlaylistExpander(String id, String name) {
			this.playlist = new Playlist(id, name);
		}

		// adds one track for each index; arrays of unequal length fail the expansion 
		public PlaylistExpander addTracks(String[] files, String[] titles, 
				String[] descriptions, String[] trackTypes) {
			// A cancelled expander ignores further tracks and stays CANCELLED.
			if (isCancelled()) return this;
			// For example, 3 files with 2 titles fails before any track is added.
			if (titles.length != files.length || descriptions.length != files.length 
					|| trackTypes.length != files.length) {
				state = PlaylistExpanderState.FAILED;
				return this;
			}
			state = PlaylistExpanderState.RUNNING;
			// Checked before each track, so a cancel mid-loop keeps the tracks added so far; build
			// then returns null.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		// returns the expanded playlist, or null if cancelled or failed 
		public Playlist build() {
			// An expander still STARTED, never given tracks, builds a playlist with no tracks.
			if (isCancelled() || state == PlaylistExpanderState.FAILED) return null;
			playlist.title = title;
			playlist.subtitle = subtitle;
			playlist.description = description;
			playlist.category = category;
			state = PlaylistExpanderState.DONE;
			return playlist;
		}

		public void cancel() {
			// Overrides any state, even DONE or FAILED.
			state = PlaylistExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistExpanderState.CANCELLED;
		}
	}
}
