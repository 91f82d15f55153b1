/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a stored
 * playlist with Playlist.PlaylistLoader and rejects it when it is too old. EXPAND builds a new
 * playlist from the static current playlist and string-array resources with
 * Playlist.PlaylistExpander, and can then save it. SAVE writes the current playlist to a file.
 * Results go out as broadcasts in the default category, and failures carry the status name. Each
 * status change is committed to a private preferences file that readStatus and the is-helpers
 * read. CANCEL is acted on in onStartCommand, which flags the running loader or expander and stops
 * the service.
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

/**
 * This service loads, expands and saves a single playlist in a background thread
 * and reports the results with broadcasts.
 * 
 * The status of the last operation is kept in a preferences file.
 */
public class Audio326052_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance in the process. EXPAND and SAVE read it, and it is replaced only
	 * after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Copy of the last status written by setStatus, kept so broadcasts can report it and onDestroy
	 * can tell whether a save is running. It is volatile because onStartCommand and onDestroy run
	 * on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader was created last, for loading or for saving, so the main thread can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL intent and never cleared in this instance, so any LOAD, or any EXPAND with a
	 * current playlist, still queued here afterwards ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audio326052_PlaylistManager() {
		super("Audio326052_PlaylistManager");
	}
	
	/**
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; the status
	 * then holds the reason, except that it stays as it was when the loader cancels without
	 * throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.savedAtMillis;
					// A maxAgeMillis of zero or less turns the age check off. Otherwise a save
					// time in the future (negative age) or one older than the limit counts as
					// stale. With the one-day default of 86400000, a file saved 90000000 ms ago is
					// rejected without being loaded.
					if (maxAgeMillis > 0 && (age < 0l || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					// A loader that was cancelled without failing leaves the status at LOADING;
					// onHandleIntent then sees loader.isCancelled and reports CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;	
	}
	
	/**
	 * Reads the status persisted by setStatus, so it works from any component with a context, even
	 * when the service is not running, and gives UNKNOWN when nothing has been stored yet.
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs = null;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		prefs = contextWrapper.getSharedPreferences(
				"com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf
					(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it goes straight to
	 * ERROR_SAVING and an error broadcast carrying the filename if there is one. Success ends with
	 * SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a later CANCEL marks this saving loader cancelled,
			// while onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction
						("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra
						("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistSavedIntent);
					
				} catch (IOException e) {
					e.printStackTrace(); 
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field first so broadcasts sent right afterwards report the new value.
	 * It then writes to preferences with commit, which is synchronous, so a readStatus from
	 * another component after the broadcast sees the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Takes the STATUS extra from the status field, so callers set the status before calling. The
	 * FILENAME and PLAYLIST_ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction
			("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra
			("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra
				("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra
					("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.PLAYLIST_ID", playlistId);		
		}
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
	}
	
	/**
	 * LOADING and EXPANDING both count as loading, and isSaving also counts EXPANDING, so during
	 * an expansion isLoading, isSaving and isExpanding all return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save is not interrupted when the service is destroyed. A load that is still pending or
		// running is marked cancelled by writing its state directly, and an unfinished expansion
		// is cancelled in either case.
		if (PlaylistStatus.SAVING != status) {
			// Stop a load that is still in progress.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel an expansion that is still in progress.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction(); 
			// LOAD sets LOADING before checking the filename, so a missing or empty filename still
			// passes through LOADING on its way to ERROR_LOADING.
			if ("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME");
				
				// Maximum age of the stored playlist, one day by default
				long maxAgeMillis = intent.getLongExtra
						("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// The result is reported only if neither the CANCEL flag, the loader nor the
					// expander says cancelled. Because the expander field outlives its intent, a
					// cancelled earlier expansion in this instance also turns this load into
					// CANCELLED_LOADING.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Only report the result if nothing has been cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// A null result carries the reason set in loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING, in the STATUS extra.
						if (playlist == null) {
							Intent loadErrorIntent = new Intent();
							loadErrorIntent.setAction
								("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadErrorIntent.putExtra
								("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.STATUS", status.name());
							loadErrorIntent.putExtra
								("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadErrorIntent);
						} else {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction
									("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast so a
								// receiver calling getCurrentPlaylist gets the new one. The status
								// stays FRESH, as set by loadPlaylist.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra
									("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoadedIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static field once, so the whole expansion works on one playlist even
				// if setCurrentPlaylist is called from another thread meanwhile.
				Playlist current = currentPlaylist;
				boolean saveAfter = false;
				String playlistId = null;
				
				if (current != null) {
					playlistId = current.id;
					
					// Resource ids of the string arrays that describe the tracks
					int fileNameArrayResId = intent.getIntExtra
							("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleArrayResId = intent.getIntExtra
							("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descArrayResId = intent.getIntExtra
							("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeArrayResId = intent.getIntExtra
							("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String expandedFilename = intent.getStringExtra
							("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename (extra absent) still
					// lets SAVE_AFTER_EXPANDING through, and savePlaylist then reports
					// ERROR_SAVING after the expansion has succeeded.
					if (("".equals(expandedFilename))) {
						saveAfter = false;
					} else {
						saveAfter = intent.getBooleanExtra
								("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A CANCEL that arrived before this intent ran stops here before any resources
					// are read, and the return skips the result branches below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);			
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander
									(current.id, current.title);
							if (expander != null) {
								String[] fileNames = res.getStringArray
										(fileNameArrayResId);
								String[] titles = res.getStringArray
										(titleArrayResId);
								String[] descriptions = res.getStringArray
										(descArrayResId);
								String[] trackTypes = res.getStringArray
										(trackTypeArrayResId);
								
								// Carry over the settings of the current playlist
								expander.baseFileType = current.baseFileType;
								expander.sequenceLength = current.sequenceLength;
								expander.trackCount = current.trackCount;
								expander.playbackMode = current.playbackMode;
								
								playlist = expander.expand
										(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander overrides any result. Otherwise a null playlist, which
					// is also what remains if getResources returned null, means ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction
									("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is swapped before both the broadcast and the
								// optional save, so receivers and the saved file both see the
								// expanded playlist.
								currentPlaylist = playlist;
								playlistExpandedIntent.putExtra
									("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(playlistExpandedIntent);
							}
							// Saving after expanding moves the status on from EXPANDED to SAVING,
							// ending in SAVED or ERROR_SAVING with the matching broadcast.
							if (saveAfter) {
								savePlaylist(playlist, expandedFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.action.SAVE".equals(action)) {
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME");
				// SAVING is set here and again inside savePlaylist. With no current playlist or no
				// filename, the status ends at ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);				
			} else if ("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {        
		// CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
		// by one on the worker, so a queued CANCEL would wait until the work it should stop had
		// finished.
		if (intent != null
				&& "com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which again cancels a pending or running expander, and
			// the loader unless a save is in progress.
			stopSelf();
		}
		// The CANCEL intent is still passed to the superclass, which queues it; onHandleIntent
		// does nothing with that action.
		return super.onStartCommand(intent, flags, startId);        	
	}
}
