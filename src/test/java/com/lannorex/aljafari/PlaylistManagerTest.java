/*
 * Robolectric tests that drive PlaylistManager through intents: each test builds an action Intent
 * with extras, passes it to host.start, then reads the broadcast Intent returned by host.await for
 * a given broadcast name. The tests check that Intent's status or filename extras together with
 * PlaylistManager's static state, meaning its current playlist, its status and its busy flags.
 * Before each test, setUp creates a Host for the five broadcast names and resets the shared
 * current playlist, because tests replace or clear it.
 */
package com.lannorex.aljafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." and a name, for
     * example PREFIX + "action.LOAD".
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String STATUS = PlaylistManager.EXTRA_STATUS;
    private static final String FILENAME = PlaylistManager.EXTRA_FILENAME;

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.ERROR");
        // The current playlist is static and shared between tests, so it is reset to this
        // one-track playlist with id "list", which SAVE writes and the cancel test loads.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("list", "A list")
                        .expand(new String[] { "one.mp3" }, new String[] { "One" },
                                new String[] { "First" }, new String[] { "music" })
                        .build());
    }

    private Intent action(String name) {
        return new Intent(host.app, PlaylistManager.class)
                .setAction(PREFIX + "action." + name);
    }

    /**
     * The tests pass 1 here so that a file saved 20 ms earlier is reported STALE, and 0 in the
     * other cases.
     */
    private Intent load(String filename, long maxAgeMillis) {
        return action("LOAD").putExtra(FILENAME, filename).putExtra(
                PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
    }

    private String statusOf(String broadcast) throws InterruptedException {
        return host.await(PREFIX + "broadcast." + broadcast).getStringExtra(STATUS);
    }

    /**
     * The files array id also serves for descriptions and track types, so all four arrays match
     * whenever titles is the same id; passing a different titles array is how the failing
     * expansion is produced.
     */
    private Intent expand(int files, int titles) {
        return action("EXPAND")
                .putExtra(PlaylistManager.EXTRA_FILES_RESOURCE_ID, files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RESOURCE_ID, titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID, files)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID, files);
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracks() throws Exception {
        host.start(action("SAVE").putExtra(FILENAME, "list.pl"));
        assertEquals("list.pl", host.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(FILENAME));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(host.app));
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
        // Clearing the in-memory playlist makes the assertions below check tracks that came back
        // from the file.
        PlaylistManager.setCurrentPlaylist(null);

        host.start(PlaylistManager.createLoadIntent(host.app, "list.pl"));
        host.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("A list", loaded.title);
        assertEquals("one.mp3 One First music", loaded.tracks.get(0).file + " " + loaded.tracks.get(0).title
                + " " + loaded.tracks.get(0).description + " " + loaded.tracks.get(0).trackType);
        // A save leaves the status SAVED and a completed load leaves it FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
        host.start(action("SAVE").putExtra(FILENAME, "old.pl"));
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        // The pause makes the file older than the 1 ms maximum age given to the next load.
        Thread.sleep(20);
        host.start(load("old.pl", 1));
        assertEquals("STALE", statusOf("PLAYLIST_NOT_LOADED"));
        host.start(load("missing.pl", 0));
        assertEquals("NOT_FOUND", statusOf("PLAYLIST_NOT_LOADED"));
        // One byte is a file that exists but cannot be read as a playlist, so the result is
        // ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = host.app.openFileOutput("broken.pl", 0)) {
            out.write(1);
        }
        host.start(load("broken.pl", 0));
        assertEquals("ERROR_LOADING", statusOf("PLAYLIST_NOT_LOADED"));
        // An empty filename is reported on the ERROR broadcast, not on PLAYLIST_NOT_LOADED.
        host.start(load("", 0));
        assertEquals("ERROR_LOADING", statusOf("ERROR"));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void expandBuildsTracksFromFourArraysAndSavesThem() throws Exception {
        host.start(expand(android.R.array.emailAddressTypes, android.R.array.emailAddressTypes)
                .putExtra(FILENAME, "expanded.pl")
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        // The expanded broadcast carries the id "list" from setUp, so expansion rebuilds the
        // current playlist.
        assertEquals("list", host.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(
                PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] types = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        assertEquals(types.length, expanded.tracks.size());
        assertEquals(types[1], expanded.tracks.get(1).title);
        // The expanded playlist is the same object that AudioService holds.
        assertSame(expanded, AudioService.playlist);
        // EXTRA_SAVE_AFTER_EXPANDING causes a save broadcast after the expanded one.
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath("expanded.pl").exists());

        host.start(expand(android.R.array.emailAddressTypes, android.R.array.phoneTypes));
        assertEquals("ERROR_EXPANDING", statusOf("ERROR"));
        assertFalse(PlaylistManager.isExpanding(host.app));
    }

    @Test
    public void cancelledManagerReportsItsNextLoadAsCancelled() throws Exception {
        // host.start returns the manager instance, so the LOAD below reaches the same instance
        // that received CANCEL, with start id 2.
        PlaylistManager manager = host.start(action("CANCEL"));
        manager.onStartCommand(load("list.pl", 0), 0, 2);
        assertEquals("CANCELLED_LOADING", statusOf("ERROR"));
    }
}
