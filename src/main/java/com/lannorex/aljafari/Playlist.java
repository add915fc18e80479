/*
 * Holds a playlist's metadata and ordered tracks, with two ways to build one. PlaylistLoader reads
 * and writes a private app file laid out as a long save time, six UTF strings (id, title,
 * description, genre, author, artwork), an int track count and four UTF strings per track.
 * PlaylistExpander builds a playlist from parallel arrays. Both keep a volatile state that another
 * thread may set to CANCELLED; they poll it between steps, and their own code never overwrites it
 * once it is set.
 */
package com.lannorex.aljafari;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as an app file, PlaylistExpander
 * builds it from four string arrays.
 */
public class Playlist {

    public static class Track {
        public final String file, title, description, trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id, title, description, genre, author, artwork;
    /**
     * The list itself is final but mutable; the constructors add to it and share the Track objects
     * rather than copying them.
     */
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Takes what the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must already hold a playlist, either from a finished load or from the
        // one-argument constructor; otherwise read is null and this throws.
        Playlist read = loader.playlist;
        id = read.id;
        title = read.title;
        description = read.description;
        genre = read.genre;
        author = read.author;
        artwork = read.artwork;
        tracks.addAll(read.tracks);
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread; load stops when it sees it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in milliseconds.
         */
        public long timestamp;
        /**
         * Set only when load reaches FINISHED or by the constructor; a cancelled or failed load
         * leaves it as it was.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file; content it can't read ends FAILED and
         * throws IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // openFileInput throws FileNotFoundException before the state changes, so a missing
            // file leaves the state PENDING.
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(filename)));
            if (!isCancelled())
                state = LoaderState.RUNNING;
            try {
                Playlist read = new Playlist();
                // timestamp is stored even if the load is later cancelled or fails.
                timestamp = in.readLong();
                read.id = in.readUTF();
                read.title = in.readUTF();
                read.description = in.readUTF();
                read.genre = in.readUTF();
                read.author = in.readUTF();
                read.artwork = in.readUTF();
                // Cancellation is polled once per track, so a cancel stops reading after the
                // current track and the partly read list is discarded.
                for (int count = in.readInt(); count > 0 && !isCancelled(); --count)
                    read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                if (!isCancelled()) {
                    playlist = read;
                    state = LoaderState.FINISHED;
                }
            } catch (IOException e) {
                if (!isCancelled())
                    state = LoaderState.FAILED;
                // Rethrown even when the state stays CANCELLED, so callers must check isCancelled
                // as well as catch.
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist with the time of saving; a missing text is written empty.
         */
        public void save(Context context, String filename) throws IOException {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                // timestamp takes the save time even if the write then fails.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                for (String text : new String[] { playlist.id, playlist.title, playlist.description,
                        playlist.genre, playlist.author, playlist.artwork })
                    out.writeUTF(text != null ? text : "");
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    for (String text : new String[] { track.file, track.title, track.description,
                            track.trackType })
                        out.writeUTF(text != null ? text : "");
                }
            } finally {
                out.close();
            }
        }
    }

    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description, genre, author, artwork;
        private final String id, title;
        private List<Track> tracks;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * One track of each index; arrays of different lengths give no tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (!isCancelled())
                state = ExpanderState.RUNNING;
            // Example: 3 files, 3 titles, 2 descriptions and 3 types give no tracks; the state
            // still becomes FINISHED and build returns null.
            if (files.length == titles.length && files.length == descriptions.length &&
                    files.length == trackTypes.length) {
                List<Track> expanded = new ArrayList<>();
                for (int i = 0; i < files.length && !isCancelled(); ++i)
                    expanded.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                // A cancel during the loop still stores the partial list, but build returns null
                // for it.
                tracks = expanded;
            }
            if (!isCancelled())
                state = ExpanderState.FINISHED;
            return this;
        }

        /**
         * Null when cancelled or when the arrays' lengths differed.
         */
        public Playlist build() {
            if (isCancelled() || tracks == null)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artwork = artwork;
            // Each build copies the tracks into a fresh list; the Track objects themselves are
            // shared.
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
