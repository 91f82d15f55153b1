/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, driven by the LOAD, EXPAND, SAVE and CANCEL actions. Results go out as broadcasts, and
 * each step's PlaylistStatus name is also committed to private SharedPreferences, so other
 * components can poll it through the static status helpers without holding the service. A loaded
 * or expanded playlist is stored in a static field that other components read and replace; EXPAND
 * works on whatever that field holds, so it needs an earlier LOAD or setCachedPlaylist. CANCEL
 * takes effect in onStartCommand, which flags the current loader and expander and stops the
 * service.
 */
package com.ralneto.ringtoneofflinetransformer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio325995_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.ralneto.ringtoneofflinetransformer.Audio325995";
	
	/**
	 * Preference file written by setStatus and read by getStatus from any context, so both must
	 * use this same name.
	 */
	private static final String SHARED_PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	
	// Keys used to quickly find out about the loader or expander status.
	
	private static final String STATUS_KEY = "STATUS";
	
	// Cached playlist shared with other components; watch out for race conditions!
	
	private static Playlist cachedPlaylist;

	/**
	 * Read without locking; it is null until a LOAD succeeds or a caller sets it.
	 */
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	static void setCachedPlaylist(Playlist cachedPlaylist) {
		Audio325995_PlaylistManager.cachedPlaylist = cachedPlaylist;
	}
			
	// Constants for work we want to do.
	
	private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	
	private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	
	private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	
	// Constants to help identify where extra data bits start.
	
	private static final String EXTRA_PREFIX = "com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra";
	
	// Keys for extra data.
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
		+ ".DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
		+ ".FILENAME";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
		+ ".FILES_RES_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
		+ ".MAX_AGE_MILLISECS";
	
	/**
	 * Package-visible so receivers can read the playlist id carried by the EXPANDED and ERROR
	 * broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
		+ ".PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
		+ ".SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX
		+ ".STATUS";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
		+ ".TITLES_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
		+ ".TRACK_TYPES_RES_ID";
	
	/**
	 * Written by onStartCommand and read by onHandleIntent on the worker thread. Nothing resets
	 * it, so once set it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel a running expansion from another
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private volatile Playlist.PlaylistLoader playlistLoader;

	// Status should reflect locally what we store using SharedPreferences,
	// as that way if we can't access the cached playlist, at least we
	// have some concept of what's going on.
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio325995_PlaylistManager() {
		super("Audio325995_PlaylistManager");
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A cancel
	 * without an exception leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before open, so the age does not include the time open takes.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with the default limit of 86400000 and a save 90000000 ms ago, the
					// age exceeds the limit, so the result is STALE and load is skipped. A
					// negative age is also STALE, and a limit of zero or less turns the check off.
					final long ageMillisecs = now - playlistLoader.savedAtMillis;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0
							|| ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.load(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e0) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key has not been written. A stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Any null playlist, null or empty filename, or IOException leaves saved false and ends in
	 * ERROR_SAVING plus an ERROR broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// Status is set before the broadcast, so a receiver that calls getStatus
					// already sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					final Intent intent = new Intent();
					intent.setAction(PACKAGE_NAME
							+ ".PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (final IOException e0) {
					e0.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory copy first, then writes with commit, which is synchronous, so the
	 * stored value is in place before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(PACKAGE_NAME
				+ ".PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the stored status, so they report the last step written by any instance,
	 * including one that stopped partway.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		final boolean expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		final boolean loading = (status == PlaylistStatus.LOADING);
		final boolean expanding = (status == PlaylistStatus.EXPANDING);
		return loading || expanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		final boolean saving = (status == PlaylistStatus.SAVING);
		final boolean expanding = (status == PlaylistStatus.EXPANDING);
		return saving || expanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is not flagged while SAVING, so a save in progress is never marked cancelled
		// here.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning()
						|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty filename ends as ERROR_LOADING without touching the file.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load and wins over a result, so a playlist
					// loaded just as CANCEL arrived is dropped. The expander from an earlier
					// EXPAND also counts.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent intent1 = new Intent();
							intent1.setAction(PACKAGE_NAME
									+ ".PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is set before the broadcast so receivers can fetch the
							// playlist through getCachedPlaylist.
							cachedPlaylist = playlist;
							intent1.putExtra(EXTRA_FILENAME,
									filename);
							sendBroadcast(intent1);
						}
					} else {
						// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent intent1 = new Intent();
						intent1.setAction(PACKAGE_NAME
								+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra(EXTRA_STATUS, status.name());
						intent1.putExtra(EXTRA_FILENAME,
								filename);
						sendBroadcast(intent1);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = cachedPlaylist;
				if (playlist != null) {
					// The id is captured early so the error broadcasts below can name the
					// playlist.
					final String playlistId = playlist.id;
					Playlist expanded = null;
					// Missing resource ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean shouldSave = false;
					// An empty filename turns off saving after expanding whatever the flag says.
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The playlist metadata is copied onto the expander before expand, so
							// the built playlist keeps it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.creator = playlist.creator;
								playlistExpander.image = playlist.image;
								expanded = playlistExpander.expand(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over a built result, which is discarded and
					// not cached.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent intent1 = new Intent();
							intent1.setAction(PACKAGE_NAME
									+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before the broadcast, and any save runs after
							// it, so PLAYLIST_EXPANDED reaches receivers before PLAYLIST_SAVED.
							cachedPlaylist = expanded;
							intent1.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							sendBroadcast(intent1);
						}
						if (shouldSave) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is cached at this moment; a null cache ends in ERROR_SAVING
				// inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(cachedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
