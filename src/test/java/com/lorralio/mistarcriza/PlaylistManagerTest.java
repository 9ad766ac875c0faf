/*
 * Tests the playlist manager's load, expand, save and cancel intents under Robolectric. Playlist
 * files are written by hand: a long timestamp, six UTF strings, a track count and four strings per
 * track. Each test checks the broadcasts, reduced to an action suffix plus a status, then the
 * current playlist, which is shared with AudioService, and the status kept in shared preferences.
 * The setup clears the current playlist because it is static and would otherwise carry over from
 * one test to the next.
 */
package com.lorralio.mistarcriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action prefix for the manager's intents, written out as a literal.
	 */
	private static final String ACTION = "com.lorralio.mistarcriza.Audio584996.PlaylistManager.action.";
	/**
	 * Built from the manager's own prefix, so run() can cut every broadcast action down to its
	 * last word.
	 */
	private static final String BROADCAST = PlaylistManager.getPrefix() + "broadcast.";

	private final AppStart start = new AppStart();

	@Before
	public void forgetPlaylist() {
		// Without this, a playlist from an earlier test would stay current.
		PlaylistManager.setCurrentPlaylist(null);
	}

	// writes a playlist file by hand, as the README tells 
	private void writePlaylist(String filename, long timestamp) throws Exception {
		try (DataOutputStream out = new DataOutputStream(
				start.app.openFileOutput(filename, Context.MODE_PRIVATE))) {
			// The timestamp decides freshness: the current time loads, and two days old is STALE.
			out.writeLong(timestamp);
			// Of these strings, the tests read back the first, third and fourth as id, title and
			// subtitle.
			for (String text : new String[] { "walks", "Walks", "Morning walks", "Side A", "For walking", "music" }) {
				out.writeUTF(text);
			}
			// The track count, followed by one group of four strings, with the file name first.
			out.writeInt(1);
			for (String text : new String[] { "a.mp3", "A", "first", "song" }) {
				out.writeUTF(text);
			}
		}
	}

	private Intent intent(String action) {
		return new Intent(ACTION + action, null, start.app, PlaylistManager.class);
	}

	/**
	 * The resource IDs point to parallel arrays; only the type array changes, so that unequal
	 * lengths can be tested.
	 */
	private Intent expandIntent(int trackTypesResId) {
		return intent("EXPAND")
				.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
				.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
				.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
				.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
	}

	// runs the intents and returns each broadcast as its action's last word and its status 
	private List<String> run(Intent... intents) {
		start.broadcasts.clear();
		for (Intent intent : intents) {
			start.deliver(intent);
		}
		start.settle();
		List<String> answers = new ArrayList<>();
		for (Intent broadcast : start.broadcasts) {
			String status = broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
			// A status follows after a space, e.g. "PLAYLIST_NOT_LOADED STALE"; broadcasts without
			// one give just the action.
			answers.add(broadcast.getAction().substring(BROADCAST.length()) + (status == null ? "" : " " + status));
		}
		return answers;
	}

	@Test
	public void loadsAFreshFileAsTheCurrentPlaylist() throws Exception {
		writePlaylist("walks.playlist", System.currentTimeMillis());

		assertEquals(List.of("PLAYLIST_LOADED"),
				run(PlaylistManager.createLoadIntent(start.app, "walks.playlist")));

		Intent loaded = start.broadcasts.get(0);
		assertEquals("walks.playlist", loaded.getStringExtra(PlaylistManager.EXTRA_FILENAME));
		assertEquals("walks", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(start.app));
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		assertEquals("Morning walks", playlist.title);
		assertEquals("a.mp3", playlist.tracks.get(0).file);
		// The manager puts the very same object into AudioService.
		assertSame(playlist, AudioService.playlist);
	}

	@Test
	public void aMissingOldOrUnnamedFileIsNotLoaded() throws Exception {
		// Two days in milliseconds, with the long literal keeping the product from overflowing
		// int.
		writePlaylist("old.playlist", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);

		// An empty filename is an error rather than a not-found result, and none of the three
		// loads sets a playlist.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "ERROR ERROR_LOADING"),
				run(PlaylistManager.createLoadIntent(start.app, "missing.playlist"),
						PlaylistManager.createLoadIntent(start.app, "old.playlist"),
						PlaylistManager.createLoadIntent(start.app, "")));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandsSavesAndLoadsBackTheExpandedPlaylist() throws Exception {
		writePlaylist("walks.playlist", System.currentTimeMillis());
		run(PlaylistManager.createLoadIntent(start.app, "walks.playlist"));

		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
				run(expandIntent(R.array.track_types)
						.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
						.putExtra(PlaylistManager.EXTRA_FILENAME, "expanded.playlist")));

		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, AudioService.playlist);
		assertEquals("walks", expanded.id);
		assertEquals("Morning walks", expanded.title);
		// The expanded playlist keeps the id and title and has three tracks, as the reload from
		// the saved file confirms.
		assertEquals(3, expanded.tracks.size());
		assertEquals("Lesson 2", expanded.tracks.get(2).title);

		assertEquals(List.of("PLAYLIST_LOADED"),
				run(PlaylistManager.createLoadIntent(start.app, "expanded.playlist")));
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals("Side A", loaded.subtitle);
		assertEquals(3, loaded.tracks.size());
		assertEquals("lesson2.mp3", loaded.tracks.get(2).file);
		assertEquals("The second lesson", loaded.tracks.get(2).description);
		assertEquals("lesson", loaded.tracks.get(2).type);
	}

	@Test
	public void anExpansionWithNoPlaylistOrUnequalArraysFails() throws Exception {
		// Expanding with no current playlist fails.
		assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expandIntent(R.array.track_types)));

		writePlaylist("walks.playlist", System.currentTimeMillis());
		run(PlaylistManager.createLoadIntent(start.app, "walks.playlist"));
		// four types for three tracks
		assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expandIntent(android.R.array.emailAddressTypes)));
		// A failed expansion leaves the loaded playlist current.
		assertEquals("walks", PlaylistManager.getCurrentPlaylist().id);
	}

	@Test
	public void savesTheCurrentPlaylistOnlyWithAPlaylistAndAName() throws Exception {
		// Builds a one-track playlist from parallel arrays of files, titles, descriptions and
		// types.
		Playlist playlist = new Playlist.PlaylistExpander("set", "Set").addTracks(
				new String[] { "x.mp3" }, new String[] { "X" }, new String[] { "" }, new String[] { "" }).build();

		// A filename alone is not enough without a current playlist.
		assertEquals(List.of("ERROR ERROR_SAVING"),
				run(intent("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "set.playlist")));

		PlaylistManager.setCurrentPlaylist(playlist);
		// A playlist without a filename also fails, so only the second save writes the file.
		assertEquals(List.of("ERROR ERROR_SAVING", "PLAYLIST_SAVED"),
				run(intent("SAVE"), intent("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "set.playlist")));
		assertTrue(start.app.getFileStreamPath("set.playlist").length() > 0);
		assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(start.app));
	}

	@Test
	public void aCancelEndsTheLoadOrExpansionItCatches() throws Exception {
		writePlaylist("walks.playlist", System.currentTimeMillis());

		// CANCEL is delivered before the work settles, so it catches the load, and no playlist
		// becomes current.
		assertEquals(List.of("ERROR CANCELLED_LOADING"),
				run(PlaylistManager.createLoadIntent(start.app, "walks.playlist"), intent("CANCEL")));
		assertNull(PlaylistManager.getCurrentPlaylist());

		run(PlaylistManager.createLoadIntent(start.app, "walks.playlist"));
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), run(expandIntent(R.array.track_types), intent("CANCEL")));
		// The cancelled state is stored and can be read back after the broadcast.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(start.app));
	}

	@Test
	public void anExpansionCountsAsLoadingAndSaving() {
		// Writes the stored status directly under the manager's preference name; EXPANDING counts
		// as loading and saving too.
		start.app.getSharedPreferences("com.lorralio.mistarcriza.Audio584996.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		assertTrue(PlaylistManager.isExpanding(start.app));
		assertTrue(PlaylistManager.isLoading(start.app));
		assertTrue(PlaylistManager.isSaving(start.app));

		start.app.getSharedPreferences("com.lorralio.mistarcriza.Audio584996.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", PlaylistStatus.SAVING.name()).commit();
		// SAVING counts only as saving.
		assertTrue(PlaylistManager.isSaving(start.app));
		assertFalse(PlaylistManager.isLoading(start.app));
		assertFalse(PlaylistManager.isExpanding(start.app));
	}
}
