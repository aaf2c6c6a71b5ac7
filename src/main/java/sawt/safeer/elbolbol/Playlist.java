/*
 * Holds a playlist in final fields. It is built either by PlaylistFile, which reads and writes it
 * as a line-based text file, or by PlaylistExpander, which assembles it from parallel resource
 * arrays. Both helpers carry a volatile state that another thread can set to CANCELLED; the work
 * checks it between tracks and stops early. A playlist is made from a loaded file through the
 * constructor that takes a PlaylistFile.
 */
package sawt.safeer.elbolbol;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the metadata of its root folder and its tracks.
 */
public class Playlist {
	final String id;
	final String name;
	final String rootPath;
	final String rootTitle;
	final String rootDescription;
	final String rootImage;
	final List<Track> tracks;
	
	/**
	 * One track of a playlist
	 */
	static class Track {
		final String file;
		final String title;
		final String description;
		final String trackType;
		
		Track(final String file, final String title, final String description, final String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}
	
	private Playlist(final String id, final String name, final String rootPath, final String rootTitle,
			final String rootDescription, final String rootImage, final List<Track> tracks) {
		this.id = id;
		this.name = name;
		this.rootPath = rootPath;
		this.rootTitle = rootTitle;
		this.rootDescription = rootDescription;
		this.rootImage = rootImage;
		// The list is copied, so later changes to the caller's list do not reach the playlist.
		// load relies on adding tracks to this copy.
		this.tracks = new ArrayList<>(tracks);
	}
	
	/**
	 * Builds a playlist from a loaded file
	 */
	Playlist(final PlaylistFile file, final Context context) {
		// Needs file.contents, which is set only when load reaches its end or when the file was
		// made from a playlist; a file cancelled mid-load has none.
		this(file.contents.id, file.contents.name, file.contents.rootPath, file.contents.rootTitle,
				file.contents.rootDescription, file.contents.rootImage, file.contents.tracks);
	}
	
	/**
	 * A playlist file: the playlist and the time it was saved. The file holds the timestamp, id, name,
	 * root path, root title, root description and root image a line each, then a line a track with
	 * its file, title, description and track type separated by tabs.
	 */
	static class PlaylistFile {
		enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, LOADED }
		
		// Set to CANCELLED from another thread to stop a running load
		volatile LoadState state = LoadState.PENDING;
		
		// Time the playlist was saved
		long timestamp;
		
		// The playlist loaded or to save
		private Playlist contents;
		
		PlaylistFile() {
		}
		
		PlaylistFile(final Playlist playlist) {
			// The playlist is copied, so the file's contents never share a track list with the
			// original.
			contents = new Playlist(playlist.id, playlist.name, playlist.rootPath, playlist.rootTitle,
					playlist.rootDescription, playlist.rootImage, playlist.tracks);
		}
		
		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}
		
		/**
		 * Loads the playlist file at the given path, stopping early when cancelled
		 */
		void load(final Context context, final String filename) throws IOException {
			// The state moves only from PENDING. A load after a cancel therefore stays CANCELLED,
			// and a repeated load keeps the earlier final state until it ends.
			if (state == LoadState.PENDING) {
				state = LoadState.RUNNING;
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"))) {
				try {
					// The first line must be a whole number, the timestamp that save wrote;
					// anything else fails the load.
					timestamp = Long.parseLong(readLine(reader));
				} catch (NumberFormatException e) {
					throw new IOException("Not a playlist file: " + filename, e);
				}
				// Arguments are evaluated left to right, so the six header lines fill id, name,
				// root path, title, description and image in that order. A file that ends before
				// any of them fails the load.
				final Playlist playlist = new Playlist(readLine(reader), readLine(reader), readLine(reader),
						readLine(reader), readLine(reader), readLine(reader), new ArrayList<Track>());
				
				String line;
				while ((line = reader.readLine()) != null) {
					// Checked before each track line, so a cancelled load leaves contents
					// unchanged and the state CANCELLED.
					if (isCancelled()) {
						return;
					}
					final String[] fields = line.split("\t", -1);
					// A track line needs exactly four tab-separated fields; the -1 limit keeps
					// trailing empty fields, so an empty track type still counts.
					if (fields.length != 4) {
						throw new IOException("Not a playlist track: " + line);
					}
					playlist.tracks.add(new Track(fields[0], fields[1], fields[2], fields[3]));
				}
				contents = playlist;
				// A cancel that arrives after the last line keeps the state CANCELLED even though
				// contents has been set.
				if (!isCancelled()) {
					state = LoadState.LOADED;
				}
			} catch (IOException e) {
				// Any failure, including a missing file, marks the load FAILED before the
				// exception is passed on; contents keeps its earlier value.
				state = LoadState.FAILED;
				throw e;
			}
		}
		
		private static String readLine(final BufferedReader reader) throws IOException {
			final String line = reader.readLine();
			if (line == null) {
				throw new IOException("Playlist file ends early");
			}
			return line;
		}
		
		/**
		 * Saves the playlist and the current time to the file at the given path
		 */
		void save(final Context context, final String filename) throws IOException {
			// The timestamp changes even if the write then fails. contents must be set, and for
			// load to read the file back no field may hold a newline and no track field a tab.
			timestamp = System.currentTimeMillis();
			try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"))) {
				writer.write(timestamp + "\n" + contents.id + "\n" + contents.name + "\n" + contents.rootPath + "\n"
						+ contents.rootTitle + "\n" + contents.rootDescription + "\n" + contents.rootImage + "\n");
				for (final Track track : contents.tracks) {
					writer.write(track.file + "\t" + track.title + "\t" + track.description + "\t" + track.trackType + "\n");
				}
			}
		}
	}
	
	/**
	 * Builds a playlist from the track data held in resource arrays
	 */
	static class PlaylistExpander {
		enum ExpandState { PENDING, RUNNING, CANCELLED, EXPANDED }
		
		// Set to CANCELLED from another thread to stop a running expand
		volatile ExpandState state = ExpandState.PENDING;
		
		private final String id;
		private final String name;
		String rootPath = "";
		String rootTitle = "";
		String rootDescription = "";
		String rootImage = "";
		private final List<Track> tracks = new ArrayList<>();
		
		PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}
		
		/**
		 * Adds a track for each entry of the arrays, stopping early when cancelled
		 */
		PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			// Several calls append to the same track list. The arrays are read in parallel by
			// index, so the other three must be at least as long as files.
			if (state == ExpandState.PENDING) {
				state = ExpandState.RUNNING;
			}
			// Cancel is checked before each track, so a cancelled expand keeps the tracks added so
			// far.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = ExpandState.EXPANDED;
			}
			return this;
		}
		
		Playlist build() {
			// The tracks are copied, so a later addTracks does not change a playlist already
			// built. The state is not checked, so a cancelled expander still builds its partial
			// list.
			return new Playlist(id, name, rootPath, rootTitle, rootDescription, rootImage, tracks);
		}
		
		void cancel() {
			// Called from another thread; because state is volatile, the running loop sees the
			// change before its next track.
			state = ExpandState.CANCELLED;
		}
		
		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}
}
