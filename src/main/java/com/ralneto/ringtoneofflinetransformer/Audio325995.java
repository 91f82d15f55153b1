package com.ralneto.ringtoneofflinetransformer;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the music control buttons and as item-click and context-menu
 * listener for the playlist rows; refreshList passes this activity to PlaylistAdapter for all
 * three roles. State lives in fields shared by lifecycle callbacks, service connections, broadcast
 * receivers and the background CacheSyncTask, and any of audioService, audioCacheService and
 * playlist may be unset when a callback arrives, so the code null-checks them in many places.
 */
public class Audio325995 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean sessionStarted = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable consults
     * it with the string "material".
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Toolbar colour last reported by onToolbarSwatchReady, used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and the Stopped and now-playing handlers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and set to null only in onDestroy, so after onStop
     * unbinds it still holds the last service object.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects; a disconnect clears only cacheServiceBound and
     * cacheRepository, not this reference.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created and started each time the cache service connects, then cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved across recreation and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections. fillTrackInfo or the metadata callback in
     * onPrepareDialog writes them, onPrepareDialog hides any section whose text is null or empty,
     * and all are saved in the bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while dialog 3 is up; non-null means a fetch is pending.
     * Saved as "GettingTrackInfo" so onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running loader for dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed, and set to null when a result or failure arrives.
     */
    AudioLoadTask trackInfoTask;
    /**
     * Stream URL whose last metadata fetch failed with code -1 or -3. isNewBadHtml compares
     * against it so the same stream shows its info without another fetch. Being volatile, a write
     * from any thread is visible to later reads. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list is built by the playlist manager rather than straight from resources;
     * it decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to start once both service and playlist exist. onCreate sets it
     * false; refreshList and the player connection each clear it after acting on it.
     */
    private boolean startPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept so updateRefreshMenu and hideRefreshMenu can swap its action view.
     * Null until onCreateOptionsMenu runs, and null when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was asked for before the menu existed; onCreateOptionsMenu shows the
     * progress then. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is meant to be shown; both dismissal paths of that dialog clear it,
     * and it is saved so recreation can restore the dialog's content.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRepository cacheRepository;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills in TitleHelper's default; the share fallback text is built from it.
     */
    int titleId = -1;
    /**
     * -1 means no request is pending. Otherwise 1, 2 or 3 for ringtone, notification or alarm,
     * paired with pendingTrackPosition, the playlist index. Both survive the settings screen and
     * the permission dialog and go back to -1 once the request is carried out or dropped.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and idle controls. They start at this fixed value, and applyThemeColors
     * replaces them from the toolbar theme or the swatch colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop.
     * serviceBindRequested is set as soon as bindService is called, so onStart and playTrackAt do
     * not bind again while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context-menu entries and the share option. Each is checked before its menu
     * item is added, and again when that item is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Blink phase for the current-time label, flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from loader callbacks touch the views there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to AudioService, used by the bind in onStart and by the one in playTrackAt;
     * onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, whose serviceRef yields the service instance;
            // any other binder type would throw ClassCastException here.
            Audio325995.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio325995.this.serviceBound = true;
            // Now that the service is known, the seek bar, times and buttons are read from it.
            Audio325995.this.updateSeekBar();
            // A paused player keeps the time label blinking.
            if (Audio325995.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio325995.this.pauseTimeDisplay();
            }
            // Reconciles the two playlists. If the service already holds a non-empty list with the
            // same content, the screen adopts the service's instance so both share one current
            // index and state; if the service holds nothing, it receives this screen's list. A
            // different non-empty list in the service is left alone. In both hand-over cases
            // auto-play is turned off so the hand-over itself does not start playback.
            if (Audio325995.this.playlist != null && Audio325995.this.audioService != null) {
                Playlist servicePlaylist = Audio325995.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio325995.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio325995.this.playlist = servicePlaylist;
                        Audio325995.this.audioService.startIndex = 0;
                        Audio325995.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio325995.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio325995.this.audioService.setPlaylist(Audio325995.this.playlist);
                    Audio325995.this.audioService.startIndex = 0;
                    Audio325995.this.audioService.setAutoPlay(false);
                }
                // A start asked for before the connection existed is carried out now, from the
                // first track.
                if (Audio325995.this.startPending) {
                    Audio325995.this.playTrackAt(0);
                    Audio325995.this.startPending = false;
                }
            }
            // Shuffle and repeat indicators are redrawn for the stored modes, since
            // applyThemeColors tints both of them inactive.
            Audio325995.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still references the old object until
            // onDestroy.
            Audio325995.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // As with the player, the binder must be a ServiceBinder.
            Audio325995.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio325995.this.cacheServiceBound = true;
            // Asks the cache service to load its entries from this screen's cache file, then
            // starts CacheSyncTask to reconcile those entries with the playlist. The task's
            // activity field must be set before execute, because doInBackground reads everything
            // through it.
            Audio325995.this.audioCacheService.queueLoad("Audio325995_cache.dat");
            Audio325995.this.cacheSyncTask = new CacheSyncTask();
            Audio325995.this.cacheSyncTask.activity = Audio325995.this;
            Audio325995.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Marks the cache as gone; audioCacheService itself keeps its last value.
            Audio325995.this.cacheServiceBound = false;
            Audio325995.this.cacheRepository = null;
        }
    };
    // Toggles the current time label on each tick, making it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each tick while the timer runs; pauseTimeDisplay starts the timer and
            // resumeTimeDisplay stops it.
            if (Audio325995.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so blinking does not shift the layout.
                if (Audio325995.this.blinkVisible) {
                    Audio325995.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio325995.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio325995.this.blinkVisible = !Audio325995.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position and moves the bar and the time label to it. Each
     * run is posted with a 1000 ms delay, so the display steps once a second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio325995.this.audioService != null) {
                if (Audio325995.this.seekBar != null) {
                    int position = Audio325995.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio325995.this.seekBar.setProgress(position);
                        Audio325995.this.setCurrentTime(formatTimeOf(position));
                    } else {
                        Audio325995.this.seekBar.setProgress(position);
                        Audio325995.this.setCurrentTime("0:00");
                    }
                    // Reposting only while the service plays ends the chain on pause or stop;
                    // updateSeekBar and the Playing broadcast start a new one.
                    if (Audio325995.this.audioService.isPlaying()) {
                        Audio325995.this.seekBar.postDelayed(Audio325995.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track, wrapped in the listening_to string. It is empty when there
     * is nothing to name, such as for a null item, so callers use the app name. Examples: title
     * "Song" with album "A" and year "2001" gives "Song (A, 2001)"; with only an artist "B" it gives
     * "Song (B)"; with none of the three it gives "Song".
     */
    private String describeTrack(final AudioItem audioItem) {
        // The result stays empty for a null item, or for one with neither title nor URL.
        String desc = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                // The bracket lists whichever of album, artist and year are non-empty,
                // comma-separated in that order. Example: album empty, artist "B", year "1999"
                // gives "Song (B, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    String text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text = text + ", " + artist;
                        }
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                    desc = text;
                }
                else {
                    desc = title;
                }
                // A shareable URL is appended after one space, so "Song (B)" with URL u becomes
                // "Song (B) u".
                if (audioItem.hasShareableUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += audioItem.url;
                }
            }
            else {
                // Without a title the URL stands alone, and with neither the result is empty.
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    desc = audioItem.url;
                }
            }
        }
        // listening_to wraps non-empty text; an empty description is returned as "" so the caller
        // can put the screen title in its place.
        return desc.length() == 0 ? "" : this.getString(R.string.listening_to, desc);
    }

    /**
     * Runs a ringtone, notification or alarm request once storage write permission is held. The
     * request is stored first, because when permission is missing the outcome arrives later, in
     * the dialog listener or in onRequestPermissionsResult, and both read pendingRequestCode and
     * pendingTrackPosition.
     */
    private void requestStoragePermission(final int pendingRequestCode, final int pendingTrackPosition) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackPosition = pendingTrackPosition;
        // This branch runs when the permission is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation should be shown, a confirmation dialog comes
            // first and only OK leads on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = this.getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any other button takes the negative path and drops the pending
                            // request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending action code, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio325995.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio325995.this.pendingRequestCode);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio325995.this.pendingRequestCode = -1;
                                Audio325995.this.pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                };
                this.showConfirmDialog(message, onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio325995.this.pendingRequestCode = -1;
                        Audio325995.this.pendingTrackPosition = -1;
                    }
                });
            }
            else {
                // No explanation needed: ask straight away, with the action code as request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            }
            // The pending fields stay set here; the permission result or the dialog clears them.
            return;
        }
        // Already granted, so the action runs now. Codes 1, 2 and 3 map to the RingtoneManager
        // types for ringtone, notification and alarm.
        // onRequestPermissionsResult uses the same mapping.
        switch (pendingRequestCode) {
            case 1: {
                this.setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Cleared after the direct run, ending the request.
        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Asks Audio325995_PlaylistManager to load the saved playlist file, passing maxAgeMillis as an
     * extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; the latter makes this screen expand the playlist from resources
     * instead.
     */
    private void startLoadingPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.action.LOAD", null, this, Audio325995_PlaylistManager.class);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", "Audio325995_playlist.json");
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Prepares the info dialog for a live stream. With metadata, the title gets the current song
     * two line separators below the stream title, so stream "Radio" and song "Tune" give "Radio",
     * a blank line, then "Tune"; the Shoutcast section gets five lines: status, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are cleared so onPrepareDialog
     * hides those sections.
     */
    private void fillTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        String shoutcast;
        // empty() is compared by identity, so only that exact instance counts as no metadata.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            // An empty song title leaves the stream title on its own.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the stream loader with its result. The task references are dropped at once; the
     * dialog work is posted to the handler so it runs on the main thread: progress dialog 3 is
     * removed, the fields are filled, the scroll reset and dialog 2 shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio325995.this.removeDialog(3);
                    Audio325995.this.fillTrackInfo(audioItem, metadata);
                    Audio325995.this.trackInfoScrollY = 0;
                    Audio325995.this.showingTrackInfo = true;
                    Audio325995.this.showDialog(2);
                    Audio325995.this.isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: active colour for SHUFFLE, inactive for SEQUENTIAL. SEQUENTIAL
     * also restores the plain shuffle icon, while SHUFFLE keeps whichever icon is set.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, which may be a
     * separate object, then updates the indicator, stores the mode as PLAYLIST_MODE for
     * loadShuffleMode, and shows the message if one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local list, so the adapter redraws.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when its order differs from the local one. If both
            // are the same object or already in the same order, skipping the second shuffle keeps
            // screen and player in one order. With no local playlist it is shuffled whenever the
            // mode is SHUFFLE.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrderAs(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Tints the repeat button: ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS
     * share the plain repeat icon and differ by inactive versus active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, each only if present,
     * redraws the indicator, stores the mode as REPEAT_MODE for loadRepeatMode, and shows the
     * message if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows an OK / Cancel dialog. Both buttons share one click listener, which tells them apart
     * by its which argument; back or an outside tap goes to the cancel listener instead. The
     * permission flows treat Cancel and cancellation the same way, dropping the pending request.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause while this screen's playlist is in the service and playing, and play otherwise,
     * so a screen whose list is not in the player always offers play. Both buttons are looked up
     * once and cached.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                // The hidden button takes no space, so the two buttons swap in place.
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the path the
     * service gives for that URL. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(final String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getItemPath(url)).exists();
    }

    /**
     * True for any non-null URL other than the one that last failed; a null URL gives false.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Formats milliseconds for the time labels; callers pass seek positions.
     */
    private static String formatTimeOf(final int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * First step when the app may not write system settings: the user confirms, then the system
     * settings screen for this package opens with request code 50. onActivityResult picks the
     * request up from the pending fields; Cancel or dismissal drops it.
     */
    private void requestSettingsPermission(final int pendingRequestCode, final int pendingTrackPosition) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackPosition = pendingTrackPosition;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralneto.ringtoneofflinetransformer"));
                        Audio325995.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio325995.this.pendingRequestCode = -1;
                        Audio325995.this.pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio325995.this.pendingRequestCode = -1;
                Audio325995.this.pendingTrackPosition = -1;
            }
        });
    }

    // Carries the service's current position and state over to a freshly loaded playlist.
    private void syncWithServicePlaylist(final Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded list.
        if (this.audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list does not match the screen's current one but holds the
                // same tracks as the loaded list, the playing position moves over. If it holds
                // other tracks, the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if the item there is the service's
                    // current item. Otherwise the current item is looked up in the loaded list,
                    // first as an item, then by URL; no current item gives -1.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Whenever the service has a list, its playback state is copied onto the loaded
                // one.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The service then takes the loaded list; this also happens when it had no list at
            // all.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Shows a short toast, reusing one Toast and replacing its text; null or empty messages show
     * nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. textColor -1 takes the text
     * colour of the toolbar theme when that attribute resolves to a theme; otherwise activeColor
     * keeps its earlier value. The inactive colour is derived from the active one through the same
     * theme. Transport buttons, title and times get the active colour; shuffle and repeat start
     * inactive until updateModeIndicators retints them for the stored modes.
     */
    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.activeColor = textColor;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for the track at a position. Every failure ends in a long toast
     * and nothing else. The checks run in order: external storage
     * mounted, playlist present, valid position, not a live stream, and telephony for the ringtone
     * type.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                // An invalid position gives a null item and the could-not-get-item toast.
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The phone ringtone is meaningless on a device without a phone radio.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's audio folder and the
                    // RingtoneManager type. SetRingtoneReceiver is registered for that service's
                    // RINGTONE_SET and ERROR actions.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up once and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one track. The local current index moves first, even when nothing can be
     * played. Only if the adapter has a row at index and a service exists does the service get
     * this playlist, with auto-play off, plus a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar, which sets the title only while
            // that view is null, show the new now-playing text.
            this.trackTitleView = null;
            // Not yet bound: bind with the same intent and return; onServiceConnected will call
            // updateSeekBar.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three sound types that setRingtone is given. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        // Example: TYPE_NOTIFICATION gives the notification_sound string, TYPE_ALARM the
        // alarm_sound string.
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    resId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Records the text in statusText before the view check, so it is saved even when the title
     * view is missing.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist through the manager service. An expander with this screen's id,
     * automatic update policy, stored modes and owner class is built and cached in the manager;
     * the four resource array ids and the file name travel as extras, and SAVE_AFTER_EXPANDING
     * asks for the result to be saved. The refresh item shows progress until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status calls hideRefreshMenu.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio325995_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio325995/playlist_807317_245788_325995";
        playlistExpander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        playlistExpander.shuffleMode = this.loadShuffleMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio325995_PlaylistManager.setCachedPlaylist(playlistExpander.build());
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325995_track_files);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325995_track_titles);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325995_track_descriptions);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325995_track_types);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", "Audio325995_playlist.json");
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenu();
    }

    /**
     * Shows the current playlist. The adapter is created on the first call, with this activity as
     * its three listeners and the row layout; later calls only swap the playlist. The list then
     * scrolls to the row saved as listIndex, 0 when none is stored.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio325995));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is private to this activity, and listIndex is written by savePlaybackState.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending start happens only when both service and playlist exist; the flag is cleared
        // even if no track starts.
        if (this.startPending && this.playlist != null && this.audioService != null) {
            final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // && binds tighter than ||, so this plays when the service is stopped, or when it is
            // paused on a different playlist. Paused on this same playlist, it stays paused.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                this.playTrackAt(0);
            }
            this.startPending = false;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences that hold listIndex and the playback state.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.ralneto.ringtoneofflinetransformer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: the stored REPEAT_MODE, defaulting to OFF when absent; then, only if there
     * is no preferences object, the local playlist, the service, and finally OFF. A stored name
     * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences preferences = this.getPlayerPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order of sources as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences preferences = this.getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes to the activity-private preferences the first fully visible row as listIndex and,
     * with a playlist, its playback state name and current index. -1, no row fully visible, is
     * stored as 0. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist with the same content as this screen's, whether
     * playing, paused or stopped. Controls and broadcasts use it so they act only on this screen's
     * list.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Stops the blink timer and forces the label visible, so it is never left hidden after
     * blinking.
     */
    private void resumeTimeDisplay() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the permission is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Without a menu item yet, remember to show the progress once the menu is created.
    private void updateRefreshMenu() {
        boolean pending;
        if (this.refreshItem != null) {
            // Replaces the refresh icon with an indeterminate progress view.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        }
        else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Zeroes the seek bar and the current-time label.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Removing the action view restores the refresh icon; clearing progressWhenReady stops a later
     * menu creation from showing progress again.
     */
    private void hideRefreshMenu() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call. It is enabled only when the service holds this screen's
     * playlist; then, with a media player, the bar's range is the duration, progress and both
     * labels come from the service, and polling starts if it is playing. Without a media player
     * the bar sits at 0. The play and pause buttons follow isPlaying.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasMediaPlayer()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while this screen's playlist is still in
                        // the service; the label follows the drag in either case.
                        if (fromUser && Audio325995.this.audioService != null) {
                            if (Audio325995.this.isPlayingPlaylist()) {
                                Audio325995.this.audioService.seekTo(progress);
                            }
                            Audio325995.this.setCurrentTime(formatTimeOf(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            // With no service, or another playlist in it, the bar is disabled.
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Hands the current playlist to the manager's cache and asks the manager to save it to the
     * JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.action.SAVE", null, this, Audio325995_PlaylistManager.class);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", "Audio325995_playlist.json");
        Audio325995_PlaylistManager.setCachedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the blink timer; resumeTimeDisplay stops it and makes the label visible again.
     */
    private void pauseTimeDisplay() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Draws both indicators from the stored modes, not from the playlist objects.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    /**
     * Row tap: negative positions are ignored; any other position plays that track.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track position, which
     * onContextItemSelected reads back. An invalid position gives an empty menu; a null item at a
     * valid position gets the generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null) {
            return;
        }
        if (this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, the same test setRingtone applies.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio325995_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestSettingsPermission. If writing settings is now allowed and
     * a request is pending, it goes on to the storage step; if still not allowed, it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackPosition != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackPosition);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons by view id.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // If the service holds this playlist, prev and next go to the service; otherwise
                // only the local cursor moves and the rows redraw, without starting playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                final Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
                switch (loadRepeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Carries out a context-menu choice. The item id is the track position and the group id the
     * action; an item id of -1 is passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Info: the item is remembered and progress dialog 3 shown; onPrepareDialog starts the
        // fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.streamType.isLive();
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3: without permission to write settings, the settings step runs first and
        // leads on to the storage step; with it, the storage step runs directly.
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    }
                    else {
                        this.requestSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    }
                    else {
                        this.requestSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    }
                    else {
                        this.requestSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            // Share sends plain text; an empty description falls back to listening_to with the
            // screen title.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.describeTrack(item);
                            final String shareText = description.length() == 0 ? this.getString(R.string.listening_to, TitleHelper.getTitle(this, this.titleId)) : description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Groups 11 and 12 download a downloadable, non-live track, with autoplay true for 11
            // and false for 12. The bound cache service is called directly when present; otherwise
            // a DOWNLOAD intent starts the service.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.requestDownload(item.url, false, true);
                        }
                        else {
                            final Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", item.url);
                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        buildEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.requestDownload(item.url, false, false);
                        }
                        else {
                            final Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", item.url);
                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the track.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                buildEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Groups 16 and 17 pause or stop only when the service is playing this playlist and
            // the position is the current one.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Group 18 resets the cached size of the track to 0. For the current track of the
            // playlist in the service, it also turns auto-play off and seeks to the start, which
            // counts as a change even without a cache service. The rows redraw only when something
            // changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getTrackUrl(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getTrackUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Group 19 deletes the track's recording, through the bound service or a DELETE
            // intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteAudioRecording(item.url);
                        }
                        else {
                            final Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", item.url);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Sets up the screen in order: controls from the view stub, button listeners, the list, the
     * default title, saved state, then the playlist source. The playlist comes from the manager
     * when the manager is already busy or the list is expandable; otherwise it is built at once
     * from the four resource arrays.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        boolean restoringTrackInfo = false;
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio325995_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            // onToolbarSwatchReady finds them by that id.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler: later code uses recyclerView without null checks.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.titleId == -1) {
            this.titleId = TitleHelper.getDefaultTitleId(this);
        }
        // restoringTrackInfo is true when the info dialog was showing or an info fetch was in
        // progress.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Cleared here, so no start is pending after creation.
        this.startPending = false;
        // When the manager is not already loading or expanding, this screen starts the work;
        // otherwise it waits for that work's broadcast.
        if (!Audio325995_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio325995_track_types, R.array.Audio325995_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // Max age 0 when the info dialog was showing or fetching, otherwise 86,400,000 ms,
                // which is 24 hours.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.startLoadingPlaylist(maxAgeMillis);
            }
            else {
                // Not expandable: the playlist is built here with the stored modes and shown at
                // once, without the manager.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio325995/playlist_807317_245788_325995";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio325995_track_files, R.array.Audio325995_track_titles, R.array.Audio325995_track_descriptions, R.array.Audio325995_track_types);
                resourceExpander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                resourceExpander.shuffleMode = this.loadShuffleMode();
                resourceExpander.repeatMode = this.loadRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability; with a bundle the restored values
            // stand.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio325995_track_types, R.array.Audio325995_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already running shows progress in the refresh item.
            if (Audio325995_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Initial tint from the toolbar theme; onToolbarSwatchReady may tint again with the swatch
        // colours.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the info dialog, 3 the progress dialog shown while info
     * loads. showDialog creates each once until removeDialog, and calls onPrepareDialog every time
     * it is shown, which is where their content and the loaders come from.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not treat the dialog as showing.
                        Audio325995.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio325995.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // If a fetch is running, cancelling the progress dialog cancels it and
                        // removes dialog 3, so the next showDialog(3) creates a new one.
                        if (Audio325995.this.trackInfoTask != null) {
                            Audio325995.this.trackInfoTask.cancel(true);
                            Audio325995.this.trackInfoTask = null;
                            Audio325995.this.pendingTrackItem = null;
                            Audio325995.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is pinned to the action bar with its icon when enabled, else removed. The refresh item
     * stays only when needRefreshAction is set, and if progress was asked for before the menu
     * existed it is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.updateRefreshMenu();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops the blink timer after
     * the base class is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
    }

    /**
     * Handles options-menu items. The shuffle items and unknown ids go on to the base class; the
     * repeat items do so only without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This item answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll and playback state first, then re-expands the playlist.
                this.savePlaybackState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // With a media player, the text is the now-playing title, unless it is the no_track
            // placeholder, plus a shareable URL. Otherwise the local current track is described.
            // Empty text falls back to the screen title, so some text is shared in every case.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasMediaPlayer()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, TitleHelper.getTitle(this, this.titleId)) : text;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, Shoutcast, description) shows its heading,
            // divider and text only when its text is non-empty; an empty title shows the no-title
            // string.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackInfoTitle);
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only a shown description restores the saved scroll.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio325995.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }
        // Progress dialog 3: starts the loader that fits pendingTrackItem.
        if (id == 3) {
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // Live streams get Shoutcast metadata. For a URL equal to lastBadHtml, the info
                // is shown at once with no metadata.
                if (pendingTrackItem.streamType.isLive()) {
                    if (this.isNewBadHtml(pendingTrackItem.url)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final StreamInfoLoadTask.TrackListener shoutcastListener = new StreamInfoLoadTask.TrackListener() {
                            @Override
                            public void onTrackInfoLoaded(final ShoutcastMetadata metadata) {
                                Audio325995.this.showTrackInfo(pendingTrackItem, metadata);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // Only codes -1 and -3 mark the URL; the next request for it then
                                // skips the fetch.
                                if (code == -3 || code == -1) {
                                    Audio325995.this.lastBadHtml = url;
                                }
                            }
                        };
                        final StreamInfoLoadTask task = new StreamInfoLoadTask(shoutcastListener);
                        this.trackInfoTask = task;
                        task.execute(new String[] { pendingTrackItem.url });
                        return;
                    }
                    // A stream that failed before is shown from its own fields; the empty metadata
                    // instance makes fillTrackInfo leave the Shoutcast section empty.
                    this.showTrackInfo(pendingTrackItem, ShoutcastMetadata.empty());
                    return;
                }
                // Non-live tracks have their tags read. The result is posted to the main thread,
                // which removes dialog 3 and fills the fields; a null result leaves them null, and
                // the Shoutcast section is cleared.
                this.pendingTrackItem = pendingTrackItem;
                final TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfoLoaded(final TrackDetails details) {
                        Audio325995.this.trackInfoTask = null;
                        Audio325995.this.pendingTrackItem = null;
                        if (Audio325995.this.handler != null) {
                            Audio325995.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio325995.this.removeDialog(3);
                                    Audio325995.this.trackInfoTitle = details != null ? details.title : null;
                                    Audio325995.this.trackInfoAlbum = details != null ? details.album : null;
                                    Audio325995.this.trackInfoArtist = details != null ? details.artist : null;
                                    Audio325995.this.trackInfoYear = details != null ? details.year : null;
                                    Audio325995.this.trackInfoShoutcast = "";
                                    Audio325995.this.trackInfoDescription = pendingTrackItem.description;
                                    Audio325995.this.trackInfoScrollY = 0;
                                    Audio325995.this.showingTrackInfo = true;
                                    Audio325995.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read through a file descriptor from the app's assets. If
                // opening fails, the fetch is dropped and dialog 3 removed.
                if (pendingTrackItem.isAsset()) {
                    final AssetInfoLoader task = new AssetInfoLoader(infoListener);
                    this.trackInfoTask = task;
                    try {
                        final String url = pendingTrackItem.url;
                        // Before the list has arrived (a load restored after recreation), the
                        // folder is that of this screen's playlist id.
                        final String folder = this.playlist != null ? this.playlist.audioFolder : "Audio325995";
                        // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the url alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio325995.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other tracks load metadata from their URL.
                final MetadataLoadTask loadTask = new MetadataLoadTask(infoListener);
                this.trackInfoTask = loadTask;
                loadTask.execute(new String[] { pendingTrackItem.url });
                return;
            }
            // No pending item: dialog 3 is removed in a posted runnable, which runs after this
            // prepare step returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio325995.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (loadRepeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. Codes 1 to 3 map to the three sound types as in
     * requestStoragePermission.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared whatever the result, ending the request.
        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * For an expandable playlist, reacts to the manager's last status: EXPANDED expands again,
     * SAVED reloads with a 24-hour max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio325995_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startLoadingPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and flags that onCreate reads back under the same keys. The
     * scroll is read from the live view only while the dialog is showing; otherwise it is not
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Captured from the live view, so the restored dialog reopens at the same place.
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and the cache service and registers the three receivers. onStop unbinds
     * them and unregisters all three, so the two methods must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The request flag stops a second bind before the first connection arrives.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // Binds with the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            final Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop nulls the fields
        // after unregistering, so each onStart registers each receiver once.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Uses whatever service reference is held; the connection callback refreshes again once
        // the bind completes.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * releases the sync task, the player and cache bindings and the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio325995_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // cancel(true) may interrupt the background work; the task's loops also stop once
        // isCancelled is true.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection is released too. Both flags reset, so the next
        // onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropped so the next lookup finds the views again; a null trackTitleView also lets
        // updateSeekBar refresh the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means no toolbar colour, so the controls keep their background. textColor follows
        // the same -1 rule in applyThemeColors.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets audio_main, which must contain the music_controls stub and the recycler used by
     * onCreate.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralneto.ringtoneofflinetransformer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into the screen's playlist. Loaded and expanded lists both
     * take the stored modes, sync with the service and redraw; a failed load leads to expansion
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean attachToService = true;
            if ("com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService is decided against the old playlist, before the loaded one
                // replaces it: false with no service, or when the service holds a list with other
                // tracks.
                if (Audio325995.this.audioService == null
                        || Audio325995.this.audioService.getPlaylist() != null && !Audio325995.this.audioService.getPlaylist().isSamePlaylist(Audio325995.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode loadRepeatMode = Audio325995.this.loadRepeatMode();
                final Playlist.ShuffleMode loadShuffleMode = Audio325995.this.loadShuffleMode();
                final Playlist cachedPlaylist = Audio325995_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    Audio325995.this.playlist = cachedPlaylist;
                    // The stored modes override the modes saved in the file.
                    Audio325995.this.playlist.repeatMode = loadRepeatMode;
                    Audio325995.this.playlist.shuffleMode = loadShuffleMode;
                    Audio325995.this.syncWithServicePlaylist(Audio325995.this.playlist);
                    Audio325995.this.refreshList();
                    Audio325995.this.updateModeIndicators();
                    // The loaded list is saved back, with the modes just applied.
                    Audio325995.this.savePlaylist();
                    if (attachToService) {
                        Audio325995.this.audioService.setPlaylist(Audio325995.this.playlist);
                        Audio325995.this.audioService.startIndex = 0;
                    }
                    Audio325995.this.updateSeekBar();
                    // A paused player on this list starts the time label blinking.
                    if (Audio325995.this.audioService != null && Audio325995.this.isPlayingPlaylist()
                            && Audio325995.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio325995.this.pauseTimeDisplay();
                    }
                }
                return;
            }
            if ("com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list: build it from the resource arrays.
                Audio325995.this.expandPlaylist();
                return;
            }
            // Handled like a load, but without the save, which the expand intent already asked
            // for, and ending the refresh progress.
            if ("com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio325995.this.audioService == null
                        || Audio325995.this.audioService.getPlaylist() != null && !Audio325995.this.audioService.getPlaylist().isSamePlaylist(Audio325995.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode loadRepeatMode = Audio325995.this.loadRepeatMode();
                final Playlist.ShuffleMode loadShuffleMode = Audio325995.this.loadShuffleMode();
                final Playlist cachedPlaylist = Audio325995_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    Audio325995.this.playlist = cachedPlaylist;
                    Audio325995.this.playlist.repeatMode = loadRepeatMode;
                    Audio325995.this.playlist.shuffleMode = loadShuffleMode;
                    Audio325995.this.syncWithServicePlaylist(Audio325995.this.playlist);
                    Audio325995.this.refreshList();
                    Audio325995.this.updateModeIndicators();
                    if (attachToService) {
                        Audio325995.this.audioService.setPlaylist(Audio325995.this.playlist);
                        Audio325995.this.audioService.startIndex = 0;
                    }
                }
                Audio325995.this.hideRefreshMenu();
                return;
            }
            // Errors carry a PlaylistStatus name in the STATUS extra; only ERROR_EXPANDING acts,
            // ending the refresh progress.
            if (!"com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralneto.ringtoneofflinetransformer.Audio325995.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio325995.this.hideRefreshMenu();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reflects player broadcasts in the controls, but only while the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio325995.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.ralneto.ringtoneofflinetransformer.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.STATE");
                intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on anything
                // else, null included.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: shows the new title and the pause button, stops blinking and
                    // zeroes the position.
                    case Preparing: {
                        if (Audio325995.this.audioService != null) {
                            Audio325995.this.setTrackTitle(Audio325995.this.audioService.getNowPlayingText());
                        }
                        Audio325995.this.updatePlayButtons(true);
                        Audio325995.this.resumeTimeDisplay();
                        if (Audio325995.this.seekBar != null) {
                            Audio325995.this.seekBar.setProgress(0);
                        }
                        Audio325995.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped: zeroes progress, shows play, stops blinking, and blanks the title
                    // unless it already reads no_track.
                    case Stopped: {
                        Audio325995.this.resetProgress();
                        Audio325995.this.updatePlayButtons(false);
                        Audio325995.this.resumeTimeDisplay();
                        if (Audio325995.this.statusText != null && !Audio325995.this.statusText.equals(Audio325995.this.getString(R.string.no_track))) {
                            Audio325995.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: updateSeekBar reads the new duration and restarts polling.
                    case Playing: {
                        Audio325995.this.updateSeekBar();
                        Audio325995.this.updatePlayButtons(true);
                        Audio325995.this.resumeTimeDisplay();
                        break;
                    }
                    case Paused: {
                        Audio325995.this.updatePlayButtons(false);
                        Audio325995.this.pauseTimeDisplay();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows redraw after every state change.
                final RecyclerView.Adapter adapter = Audio325995.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ralneto.ringtoneofflinetransformer.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio325995.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    final int position = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.extra.SEEK_POSITION", 0);
                    Audio325995.this.seekBar.setProgress(position);
                    Audio325995.this.setCurrentTime(formatTimeOf(position));
                }
                return;
            }
            if ("com.ralneto.ringtoneofflinetransformer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the player is
                // stopped and the title does not already read no_track.
                if (text != null && text.length() != 0) {
                    if (Audio325995.this.audioService != null && Audio325995.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio325995.this.statusText != null
                            && !Audio325995.this.statusText.equals(Audio325995.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio325995.this.getString(R.string.no_track);
                }
                Audio325995.this.setTrackTitle(text);
                return;
            }
            if (!"com.ralneto.ringtoneofflinetransformer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralneto.ringtoneofflinetransformer.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message.
                final String message = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio325995.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the playlist and both services through it, off
         * the main thread.
         */
        Audio325995 activity;

        /**
         * Runs on a background thread and returns whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Needs a playlist and the bound cache service.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean wifi = ConnectionUtils.isOnWifi();
                final boolean online = ConnectionUtils.isOnline();
                if (this.activity.audioService != null) {
                    // current is the service's item only when it holds this playlist; otherwise
                    // AudioItem.empty() is used.
                    final boolean matches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem current = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem itemAt = this.activity.playlist.getItem(i);
                        if (itemAt != null) {
                            final String url = itemAt.url;
                            final boolean sameTrack = itemAt.isSameTrack(current);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(url);
                                // A downloaded mark is cleared unless the device is on Wi-Fi and
                                // the file exists. Example: downloaded, file present, off Wi-Fi:
                                // the mark is cleared.
                                if (item.downloaded && !(wifi && this.activity.isCachedFileAvailable(url))) {
                                    this.activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // A queued entry starts downloading when online, if the track is
                                // downloadable and not live.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isDownloadable() && !itemAt.streamType.isLive()) {
                                        this.activity.audioCacheService.requestDownload(itemAt.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED; a
                            // stopped player leaves its entry as it is.
                            if (matches && sameTrack) {
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the downloaded marks are checked.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem itemAt = this.activity.playlist.getItem(i);
                        if (itemAt != null) {
                            final String url = itemAt.url;
                            if (this.activity.audioCacheService.hasItem(url) && this.activity.audioCacheService.getItem(url).downloaded
                                    && !(wifi && this.activity.isCachedFileAvailable(url))) {
                                this.activity.audioCacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Back on the main thread: the rows redraw only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
