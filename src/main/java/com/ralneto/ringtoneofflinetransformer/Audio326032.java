/*
 * Runs a playlist screen that lists tracks from bundled resource arrays, drives a bound playback
 * service through action intents, and offers per-track context actions for caching, sharing, track
 * info and setting a ringtone, notification or alarm sound. onStart binds the playback and cache
 * services and registers three broadcast receivers, and onStop saves the list, cancels the cache
 * sync task and undoes those bindings and registrations. A fixed playlist is built directly in
 * onCreate. An expandable one comes from the playlist manager service, whose broadcasts replace
 * the playlist field and re-sync the service. Shuffle and repeat choices persist in shared
 * preferences and are pushed to both the local and service playlists.
 */
package com.ralneto.ringtoneofflinetransformer;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio326032 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Group ids tag each track context menu item with its action, while the item id carries the
     * row position. For the three sound types the group id is also the permission request code
     * passed to requestPermissions, so onRequestPermissionsResult can map a result back to a
     * ringtone, notification or alarm. Ids 11 to 19 are handled in the nested switch of
     * onContextItemSelected, and anything else goes to the superclass.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * sound assignment that was waiting on that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Assigned as the id of each playlist this screen builds, both in onCreate and in
     * expandPlaylist, so lists built either way carry the same id.
     */
    private static final String PLAYLIST_ID = "Audio326032/playlist_807317_245788_326032";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. KEY_GETTING_TRACK_INFO
     * holds the AudioItem whose info was still loading and is only written when such an item
     * exists, so its presence in a restored bundle is what tells a recreated screen that a load
     * was pending.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * File name handed to the cache service's queueLoad each time the cache connection comes up.
     */
    private static final String CACHE_FILENAME = "Audio326032_cache.dat";
    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * Showing DIALOG_LOADING_TRACK_INFO is itself what starts a track info load, and
     * DIALOG_TRACK_INFO displays the gathered fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;
    private static boolean isFirstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen; in this class it is used
     * only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Track info dialog state. The text fields are filled by showTrackInfo, read by
     * onPrepareDialog to decide which rows appear, and carried across recreation through the saved
     * bundle. They are package-private, so other classes in the package can reach them too.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a load is pending or running; it is cleared
     * when the load finishes, fails or is cancelled, so a recreation restarts only unfinished
     * loads.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so that cancelling the loading dialog or destroying the screen
     * can cancel it.
     */
    AudioLoadTask trackInfoLoader;
    /**
     * Set when the refresh spinner is requested before the options menu exists and refreshItem is
     * still null. onCreateOptionsMenu replays the request once the item is found, and the flag is
     * saved so a rotation does not lose it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
     * and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. It selects the
     * asynchronous load path through the playlist manager and gates saving in onStop and
     * re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Stream URL that isNewHtml treats as already tried: a live item with exactly this URL gets
     * empty metadata at once instead of a network fetch. Volatile, so a write from another thread
     * is visible to the main thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Last text put on the title line. It is recorded even when the view is missing, saved in the
     * bundle, and compared with the no_track string by the service receiver when deciding whether
     * to blank the title.
     */
    private String statusText;
    /**
     * Sound type (one of the ringtone, notification or alarm group ids) and track position waiting
     * on permissions. Both set to -1 means nothing is pending, and each path that ends a request,
     * granted or refused, resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * When true, the next service connection or track list refresh starts track 0. onCreate always
     * starts it false.
     */
    private boolean pendingRefresh;
    /**
     * The refresh menu item as found in onCreateOptionsMenu. It is null when the menu does not
     * exist yet or the item was removed, which makes showRefreshAction defer instead of acting.
     */
    private MenuItem refreshItem;
    /**
     * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    protected LinearLayoutManager layoutManager;
    /**
     * selectedColor tints active controls and normalColor the inactive shuffle and repeat
     * indicators. Both start equal and are replaced by applyThemeColors from the toolbar theme.
     */
    private int selectedColor = 0xdfffffff;
    private int normalColor = 0xdfffffff;
    private int toolbarSwatchColor;

    /**
     * serviceStarting marks a bind that was requested but has not connected yet. Together with
     * serviceBound it keeps onStart from binding twice and tells onStop whether unbindService must
     * be called.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver stateReceiver;
    private AudioService audioService;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, which is read here once and cast
            // to the concrete service class.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // setupSeekBar runs only after audioService is assigned, because it leaves the bar
            // disabled while the service is null.
            setupSeekBar();

            AudioService.PlaybackState state = audioService.getPlaybackState();
            // A service that is already paused when the screen connects gets the blinking elapsed
            // time at once, matching what the Paused broadcast would do.
            if (state == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Reconciles the two lists. A service with no list, or an empty one, adopts this list
            // without autoplay. If the service holds a list that isSamePlaylist accepts, the
            // activity adopts the service's instance instead, so both share one object and the
            // adapter shows the service's current index and state. A service playing any other
            // list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh requested before the service connected is honoured now by starting the
                // first track.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators follow the stored preferences rather than either playlist, so they
            // show the user's last choice even before a list arrives.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private CacheRepository cacheRepository;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect, queues the cache file load and starts a CacheSyncTask to reconcile cache entries
     * with the playlist. A new task object is created on each connection because an AsyncTask can
     * run only once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.queueLoad(CACHE_FILENAME);
            cacheTask = new CacheSyncTask();
            // The task reads this activity's fields from its background thread, so activity must
            // be set before execute is called.
            cacheTask.activity = Audio326032.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRepository = null;
        }
    };
    private CacheSyncTask cacheTask;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean retainingConfig;
    int defaultTitleRes = -1;
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the elapsed time and then flips blinkVisible. Starting from false,
     * the first tick hides the text, the second shows it, and so on, so the time blinks while
     * playback is paused. stopBlinking forces the view visible again afterwards.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so pausing or stopping ends the loop without removing callbacks, and setupSeekBar
     * restarts it when playback runs again. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private int lastRotation = -1;

    /**
     * Always gives "audio_event": the lowercased type name followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track. With title T, artist A and year Y it gives "T (A, Y)".
     * With only an album B it gives "T (B)", and with no metadata just "T". Streamable items get a
     * space and their URL appended. Without a title the URL alone is used, and a null item leaves
     * the label empty. A label that is not empty passes through the listening_to format string.
     */
    private String formatTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                /*
                 * Build the track label including artist/album/year if available
                 */
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Further cases: title, artist, album and year give "T (A, B, Y)"; title and
                    // year only give "T (Y)"; title, album and year give "T (B, Y)".
                    trackLabel = title + " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackLabel += album;
                            if (hasYear) {
                                trackLabel += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackLabel += year;
                            }
                        }
                    }
                    trackLabel += ")";
                } else {
                    trackLabel = title;
                }
                if (item.hasShareableUrl()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.url;
                }
            } else {
                // Without a title the URL stands alone, and it is not appended a second time,
                // because the shareable-URL step runs only on the titled path.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackLabel = item.url;
                }
            }
        }
        return trackLabel.length() == 0 ? "" : getString(R.string.listening_to, trackLabel);
    }

    /**
     * Runs when the user returns from the system write-settings screen. If the permission is now
     * granted, the saved sound request continues to the storage permission step; otherwise the
     * request is dropped. The result code is not consulted, because canWriteSettings queries the
     * real setting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSave(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Hands the service this list and starts playback at the list's current index, or 0
            // when there is no list. Playback is started through startService with an action
            // intent, so the service keeps running when the screen later unbinds.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(null, null, this, audioService.getClass());
                    intent.setAction(audioService.getPauseAction());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(null, null, this, audioService.getClass());
                    intent.setAction(audioService.getStopAction());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(null, null, this, audioService.getClass());
                    intent.setAction(audioService.getPrevAction());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(null, null, this, audioService.getClass());
                    intent.setAction(audioService.getNextAction());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Track context items carry the track's list position as their item id and the action as
        // their group id, which is how onCreateItemContextMenu builds them. An item id of -1 goes to
        // the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            int menuId = menuItem.getGroupId();
            // Every group except track info is dispatched here; the track info group is handled in
            // the else branch further down.
            if (menuId != CONTEXT_MENU_GROUP_TRACK_INFO) {
                switch (menuId) {
                    // Setting a notification, alarm or ringtone sound needs the write-settings
                    // permission first (checked only on API 23 and later), then storage
                    // permission. Without write-settings the request is stored and resumed from
                    // onActivityResult after the system screen returns. A disabled sound type
                    // ignores the selection.
                    case CONTEXT_MENU_GROUP_NOTIFICATION: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStorageThenSave(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                            } else {
                                requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_GROUP_ALARM: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStorageThenSave(CONTEXT_MENU_GROUP_ALARM, position);
                            } else {
                                requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, position);
                            }
                        }
                        break;
                    }
                    case CONTEXT_MENU_GROUP_RINGTONE: {
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStorageThenSave(CONTEXT_MENU_GROUP_RINGTONE, position);
                            } else {
                                requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, position);
                            }
                        }
                        break;
                    }
                    // Shares the row's formatted label as plain text. A row whose label comes out
                    // empty shares the screen title instead, wrapped in the same listening_to
                    // phrase.
                    case CONTEXT_MENU_GROUP_SHARE:
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    String trackLabel = formatTrackLabel(item);
                                    if (trackLabel.length() == 0) {
                                        trackLabel = getString(R.string.listening_to,
                                                TitleHelper.getTitle(this, defaultTitleRes));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        // cache and playback actions offered for a track
                        switch (menuId) {
                            case 11: {
                                // cache the track and play it when done
                                if (playlist != null) {
                                    AudioItem trackItem = playlist.getItem(position);
                                    // Only downloadable, non-live tracks are cached. With the
                                    // cache service bound the request goes to it directly;
                                    // otherwise a DOWNLOAD intent starts the service with the URL
                                    // and an autoplay flag of true.
                                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.streamType.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.requestDownload(trackItem.url, false, true);
                                        } else {
                                            Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", trackItem.url);
                                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", true);
                                            startService(intent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                }
                                break;
                            }
                            case 12: {
                                // cache the track only
                                if (playlist != null) {
                                    AudioItem trackItem = playlist.getItem(position);
                                    // Same as the previous case, but with autoplay false, in both
                                    // the direct call and the intent extra.
                                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.streamType.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.requestDownload(trackItem.url, false, false);
                                        } else {
                                            Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", trackItem.url);
                                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                    }
                                }
                                break;
                            }
                            case 13: {
                                // cancel caching
                                if (playlist != null && cacheService != null) {
                                    AudioItem trackItem = playlist.getItem(position);
                                    if (trackItem != null) {
                                        cacheService.cancelDownload(trackItem.url);
                                    }
                                }
                                break;
                            }
                            // Both ids start playback of the tapped row.
                            case 14:
                            case 15:
                                playTrackAt(position);
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            case 16:
                                // pause the current track
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                break;
                            case 17:
                                // stop the current track
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                break;
                            case 18: {
                                // rewind the track and reset its cached size
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(position)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);

                                        if (cacheService != null) {
                                            String url = playlist.getTrackUrl(position);
                                            cacheService.setItemSize(url, 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        String url = playlist.getTrackUrl(position);
                                        cacheService.setItemSize(url, 0);
                                        changed = true;
                                    }

                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            }
                            case 19: {
                                // delete the cached file
                                if (playlist != null) {
                                    // Deletes the cached recording either directly through the
                                    // bound service or by starting it with a DELETE intent
                                    // carrying the URL.
                                    AudioItem item = playlist.getItem(position);
                                    if (item != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteAudioRecording(item.url);
                                        } else {
                                            Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", item.url);
                                            startService(intent);
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                // Unknown group ids are left to the superclass and its return
                                // value is passed back.
                                return super.onContextItemSelected(menuItem);
                        }
                        break;
                }
            } else if (playlist != null) {
                // Remembers the item and shows the loading dialog; onPrepareDialog then starts the
                // loader that fits the item.
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.streamType.isLive();
                    trackInfoItem = item;
                    showDialog(DIALOG_LOADING_TRACK_INFO);
                }
            }
            // Every recognised track item reports the selection as consumed, even when a guard
            // above skipped the action.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio326032_activity_title);

        // The controls layout is inflated into the stub only if the stub is still present; once
        // inflated it is gone from the hierarchy, so a second inflate is not attempted.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            controls.setInflatedId(View.NO_ID);
            View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = TitleHelper.getDefaultTitleId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores dialog and spinner state. gettingTrackInfo becomes true when an info load was
        // pending, and together with showingTrackInfo it makes the playlist load below run with a
        // maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back on screen before the service connects, so recreation
                // does not flash an empty title.
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;
        // If the manager is not already loading, an expandable list is requested from it and
        // arrives later through PLAYLIST_LOADED. A fixed list is built from the four resource
        // arrays at once, with the stored shuffle and repeat modes, and shown immediately.
        if (!Audio326032_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio326032_track_types,
                    R.array.Audio326032_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. Both track info flags false gives
                // one day; either true gives 0.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                expander.withResources(this,
                        R.array.Audio326032_track_files,
                        R.array.Audio326032_track_titles,
                        R.array.Audio326032_track_descriptions,
                        R.array.Audio326032_track_types);
                expander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // A load still running, for example across a rotation, is left to finish. On a fresh
            // start the flags are recomputed, and the spinner is shown again if the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio326032_track_types, R.array.Audio326032_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio326032_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once and then cached by the Activity until removeDialog is
     * called, while onPrepareDialog runs before every showing. The loading dialog is removed after
     * each use, so each load gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                retval = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so a later save does
                                // not record the dialog as open and a recreation does not show it
                                // again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the running task and drops the pending item, so the
                        // load is not restarted after recreation. Removing the dialog lets the
                        // next request build it anew.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                retval = dialog;
                break;
            }
            default:
                retval = super.onCreateDialog(id);
                break;
        }
        return retval;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is visible the share item is forced onto the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured so showRefreshAction can swap in a progress view. A spinner
        // requested before the menu existed is shown now. Without a refresh action the item is
        // removed and refreshItem cleared, so later spinner requests only set the flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean retval = super.onCreateOptionsMenu(inflater, menu, false);
        return retval;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops references to it, the pending item and the service,
     * and stops the blinker so its callback no longer changes the time view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        progressBlinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            // The shuffle items set the mode but report unhandled, so the superclass still
            // receives them afterwards.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items are consumed only when a playlist exists; without one nothing is
            // changed and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String trackLabel = "";

                // While the service has a media player, its now-playing text (unless it is the
                // no_track text) and the current item's shareable URL form the label. Otherwise
                // the list's current item is formatted. If both give nothing, the screen title is
                // shared.
                if (audioService != null && audioService.hasMediaPlayer()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += currentItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackLabel = formatTrackLabel(currentItem);
                    }
                }

                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, TitleHelper.getTitle(this, defaultTitleRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position and playback state before the manager rebuilds the
                // list, so refreshTrackList can scroll back to the same row.
                savePlaybackState();
                expandPlaylist();

                String label = getAnalyticsEventName();
                String categoryName = getActivityTitleForAnalytics();

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground,
        // so a later refreshTrackList restores the position.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The title row always shows, using the track_has_no_title text when the title is
                // empty. Each of the five detail rows (artist, album, year, shoutcast,
                // description) shows its heading, divider and text only when its value is
                // non-empty; otherwise all three are GONE, so empty fields leave no gap.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View heading;
                    View line;
                    TextView detailView;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    detailView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setText(trackInfoArtist);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    detailView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setText(trackInfoAlbum);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    detailView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setText(trackInfoYear);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    detailView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setText(trackInfoShoutcast);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    detailView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detailView != null) {
                            detailView.setText(trackInfoDescription);
                            detailView.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after layout with the new text
                                // has finished. It restores trackInfoScrollY saved across
                                // rotation; showTrackInfo sets it to 0 for a fresh dialog.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_LOADING_TRACK_INFO: {
                // Showing the loading dialog is what starts the load. A live stream has its info
                // fetched unless its URL equals lastBadHtml, in which case empty metadata is shown
                // at once. Other items read tag data, assets through a file descriptor and
                // everything else through MetadataLoadTask with the URL.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;
                            TrackSelectionListener listener = new TrackSelectionListener(this, item);
                            StreamInfoLoadTask task = new StreamInfoLoadTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                            trackInfoLoader = assetTask;
                            try {
                                String assetPath = item.url;
                                // Before the list has arrived (a load restored after recreation),
                                // the folder is that of this screen's playlist id.
                                String folder = playlist != null ? playlist.audioFolder : "Audio326032";
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a fallback runnable is posted to the handler, so it runs
                                // after this callback has returned.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackTask(this, item));
                                }
                            }
                        } else {
                            MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                            trackInfoLoader = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item, an error runnable is posted instead of a loader being
                    // started.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored setting, so the menus always reflect the
        // preferences and not either playlist.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                boolean shuffleIsOff = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                int selectedItemId = shuffleIsOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedItem = submenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = submenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        boolean retval = super.onPrepareOptionsMenu(menu);
        return retval;
    }

    /**
     * The request code is the sound group id that requestStorageThenSave passed along. For
     * example, group 3 (alarm) with a granted result sends TYPE_ALARM for pendingTrackIndex. After
     * any result, including codes handed to the superclass, the pending request is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendSetRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendSetRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendSetRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When an expandable list returns from stopped, an EXPANDED status from the manager
        // triggers a fresh expand and a SAVED status reloads with the one-day age limit. Any other
        // status leaves the current list as it is.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio326032_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when present, which is how onCreate tells a pending
        // load from none. The scroll offset is read live from the dialog, and only while it is
        // showing; otherwise the last stored value is kept.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds playback only if neither bound nor binding already. The START intent carries
        // player type 0. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matched by the unconditional unbind in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so one registration exists per start.
        if (stateReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                registerReceiver(stateReceiver, stateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Called before the service connects, so the bar starts disabled; the connection callback
        // calls it again once the service is known.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is handed to the manager for saving, unless a save is already
        // running.
        if (playlistExpandable && !Audio326032_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled so the background loop stops at its next isCancelled check and onPostExecute
        // does not redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes the next setupSeekBar reload the title from the service,
        // since it does so only when this reference is null. seekBar is looked up again there too.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background colour of -1 leaves the controls' background unchanged. The text colour is
        // passed on, where -1 again means a theme lookup.
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon with the inactive tint. SHUFFLE keeps whatever icon
     * is shown and applies the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = normalColor;
                break;
            case SHUFFLE:
                color = selectedColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK switches to the single-track repeat icon. OFF and ALL_TRACKS use the plain repeat
     * icon, tinted inactive and active respectively by the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = normalColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable((getResources().getDrawable(R.drawable.ic_repeat_black_24dp)));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = selectedColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable((getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)));
                color = selectedColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A named preferences file, so shuffle and repeat choices are shared by any screen that opens
     * the same name. getPreferences, used for list position, is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ralneto.ringtoneofflinetransformer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins and defaults to OFF when absent. It must name a RepeatMode constant,
     * because valueOf throws for any other string. The playlist, service and OFF fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule for shuffle: the stored name defaults to SEQUENTIAL and must name a constant, and
     * the fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * With -1, selectedColor becomes the text colour of the toolbar theme; if that theme attribute
     * is missing, the previous selectedColor stays. normalColor is an inactive variant of it when
     * the theme exists, and equals it otherwise. Transport buttons and time texts get
     * selectedColor, while the shuffle and repeat indicators get normalColor until their update
     * methods retint them.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                selectedColor = themeColor;
            }
        } else {
            selectedColor = themeColor;
        }
        int baseColor = selectedColor;
        normalColor = baseColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            normalColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), baseColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(selectedColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(selectedColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(selectedColor);
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
            // is stored as 0. commit writes synchronously, so the values are on disk before the
            // screen goes.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        String stateName = playlist.playbackState.name();
                        editor.putString("playerState", stateName);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Seeking is enabled only while the service is bound and playing this list. Otherwise
            // the bar is disabled and no listener is attached on this call.
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);

            // Max and progress use the service's duration and position directly, in the same units
            // TimeFormatter formats. A position of -1 shows 0:00, as does a duration of -1.
            if (audioService.hasMediaPlayer()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitleText(title);
                }
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String text = TimeFormatter.format(pos);
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = audioService.getDuration();
                String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(totalTime);
                // The polling loop starts only when the service is playing; from then on
                // progressUpdater reposts itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces any earlier one on each call. Only user drags seek, and only
            // while this list is active; the elapsed text follows the thumb either way.
            // Programmatic setProgress calls are ignored through fromUser.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play or pause is visible: pause while the service plays this list, play
        // otherwise, including while the service plays some other list.
        boolean isCurrentTrack = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is bound and isSamePlaylist accepts its list. Most controls, and
     * every service broadcast, check this first.
     */
    private boolean isPlaylistActive() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist current = audioService.getPlaylist();
                if (playlist.isSamePlaylist(current)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL is never new, so a live
     * item without a URL goes straight to empty metadata.
     */
    private boolean isNewHtml(String sourceUrl) {
        boolean isNewHtml = false;
        if (sourceUrl != null) {
            if (!sourceUrl.equals(lastBadHtml)) {
                isNewHtml = true;
            }
        }
        return isNewHtml;
    }

    /**
     * Checks the file at the path the cache service assigns to the URL; false when the service is
     * unbound or the URL is empty.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    private void setTotalTimeText(String msg) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(msg);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitleText(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    private void setCurrentTimeText(String msg) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list and redraws it. The service list is reshuffled
     * only when there is no local list or hasSameOrderAs reports a different order from it.
     * Turning shuffle off only changes the mode flags and reorders nothing here. The choice is
     * then stored and the icon updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                refreshViews();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = playlist != null ? !servicePlaylist.hasSameOrderAs(playlist) : true;
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Pushes the mode to the service, the local list, the indicator and the preferences. A null or
     * empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Clears the pending load so a later recreation does not restart a load that has already
     * finished.
     */
    void finishTrackInfoDownload() {
        trackInfoLoader = null;
        trackInfoItem = null;
    }

    /**
     * Resets the saved scroll so the next info dialog opens at its top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    void refreshViews() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the pending state at once, then on the main thread replaces the loading dialog with
     * the info dialog. Metadata other than empty() adds the song title after two line breaks
     * (title Radio and song Tune give Radio, a blank line, then Tune) and fills the shoutcast row
     * with status, listener counts and bitrate; a streamStatus of 0 reads offline. Artist, album
     * and year are always blanked here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final String newline = System.getProperty("line.separator");
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    String shoutcastText = "";
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String streamName = metadata.getSongTitle();
                        trackInfoTitle = streamName.length() > 0 ? (item.title + newline + newline + streamName) : item.title;
                        String onlineStatus = metadata.streamStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        shoutcastText = onlineStatus +
                                newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The request is stored first so the asynchronous permission callbacks know what to finish.
     * Without storage permission, a rationale dialog appears when the system asks for one;
     * otherwise the permission is requested directly, with the sound group id as request code.
     * With permission already granted, the intent is sent at once and the request cleared.
     */
    private void requestStorageThenSave(final int menuId, int position) {
        pendingPermissionType = menuId;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(Audio326032.this, new String[]{permission}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(rationale, listener, cancelListener);
            } else {
                String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, new String[]{permission}, pendingPermissionType);
            }
        } else {
            switch (pendingPermissionType) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    sendSetRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    sendSetRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    sendSetRingtoneIntent(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 there is no separate write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * Stores the request, then asks. The positive button opens the system write-settings screen
     * for this package, and onActivityResult resumes from there; the negative button or a cancel
     * drops the request.
     */
    private void requestWriteSettings(final int menuId, int position) {
        pendingPermissionType = menuId;
        pendingTrackIndex = position;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // the pending request is resumed in onActivityResult
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralneto.ringtoneofflinetransformer"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(rationale, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * track is not live, and, for ringtones only, that the device has telephony. Each failure
     * shows its own toast. Otherwise SetRingtoneService gets the item, the list's audio folder and
     * the sound type.
     */
    private void sendSetRingtoneIntent(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean hasAccess = Environment.MEDIA_MOUNTED.equals(state);
        if (hasAccess) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.AUDIO_ITEM", item);
                            String folder = playlist.audioFolder;
                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.AUDIO_FOLDER", folder);
                            intent.putExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts as having telephony when the TelephonyManager is unavailable; only a reported phone
     * type of NONE means no telephony.
     */
    private boolean hasTelephony() {
        boolean retval = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            retval = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return retval;
    }

    /**
     * Callers here pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    protected void setContentView() {
        // Every view lookup in this class depends on the ids in audio_main and the controls layout
        // inflated into its stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean retval = true;
        retval &= navigationHelper.isParentReachable(this, "material");
        return retval;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.ralneto.ringtoneofflinetransformer.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio326032_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        String label = getAnalyticsEventName();
        String categoryName = getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor, then reads the item from the adapter. Nothing happens without an
     * adapter item or a service reference. The service gets this list and a play intent with the
     * index. If the binding was lost while the reference remains, it is rebound with the same
     * intent; otherwise the seek bar is set up at once. Clearing trackTitleView makes that setup
     * reload the now-playing text.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    setupSeekBar();
                }
            }
        }
    }

    /**
     * Hands the freshly loaded playlist to the audio service, keeping the
     * service's current track selected when both lists match.
     */
    private void setActivePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // When the service list no longer matches the playlist field but is the same
                // playlist as the new one, its position carries over: the service's own current
                // index if that item is still the service's current item, otherwise the current
                // item's position in the new list, first by identity and then by URL.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        // A service playing an unrelated list is left untouched and keeps that
                        // list.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves the new list's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleModeSetting());
        updateRepeatIcon(getRepeatModeSetting());
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopBlinking() {
        // Forces the time back to visible after stopping, so it is not left hidden mid-blink.
        // Nothing happens if the time view was never looked up.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private void showRefreshAction() {
        // Replaces the refresh icon with an indeterminate progress view. Without the menu item
        // yet, it only sets startProgressWhenReady so onCreateOptionsMenu shows the spinner later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Restores the normal icon and cancels any deferred spinner request.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.action.SAVE",
                null, this, Audio326032_PlaylistManager.class);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", "Audio326032_playlist.json");
        // The list travels to the manager through a static setter rather than in the intent, so it
        // must be set before the SAVE intent is started.
        Audio326032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio326032_PlaylistManager.class);
        // Unlike the direct build in onCreate, this expander gets no resource arrays. The array
        // ids travel in the intent and the manager expands and then saves. The spinner stays until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.ownerClassName = getClass().getName();
        Audio326032_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio326032_track_files);
        expandIntent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio326032_track_titles);
        expandIntent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio326032_track_descriptions);
        expandIntent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio326032_track_types);
        expandIntent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME",
                "Audio326032_playlist.json");
        expandIntent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshAction();
    }

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this screen as its click, context menu and activity
        // source; later calls only swap in the current list.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio326032);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row savePlaybackState stored, or to the top when none was
            // stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
            // A pending refresh starts the first track when the service is stopped, or when it is
            // paused on a different list; a service playing, or paused on this list, is left
            // alone. Either way the flag is cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.action.LOAD",
                null, this, Audio326032_PlaylistManager.class);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", "Audio326032_playlist.json");
        // The maximum age tells the manager how old a saved list may be; onCreate passes one day
        // or 0 and onRestart one day.
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Runs on a background thread and reads the activity's fields directly. For each track with a
     * cache entry it clears downloaded flags that cannot be kept, re-requests queued downloads and
     * resets stale playing marks, then stamps the current track with the service's state. Without
     * a service only downloaded flags are checked. A true result makes onPostExecute redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio326032 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateUi = false;
            if (activity.playlist != null && activity.cacheService != null) {

                // Downloaded files are kept only on Wi-Fi, and queued downloads are re-requested
                // only when online.
                boolean keepCachedFiles = ConnectionUtils.isOnWifi();
                boolean autoQueueDownloads = ConnectionUtils.isOnline();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list in the service an empty item stands in; every
                    // current-track check below also requires samePlaylist.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUrl = track.url;
                            boolean iSCurrent = track.isSameTrack(currentTrack);

                            if (activity.cacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    // The downloaded flag is kept only when on Wi-Fi and the file
                                    // really exists at the service's path.
                                    boolean shouldCache = keepCachedFiles && activity.hasCachedFile(trackUrl);
                                    // For example, a downloaded entry checked while on mobile data
                                    // loses its downloaded flag, even though its file still
                                    // exists.
                                    if (!shouldCache) {
                                        activity.cacheService.setItemDownloaded(trackUrl, false);
                                        updateUi = true;
                                    }
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued items are requested again when online, but only for
                                // cacheable, non-live tracks. Playing or streaming marks on
                                // anything but the current track of this list are reset to
                                // STOPPED.
                                if (autoQueueDownloads && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.streamType.isLive()) {
                                        activity.cacheService.requestDownload(track.url, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !iSCurrent) {
                                        activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }

                            // The current track's entry always ends with the service's state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves it as set above.
                            if (samePlaylist && iSCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState status = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(trackUrl, status);
                                    updateUi = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {
                    final int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUrl = track.url;

                            if (activity.cacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    boolean shouldCache = keepCachedFiles && activity.hasCachedFile(trackUrl);
                                    if (!shouldCache) {
                                        activity.cacheService.setItemDownloaded(trackUrl, false);
                                        updateUi = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(updateUi);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updateUi) {
            // Cancelled tasks skip the redraw; onStop cancels the task before the screen goes
            // away.
            if (!isCancelled()) {
                if (updateUi.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this list, so another screen's
            // playback does not change these controls.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.ralneto.ringtoneofflinetransformer.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.STATE");
                intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant, since Enum.valueOf throws for any other
                // string or for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                RecyclerView.Adapter adapter;
                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // position to 0:00. Playing re-runs setupSeekBar, which also restarts polling.
                    // Paused shows play and starts blinking. Stopped resets the position and
                    // blanks the title unless it is null or already the no_track text. The rows
                    // are redrawn after every state change.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        setupSeekBar();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitleText("");

                        }
                        break;
                }
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralneto.ringtoneofflinetransformer.broadcast.POSITION_CHANGED".equals(action)) {
                // Applies a position pushed by the service, for example after a seek, without
                // waiting for the next poll.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.ralneto.ringtoneofflinetransformer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, a real
                // text becomes empty unless the title is null or already shows no_track, matching
                // the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            text = "";

                        }
                    }
                }
                setTrackTitleText(text);
            } else if ("com.ralneto.ringtoneofflinetransformer.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ralneto.ringtoneofflinetransformer.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.ERROR_MESSAGE");
                // Error messages replace the title line; a missing message leaves it unchanged.
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it asks whether the service
                // had no list or was following the old one.
                boolean serviceFollowsList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // The loaded list replaces the field, takes the stored modes, is reconciled with
                // the service, shown and saved back. A service that was following the old list is
                // switched to it.
                Playlist listPlaylist = Audio326032_PlaylistManager.getCurrentPlaylist();
                if (listPlaylist != null) {
                    playlist = listPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setActivePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    savePlaylist();
                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    // A service paused on this list resumes the blinking time once the new list is
                    // in place.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the manager is asked to rebuild it from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here because the
                // expand intent already asks the manager to save. The spinner is hidden even when
                // no list arrived.
                boolean serviceFollowsList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist listPlaylist = Audio326032_PlaylistManager.getCurrentPlaylist();
                if (listPlaylist != null) {
                    playlist = listPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setActivePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralneto.ringtoneofflinetransformer.Audio326032.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS must name a PlaylistStatus constant, because valueOf throws
                    // otherwise. Only ERROR_EXPANDING changes the screen, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

}
