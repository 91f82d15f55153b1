/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A CANCEL request is handled separately in
 * onStartCommand. Progress is kept in two places: the volatile status field, and a
 * SharedPreferences entry under "STATUS". The static readStatus, isLoading, isExpanding and
 * isSaving helpers read that entry, so any context can query it without binding. The static
 * currentPlaylist is shared with callers: LOAD and EXPAND replace it before broadcasting, and
 * EXPAND and SAVE read it as their input.
 */
package com.ralneto.ringtoneofflinetransformer;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio326032_PlaylistManager extends IntentService {

	/**
	 * Loader for the current load or save; onDestroy and onStartCommand read it from other threads
	 * to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives this service instance and is reachable by callers through the
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL request; once set, later LOAD results on this instance report
	 * CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;

	/**
	 * The name is used for naming the worker thread.
	 */
	public Audio326032_PlaylistManager() {
		super("Audio326032_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancellation, failure, a missing file or a stale file, after recording the
	 * matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before open(), so the age includes none of the time spent
				// reading.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (playlistFile.isCancelled()
						|| playlistFile.hasFailed()) {
					// Returns null; onHandleIntent then reports either cancellation or
					// PLAYLIST_NOT_LOADED with ERROR_LOADING.
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - playlistFile.savedAtMillis;
				// A maxAge of zero or less turns the check off, and a save time in the future
				// counts as stale. With the default one-day maxAge of 86400000 ms, a file saved 25
				// hours ago has an age of 90000000 and is rejected.
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					// file is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.load(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException fe) {
				// file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN if nothing has been stored yet; a stored value is a constant name written by
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus rstatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences(
				"com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			rstatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return rstatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every path that does not reach the successful return falls through to ERROR_SAVING and an
	 * error broadcast. These include a null playlist, a null or empty filename, and an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistFile = new Playlist.PlaylistLoader(playlist);
				if (playlistFile != null) {
					try {
						playlistFile.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent i = new Intent();
						i.setAction("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.PLAYLIST_SAVED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", status.name());
				prefsEd.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries whichever status was set just before the call, so receivers can tell the failure
		// kinds apart.
		i.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			i.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper caller) {
		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		// EXPANDING also counts as saving here.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is still saving is left alone, so an in-progress save can finish while the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// indicates that it should terminate when it gets the chance
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();	// indicates that it should terminate when it gets the chance
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME");
				// With no extra the limit defaults to one day in milliseconds.
				long maxAge = intent.getLongExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked after the load, so a cancel that arrives during loading
				// takes precedence over any playlist that was produced.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers can
						// read it through getCurrentPlaylist().
						currentPlaylist = playlist;
						i.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist recorded, such as NOT_FOUND, STALE
					// or ERROR_LOADING, and tells receivers why nothing was loaded.
					i.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.STATUS", this.status.name());
					i.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				}
			} else if ("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the shared current playlist; without one it fails at once
				// with ERROR_EXPANDING.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					// The id is captured before expansion so that error broadcasts can name the
					// source playlist.
					String playlistId = playlistToExpand.id;
					Resources resources = getResources();
					int filesResId = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME");
					// An empty filename turns off the save after expansion, even when the extra
					// requests it.
					boolean savePlaylistAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null && resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (playlistExpander != null) {
							// The four resource ids index parallel string arrays that the expander
							// combines into tracks; each id defaults to 0 when absent.
							String[] filenames = resources.getStringArray(filesResId), titles = resources.getStringArray(titlesResId), descriptions = resources.getStringArray(descriptionsResId), trackTypes = resources.getStringArray(trackTypesResourceId);
							// The new playlist keeps the source playlist's id, title and
							// descriptive fields.
							playlistExpander.annotation = playlistToExpand.annotation;
							playlistExpander.description = playlistToExpand.description;
							playlistExpander.creator = playlistToExpand.creator;
							playlistExpander.image = playlistToExpand.image;
							playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, the expanded playlist becomes the shared current
							// playlist before receivers are notified.
							currentPlaylist = playlist;
							i.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(i);
						}
						if (savePlaylistAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; a null playlist or filename makes
				// savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			// Cancel is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Cancellation is cooperative: the flags are raised here and checked by the running
			// job when it gets the chance.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, but onHandleIntent matches no action for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
