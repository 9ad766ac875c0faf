package com.lorralio.mistarcriza;

// the app's player, as far as the playlist manager reaches it: it is told of 
// each playlist loaded or expanded and keeps the last one to play from 
public class AudioService {

	// the playlist last handed over 
	static volatile Playlist playlist;

	// called once a playlist has been loaded 
	static void onPlaylistLoaded(Playlist loaded) {
		// Each call replaces the previous playlist; volatile, so other threads see the newest one.
		playlist = loaded;
	}

	// called once a playlist has been expanded 
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
