package com.ralneto.ringtoneofflinetransformer;

/**
 * Placeholder holding only the player state that Playlist keeps, until the player's AudioService
 * replaces this file.
 */
public class AudioService {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}
}
