/*
 * Handles LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread, acting
 * on a playlist held in a static field that other code reaches through getCurrentPlaylist and
 * setCurrentPlaylist. LOAD reads a saved playlist if it is recent enough, EXPAND rebuilds the
 * current playlist from four string-array resources and can then save it, and SAVE writes the
 * current playlist to a named file. setStatus records each state both in a volatile field and in a
 * private SharedPreferences file, which the static helpers read so callers can ask whether work is
 * in progress. Outcomes go out as DEFAULT-category broadcasts, and CANCEL is caught in
 * onStartCommand, which sets flags the worker checks.
 */
package com.ralneto.ringtoneofflinetransformer;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// A background worker that loads, expands and saves the current Playlist on request.
public class Audio326099_PlaylistManager extends IntentService {

	// Private members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand on the main thread and read by the worker
     * thread, hence volatile; nothing here resets it to false, so it stays set for the life of
     * this service instance.
     */
    private volatile boolean cancelled;

	
    /**
     * Replaced on every load and save, and kept as a field so onStartCommand and onDestroy can
     * mark the running loader CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
   /**
    * Static so the playlist outlives this service instance, which IntentService stops once its
    * queue is empty; LOAD and EXPAND replace it and SAVE reads it.
    */
   private static Playlist currentPlaylist;

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio326099_PlaylistManager() {
        super("Audio326099_PlaylistManager");
    }

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist supplies a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when the saved copy is no older than maxPlaylistAge;
     * otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING. On cancellation
     * it returns null and leaves the status unchanged, so onHandleIntent decides how to report it.
     */
    private Playlist loadPlaylist(String p_filename, long maxPlaylistAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage == null) return null;

        // Opening the playlist file may throw two exceptions; both are handled below.
        try {
            // The time is taken before opening the file, so the age is measured from when the
            // request started.
            long dateTimeNow = System.currentTimeMillis();
            storage.open(this, p_filename);
            // A failure that is not a cancellation is stored as ERROR_LOADING and then broadcast
            // as PLAYLIST_NOT_LOADED. A cancellation is reported by the caller.
            if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (storage.isCancelled() || storage.hasFailed()) return playlist; 
            long playlistAge = dateTimeNow - storage.savedAtMillis;
            // A maxPlaylistAge of zero or less turns the check off, and a negative age, where the
            // saved time lies in the future, counts as stale. Example: a copy saved 90,000,000 ms
            // ago against the default 86,400,000 ms is STALE.
            if ((maxPlaylistAge > 0) && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The stored playlist is recent enough, so read it.
            playlist = storage.load(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so other components can query it without reaching
     * the service; it gives UNKNOWN if no status was ever stored, and valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * Lets other code provide the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all leave intent null and fall
     * through to ERROR_SAVING and an error broadcast; only a completed save broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String p_filename) {
        Intent intent = null;

        boolean playlistNotSet = ((playlist == null) || (p_filename == null) || "".equals(p_filename));
        if (!playlistNotSet) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field like a loader, but onDestroy does not cancel it while the status
            // is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) return;
            try {
                storage.save(this, p_filename);
                setStatus(PlaylistStatus.SAVED);
                intent = new Intent();
                intent.setAction("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", p_filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (intent != null) {
            sendBroadcast(intent);
            return;
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(p_filename, null);
    }

    /**
     * Updates the volatile field, which broadcastError and the PLAYLIST_NOT_LOADED broadcast read,
     * and the preferences entry that readStatus reads; commit writes synchronously, so the status
     * is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {	
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened; the filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String p_filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.STATUS", status.name());	
        if (p_filename != null)
            broadcastIntent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", p_filename);
        if (playlistID != null)
            broadcastIntent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks use the persisted status, so they are true only between the setStatus at the
     * start of an action and the one that ends it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks a loader that is still running or pending as CANCELLED unless a save is under way,
        // and cancels an active expander.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action first persists its in-progress status and then finishes by broadcasting its
        // outcome.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        if (intent != null) {
            final String action = intent.getAction();
            // Load the playlist from the Android storage.
            if ("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.action.LOAD".equals(action)) {
                playlistStatus = PlaylistStatus.LOADING;
                setStatus(playlistStatus);
                String p_filename = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxPlaylistAge = intent.getLongExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An absent or empty filename skips loading and is reported as ERROR_LOADING.
                if ((p_filename != null) && !"".equals(p_filename)) {
                    Playlist playlist = loadPlaylist(p_filename, maxPlaylistAge);
                    // Cancellation is checked after loading, from the service flag, the loader and
                    // the expander; a cancelled load is reported as CANCELLED_LOADING through the
                    // error broadcast instead of PLAYLIST_NOT_LOADED.
                    boolean loadingActionCancelled = (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled()));
                    if (!loadingActionCancelled) {
                        Intent loadBroadcast;
                        // Loaded a fresh playlist?
                        if (playlist != null) {
                            if (playlist != null) {
                                loadBroadcast = new Intent();
                                loadBroadcast.setAction("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The loaded playlist becomes the one that later EXPAND and SAVE
                                // requests use.
                                currentPlaylist = playlist;
								
                                loadBroadcast.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", p_filename);
                                sendBroadcast(loadBroadcast);
                            }
                            return;
                        }
                        // Or stale, missing or unreadable?
                        loadBroadcast = new Intent();	
                        loadBroadcast.setAction("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        loadBroadcast.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.STATUS", status.name());
                        loadBroadcast.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", p_filename);
                        sendBroadcast(loadBroadcast);
                        return;
                    }
                    playlistStatus = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(playlistStatus);
                    broadcastError(p_filename, null);
                    return;
                }
                // Oops. The filename was not set properly.
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(playlistStatus);
                broadcastError(p_filename, null);
                return;
            }
            // Expand playlist based on some parameters.
            if ("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.action.EXPAND".equals(action)) {
                playlistStatus = PlaylistStatus.EXPANDING;
                setStatus(playlistStatus);
                // Expand the items according to the specified parameters.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistID = playlist.id;
                    // Missing resource extras default to 0, which is not a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResourceID = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceID = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceID = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceID = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String p_filename = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME");
                    // True only when the extra is set and the filename is not empty; a null
                    // filename still passes, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(p_filename) && intent.getBooleanExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Resources resources = null;
                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before this point reports CANCELLED_EXPANDING without
                    // building anything.
                    if (cancelled) {
                        playlistStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(playlistStatus);
                        broadcastError(null, playlist.id);
                        return;
                    } else if ((resources = getResources()) != null) {
                        // The expander starts from the current playlist's id and title and copies
                        // its other metadata, so the expanded playlist keeps the same identity;
                        // the four arrays are passed to expand together.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResourceID);
                            String[] titles = resources.getStringArray(titlesResourceID);
                            String[] descriptions = resources.getStringArray(descriptionsResourceID);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceID);
                            expander.description = playlist.description;
                            expander.createdAt = playlist.createdAt;
                            expander.creator = playlist.creator;
                            expander.version = playlist.version;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation takes priority: a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even when expand returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        playlistStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(playlistStatus);
                        broadcastError(null, playlistID);
                        return;
                    } 
                    if (expandedPlaylist != null) {
                        playlistStatus = PlaylistStatus.EXPANDED;
                        setStatus(playlistStatus);

                        if (expandedPlaylist != null) {
                            Intent expandBroadcast = new Intent();
                            expandBroadcast.setAction("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The field is replaced before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = expandedPlaylist;		
                            expandBroadcast.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandBroadcast);
                        }
                        // The save runs after the EXPANDED broadcast, and savePlaylist then moves
                        // the status on to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, p_filename);
                        return;
                    }
                    playlistStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(playlistStatus);
                    broadcastError(null, playlistID);
                    return;
                }
                // There is no playlist to expand.
                playlistStatus = PlaylistStatus.ERROR_EXPANDING;
                setStatus(playlistStatus);
                broadcastError(null, null);
                return;
            }
            // Save the playlist to the Android storage.
            if ("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.action.SAVE".equals(action)) {
                playlistStatus = PlaylistStatus.SAVING;
                setStatus(playlistStatus);
                // savePlaylist sets SAVING again and then ends with SAVED or ERROR_SAVING,
                // together with the matching broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Cancelling is handled in onStartCommand.
            if ("com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach
        // work the worker thread is already doing; stopSelf leads to onDestroy. The CANCEL intent
        // is still passed to super, and onHandleIntent ignores it when its turn comes.
        if ((intent != null) && "com.ralneto.ringtoneofflinetransformer.Audio326099.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) 
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
