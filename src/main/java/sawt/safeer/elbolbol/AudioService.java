/*
 * Both handlers replace the held playlist, so the latest call wins; volatile makes the new
 * playlist visible to other threads.
 */
package sawt.safeer.elbolbol;

/**
 * Stand-in for the app's audio player: it keeps the playlist that the player has, as the playlist
 * manager hands it on. Nothing in the code asks it for playback.
 */
public class AudioService {
	// Playlist the player has
	static volatile Playlist playlist;
	
	static void onPlaylistLoaded(final Playlist playlist) {
		AudioService.playlist = playlist;
	}
	
	static void onPlaylistExpanded(final Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
