package com.lannorex.aljafari;

/**
 * Stand-in for the app's audio player, which is not in these files: it only keeps the playlist
 * the playlist manager hands it as the one it plays.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
