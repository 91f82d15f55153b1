/*
 * Runs one audio playlist screen: a RecyclerView of tracks under a bar of play, pause, previous,
 * next, seek, shuffle and repeat controls that drive a bound AudioService through start intents
 * and follow it through broadcasts handled by AudioServiceReceiver. The playlist is either built
 * straight from resource arrays in onCreate or loaded, expanded and saved by the
 * Audio326052_PlaylistManager service, whose results arrive through PlaylistManagerReceiver and
 * replace the shared playlist field before it is synced to the player. A bound AudioCacheService
 * starts CacheSyncTask, which reconciles the tracks' cache entries with files on disk and with the
 * player's state. Context menu entries set a track as ringtone, notification or alarm sound
 * through SetRingtoneService after write-settings and storage permission steps, share it, or open
 * a track info dialog filled by background loaders. Services are bound and receivers registered in
 * onStart, and both are released in onStop.
 */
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
import android.graphics.Color;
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

/**
 * Registers itself as click listener for the control buttons in onCreate, and refreshAdapter
 * passes it to the PlaylistAdapter as both the item click and the item context-menu listener, so
 * row taps arrive in onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio326052 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ItemContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // The toolbar color, taken from the onToolbarSwatchReady() callback.
    private int toolbarColor;

    /**
     * Holds -1 until onCreate asks TitleHelper for a default; share actions fall back to that
     * title when there is no track text to send.
     */
    int titleId = -1;

    /**
     * Together with pendingTrackIndex, carries a sound request across the rationale dialog, the
     * system permission prompt and the write-settings screen. The action type is 1 for ringtone, 2
     * for notification and 3 for alarm, matching the switch cases in setSoundWithPermission and
     * onRequestPermissionsResult, and -1 means nothing is pending. Both are reset to -1 once a
     * path finishes or is declined.
     */
    private int pendingPermissionAction = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the track info dialog is meant to be visible; saved across recreation, cleared by
     * the dialog's OK button or cancel, and read by onCreate when it picks the maximum age for
     * reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog; onSaveInstanceState reads its scroll view's offset so the
     * description keeps its place after recreation.
     */
    private View trackInfoView;
    /**
     * The list this screen shows and edits. It starts null, is built in onCreate or replaced by
     * PlaylistManagerReceiver, and onServiceConnected may swap in the service's own instance when
     * isSamePlaylist matches, after which changes through either reference reach the same object.
     */
    private Playlist playlist;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    private CacheRepository serviceTask;
    /**
     * Started anew on each cache service connection and cancelled in onStop; its loops check
     * isCancelled between tracks.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Both tints start as white with the alpha byte masked to 0xDF (0xFFFFFFFF & 0xDFFFFFFF) and
     * are replaced by applyToolbarTheme. selectedTint colours active controls and labels,
     * unselectedTint the inactive mode indicators.
     */
    private int selectedTint = Color.WHITE & 0xDFFFFFFF;
    private int unselectedTint = Color.WHITE & 0xDFFFFFFF;

    /**
     * Views are looked up lazily by the setters and by bindSeekBar; onStop clears seekBar and
     * trackTitleView so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Set from the binder in onServiceConnected and kept until onDestroy, so it can still be
     * non-null while serviceBound is false.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceStarted turns true as soon as a bind is requested, before the connection arrives, so
     * onStart does not bind twice and onStop still unbinds when onServiceConnected has not run
     * yet.
     */
    private boolean serviceStarted = false;

    /**
     * Set by cacheConnection; while it is null, download and delete menu actions fall back to
     * start intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected; the ringtone entry additionally needs hasTelephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true the share action is shown on the toolbar with its icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInOptionsMenu = true;

    // Visibility toggle used by the blink timer for the current time view.
    private boolean blinkVisible = false;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved and
     * restored across recreation and compared with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created with the activity on the main thread, so runnables posted here from loader callbacks
     * run where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Adopts the AudioService once bound: refreshes the seek bar, resumes the blink when paused,
     * reconciles the two playlists and redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef; the casts assume the bound
            // service hands back a ServiceBinder wrapping an AudioService.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            bindSeekBar();

            // A paused player makes the elapsed time blink, the same cue the Paused broadcast
            // sets.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // (Re)create the Playlist?
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist receives this screen's list with start
                // index 0 and autoplay off, so binding alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Copy the playlist to AudioService
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds this list, its instance replaces the local
                    // one so the current index and playback state are shared, and the adapter is
                    // pointed at it directly. A different list in the service is left playing
                    // untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the existing one from AudioService
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // Update the adapter without calling refreshAdapter().
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending refresh starts the first track once the service is available, then
                // clears the flag so it runs once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators show the modes persisted in preferences, which getShuffleMode and
            // getRepeatMode read before any playlist value.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is asked to load this screen's cache file, then a fresh
     * CacheSyncTask reconciles cache entries against the playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.queueLoad("Audio326052_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio326052.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            serviceTask = null;
        }
    };

    /**
     * Each tick sets the label to the stored visibility and then flips it, so the elapsed time
     * alternates between shown and hidden. It is started when playback pauses and stopped, with
     * the label made visible, for the other states and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself after 1000 ms only while the service reports playing, so the loop ends on
     * its own after a pause or stop. A position of -1 is written to the bar as it is and labelled
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Example: title "T", album "B", year "Y", no artist, gives "T (B, Y)". Any of these present
     * adds the bracket, and an empty title uses the uri alone. Streams also get the uri appended.
     * The result is wrapped in the listening_to string, or empty when there is nothing to name.
     */
    private String describeItem(AudioItem audioItem) {
        String desc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                desc = title;
                if (audioItem.hasShareableUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    desc = audioItem.url;
                } else {
                    desc = "";
                }
            }
        }

        return desc.length() == 0 ? "" : this.getString(R.string.listening_to, desc);
    }

    /**
     * Looks the view up once and does nothing when the layout has no such view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Set when updateRefreshItem ran before the refresh menu item existed, so onCreateOptionsMenu
     * starts the progress animation later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu entry stays; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a list the PlaylistManager must expand; it chooses between
     * loading through the service and building directly in onCreate, and whether onStop and
     * onRestart involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; when set, refreshAdapter or onServiceConnected plays track 0 and
     * clears it.
     */
    private boolean refreshPending;
    /**
     * Null until onCreateOptionsMenu finds the refresh entry; while null, a refresh animation is
     * deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stores the text before touching the view so it survives a missing view and is saved in
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, while the list position and player state
     * go to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ralneto.ringtoneofflinetransformer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences win over the playlist and service: the stored REPEAT_MODE name, OFF when absent,
     * is turned back into the enum, and valueOf throws IllegalArgumentException for a name the
     * enum lacks. The fallback chain below runs only when no preferences object came back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            ret = Playlist.RepeatMode.valueOf(name);
        }
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else if (audioService != null) {
                ret = audioService.getRepeatMode();
            } else {
                ret = Playlist.RepeatMode.OFF;
            }
        }
        return ret;
    }

    /**
     * Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            ret = Playlist.ShuffleMode.valueOf(name);
        }
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio326052_activity_title);
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's playback state and current index; commit writes synchronously. Nothing is saved
     * before the layout manager exists, and refreshAdapter reads listIndex back to scroll.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Gates most player-facing UI: both the service and the local list must exist, and the
     * service's list must be the same playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Selects a row and asks the service to play it. The item is fetched from the adapter, so with
     * no adapter or no bound service only the current index changes. The service is bound as well
     * when it is not yet bound; otherwise the seek bar is rebound at once.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        // Retrieve the playlist item specified by index
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(playlistIndex) : null);

        // Play it if found
        if (audioItem != null && audioService != null) {
            // Allow the service to have current playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The track index travels in the intent extra. The startIndex field set on the service
            // just above is always reset to 0.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TRACK_INDEX", playlistIndex);
            startService(intent);

            // Clearing the cached view makes the next bindSeekBar call reload the title from the
            // service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * Called by the track info helpers once data is ready, so the UI work is posted to the
     * handler. It removes the progress dialog, builds the title and stream status text, clears
     * album, artist and year so onPrepareDialog hides them, and shows the info dialog. Example:
     * title "Radio" with song title "Tune" becomes "Radio", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        // Display the summary in a dialog
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Null or the shared empty metadata yields the plain title and an empty stream
                    // section, which onPrepareDialog hides.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        String title = audioItem.title;
                        if (metadata.getSongTitle().length() > 0) {
                            title += newLine + newLine + metadata.getSongTitle();
                        }

                        trackInfoTitle = title;

                        // Five lines: online when streamStatus is nonzero and offline otherwise,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        String shoutcast =
                                getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine +
                                Audio326052.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newLine +
                                Audio326052.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newLine +
                                Audio326052.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine +
                                Audio326052.this.getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = shoutcast;
                    }

                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(audioItem.url);

                }

            });
        }
    }

    /**
     * Track info dialog state, saved in onSaveInstanceState and restored in onCreate so a
     * recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is loading; when it is restored from the bundle,
     * onCreate counts the info dialog as showing. trackInfoTask is the running loader, cancelled
     * when the progress dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    AudioLoadTask trackInfoTask;
    /**
     * Compared against a stream URL by isNewBadHtml; volatile so a value written on another thread
     * is seen here.
     */
    volatile String lastBadHtml;

    // The track info helpers call these once a load has finished.
    void finishTrackInfoDownload() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Resets the saved scroll offset so the next info dialog opens at the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Redraws the list rows, for example after a shuffle changes the order or a loader changes an
     * item.
     */
    void refreshViews() {
        RecyclerView.Adapter adapter = (recyclerView != null ? recyclerView.getAdapter() : null);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows exactly one of play or pause: pause only when isPlay is true and the service holds
     * this playlist. Example: another screen's list playing in the service leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlay) {
        // Show the pause button if the current playlist is playing.
        boolean isPlayingThisPlaylist = isPlay && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlayingThisPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Chooses the drawable for the mode; the final filter applies unselectedTint for OFF and
     * selectedTint for ONE_TRACK and ALL_TRACKS. Values not listed fall to the OFF case through
     * default.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView modeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (modeIndicator != null) {
            int tint = unselectedTint;
            switch (mode) {
                default:
                case OFF:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    tint = selectedTint;
                    modeIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    modeIndicator.setColorFilter(primaryColor);
                    tint = selectedTint;
                    break;
            }
            modeIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon with the inactive tint; SHUFFLE keeps the current
     * drawable and only switches to selectedTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = unselectedTint;
                    break;
                case SHUFFLE:
                    tint = selectedTint;
                    break;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both lists, the indicator and PLAYLIST_MODE, which getShuffleMode
     * reads back. A toast appears only for a non-empty message, and menu choices pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Set the mode on the original playlist and then copy it over the bound  playlist's mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffle is tied to the order of the playlist. Must shuffle to respect the new setting.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                refreshViews();
            }
        }

        // Set the mode on the playlist in the service
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when the local list is null or hasSameOrderAs
            // reports a different order, so a service list that already has the freshly shuffled
            // local order keeps it.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrderAs(playlist) : true)) {
                // Update the shuffle mode for the remaining tracks in servicePlayList only if servicePlayList is different.
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, redraws the indicator and stores
     * REPEAT_MODE so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True for a non-null URL other than the one stored in lastBadHtml; while lastBadHtml is null,
     * every non-null URL counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Re-finds the seek bar and syncs it with the service. It is disabled, with an early return
     * that skips the button update, when no service is bound or another list is playing. With a
     * media player it takes the duration as maximum, shows position and total time (0:00 for -1)
     * and starts progressUpdater while playing; otherwise the bar rests at 0.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasMediaPlayer()) {
                seekBar.setMax(audioService.getDuration());

                // The title is reloaded only after the view reference was cleared, as onStop and
                // playTrack do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getCurrentPosition();
                String posLabel;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    posLabel = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    posLabel = "0:00";
                }

                setCurrentTime(posLabel);

                int duration = audioService.getDuration();
                if (duration != -1) {
                    posLabel = TimeFormatter.format(duration);
                } else {
                    posLabel = "0:00";
                }
                setTotalTime(posLabel);

                // Each call made while playing posts another progressUpdater run.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic updates arrive with fromUser false and are ignored, so the
                    // setProgress calls of progressUpdater and the broadcasts never seek.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Ignores null or empty text; the Toast is created once with empty text and reused afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which code; the cancel listener
     * covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A color of -1 means none was supplied: selectedTint then comes from the toolbar_theme
     * attribute's text color, or keeps its previous value when the attribute is missing.
     * unselectedTint is the theme's inactive variant of selectedTint, or equal to it without the
     * attribute. Transport controls and labels get selectedTint; both mode indicators get
     * unselectedTint until updateShuffleIndicator or updateRepeatIndicator re-tint them.
     */
    private void applyToolbarTheme(int actionBarTextColor) {
        int toolbarThemeResId;

        if (actionBarTextColor == -1) {
            toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                selectedTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            selectedTint = actionBarTextColor;
        }

        unselectedTint = selectedTint;
        toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            unselectedTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), selectedTint);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(selectedTint);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(selectedTint);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView modeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeIndicator != null) {
            modeIndicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(selectedTint);
        }
    }

    /**
     * A title color of -1 leaves the controls' background unchanged; the content color is
     * forwarded, so -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int contentTextColor) {
        // Set the toolbar color and the dominant color
        if (titleTextColor != -1) {
            this.toolbarColor = titleTextColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(contentTextColor);
    }

    /**
     * Before Android M there is no runtime check, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    // True when the device can place calls, or when the telephony service is unavailable.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires a bound cache service and a non-empty URI, then checks that a file exists at the
     * cache path for that URI.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    // Hands the new playlist to the service, keeping the track the service currently plays selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; with no service playlist the new list
        // is handed over without copying the playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // A service list that matches the current local list needs no index repair. One
                // that is neither that nor the same playlist as newPlaylist belongs to another
                // screen and is left alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the track the service is
                    // actually playing; otherwise the playing item is looked up in the new list by
                    // item, then by URL. Example: a stale index of 3 pointing at another track is
                    // replaced by the position found for the playing item's URL.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * With storage permission missing, either a rationale dialog asks first or the system prompt
     * opens directly; both use the action type as request code so onRequestPermissionsResult can
     * finish with pendingTrackIndex. With permission already granted, the action runs now and the
     * pending state is cleared.
     */
    private void setSoundWithPermission(int actionType, int playlistIndex) {
        pendingPermissionAction = actionType;
        pendingTrackIndex = playlistIndex;

        if (ContextCompat.checkSelfPermission(Audio326052.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio326052.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                int msgResId = R.string.file_save_permission_request;
                String msg = getString(msgResId);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionAction still holds actionType here, as recorded
                                // at the top of the method.
                                ActivityCompat.requestPermissions(Audio326052.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionAction);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                // FALL THROUGH
                            default: {
                                pendingPermissionAction = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(msg, listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio326052.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionType);
                // We'll complete the action in the callback
            }

        } else {
            // We complete the action right now
            switch (actionType) {
                case 1: {
                    setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingPermissionAction = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks before opening the system write-settings screen for this package with request code 50;
     * onActivityResult re-checks and resumes through setSoundWithPermission. Declining or
     * cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(int actionType, int playlistIndex) {
        pendingPermissionAction = actionType;
        pendingTrackIndex = playlistIndex;

        int msgResId = R.string.write_settings_permission_request;
        String msg = this.getString(msgResId);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralneto.ringtoneofflinetransformer"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        // FALL THROUGH
                    default: {
                        pendingPermissionAction = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionAction = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Validates before starting SetRingtoneService: external storage mounted, a playlist, a valid
     * index, a non-null item, no live stream, and telephony when the type is ringtone. Each
     * failure shows a long toast naming the problem; the outcome comes back to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int playlistIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    audioItem = playlist.getItem(playlistIndex);
                }
                if (audioItem != null) {
                    // Live streams can't be set as a ringtone.
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's audio folder and the ringtone type travel to
                        // the service as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * other values; setRingtoneFromItem, its caller here, receives only ringtone, notification or
     * alarm types.
     */
    private String getSetTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Each receiver is registered in onStart when null and unregistered and cleared in onStop, so
     * null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio" .toLowerCase() + "_event";
    }

    // Constants used as dialog codes.
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(Audio326052.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Recorded in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen: inflates the controls stub, wires buttons and the list, restores saved
     * dialog and refresh state, then gets the playlist either through the manager service or
     * directly from resource arrays. The player is not touched here; the services are bound in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio326052_activity_title);

        // Inflate the players layout for the title and seekbar if audio.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls come from a ViewStub replaced by the music_controls layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id its own root declares.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only if the inflated layout contains it.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton modeIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (modeIndicator != null) {
            modeIndicator.setOnClickListener(this);
        }

        // The layout has to provide the recycler, which is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleId == -1) {
            titleId = TitleHelper.getDefaultTitleId(this);
        }

        boolean showTrackInfo;
        // Restores what onSaveInstanceState wrote; the keys must match on both sides, including
        // the "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A restored pending item means a track info load was in progress, so the info
                // dialog counts as showing.
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        refreshPending = false;

        // Check if the loader is still running.
        if (!Audio326052_PlaylistManager.isLoading(this)) {
            // Check if the short list can be expanded. Set it if so.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio326052_track_types,
                    R.array.Audio326052_track_files);

            // An expandable list is loaded from the saved file by the manager service; the maximum
            // age drops from 86400000 to 0 when a track info dialog was showing or pending. The
            // answer arrives as a broadcast once onStart has registered the receiver.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the short list
                long maxAgeMillis = (!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Create a playlist that needs no expanding.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                // The id, update policy and owner match those used by expandPlaylist, so both
                // paths describe the same playlist; the shuffle and repeat modes come from
                // preferences.
                builder.id = "Audio326052/playlist_807317_245788_326052";
                builder = builder.withResources(this,
                        R.array.Audio326052_track_files,
                        R.array.Audio326052_track_titles,
                        R.array.Audio326052_track_descriptions,
                        R.array.Audio326052_track_types);

                builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // With a loader still running, the list comes later through PlaylistManagerReceiver; a
            // fresh start recomputes expandability and the refresh flag, and an expansion in
            // progress starts or defers the refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio326052_track_types,
                        R.array.Audio326052_track_files);
            }

            if (Audio326052_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Must use the volume keys to control music volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this load into the same layout later.
        AdHelper.loadContentAd(this,
                (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Sets control tints from the theme before any toolbar swatch is known;
        // onToolbarSwatchReady applies them again with real colors.
        applyToolbarTheme(-1);
    }

    /**
     * Binds the player once per start and the cache service on each start, registers the three
     * receivers and syncs the seek bar. The player bind only connects; playback starts later
     * through the startService calls in playTrack and onClick.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on each start to match the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Listen for response from audio service.
        if (audioServiceReceiver == null) {
            // The filter covers the five player broadcasts that AudioServiceReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listen for load and expand intent service responses.
        if (playlistManagerReceiver == null) {
            // Load, expand, save and error results of the playlist manager reach
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService may still hold the instance from an earlier connection, so this can enable
        // the bar before the new connection arrives; otherwise the bar stays disabled until
        // onServiceConnected calls this again.
        bindSeekBar();
    }

    /**
     * For expandable lists the manager's stored status picks the follow-up: EXPANDED triggers a
     * new expansion and SAVED reloads the saved file; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio326052_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the shorter playlist.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise the key is left out and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views, so the next start
     * rebinds and re-finds everything.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio326052_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but has not connected yet still has to be unbound, hence
        // serviceStarted in the test.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running track info loader and stops the blink timer; audioService is dropped here
     * rather than in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
        blinkTimer.stop();
    }

    /**
     * Handles the click event for list items.
     * @param position The position of the clicked item.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as -1 are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics labels are built but not used.
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Populates the context menu for a list item.
     * @param menu The menu to populate.
     * @param position The position of the item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // The menu item id is the row position and the group id is the action, which
        // onContextItemSelected decodes. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists.
                menu.add(HTML_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so it is absent on devices reporting no
            // phone type.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids 1 to 4 and 6 name the menu actions; onContextItemSelected also handles the literal
     * groups 11 to 19.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = RINGTONE_GROUP_ID + 1;
    private static final int ALARM_SOUND_GROUP_ID = NOTIFICATION_SOUND_GROUP_ID + 1;
    private static final int SHARE_GROUP_ID = ALARM_SOUND_GROUP_ID + 1;
    static final int HTML_INFO_GROUP_ID = 6;

    /**
     * Passed to the base class's options-menu builder in onCreateOptionsMenu.
     */
    static final boolean debug = false;

    /**
     * The share entry is promoted to the toolbar or removed; the refresh entry is kept only when
     * needRefreshAction is set, and a refresh started before the menu existed begins its animation
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInOptionsMenu) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, debug);
    }

    /**
     * Checks the submenu entries matching the persisted modes each time the menu is prepared;
     * repeat values not listed map to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu = (menuItem != null ? menuItem.getSubMenu() : null);
        if (shuffleMenu != null) {
            int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            menuItem = shuffleMenu.findItem(menuItemId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMenu = (menuItem != null ? menuItem.getSubMenu() : null);
        if (repeatMenu != null) {
            int menuItemId;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                default:
                case OFF:
                    menuItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;

            }
            menuItem = repeatMenu.findItem(menuItemId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the selection of an options menu item.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean True if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {
            // Repeat choices apply only with a playlist; otherwise success stays false and the
            // base class gets the item.
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    success = true;
                }
                break;
            }
            // Shuffle choices leave success false, so after the mode is applied the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            // The share text prefers the service's now-playing text unless it equals the no_track
            // string, plus the current item's shareable URL; without a media player it describes
            // the local current item, and failing both it names the screen title. Example: now
            // playing "Song" with shareable URL U gives listening_to with "Song", a space, then U.
            case R.id.share:
                String theMessage = "";
                if (audioService != null && audioService.hasMediaPlayer()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String no_track = this.getString(R.string.no_track);
                        if (!title.equals(no_track)) {
                            theMessage = this.getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (theMessage.length() > 0) {
                            theMessage += " ";
                        }
                        theMessage += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    theMessage = describeItem(playlist.getCurrentItem());
                }

                if (theMessage.length() == 0) {
                    theMessage = this.getString(R.string.listening_to, TitleHelper.getTitle(this, titleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, theMessage);
                startActivity(shareIntent);

                success = true;
                break;

            // Saves the scroll position first, then rebuilds the list through the manager; the
            // result replaces the playlist in PlaylistManagerReceiver.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                // Analytics labels are built but not used.
                getEventPrefix();
                getActivityTitleForAnalytics();
                success = true;
                break;
        }

        if (!success) {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * Request code 50 returns from the write-settings screen: with the permission now granted and
     * a request pending, setSoundWithPermission continues to the storage check; otherwise the
     * pending request is dropped. The result is passed to the base class in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionAction != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionAction, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionAction = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes control taps. Play hands the local list to the service and starts it at the list's
     * current index, or 0 without a list; pause and stop send service actions. Previous and next
     * go to the service when it plays this list, otherwise they move the local selection and
     * redraw. The indicators toggle shuffle and cycle repeat OFF, ONE_TRACK, ALL_TRACKS, back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics labels are built but not used.
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }
                }

            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the action from the group id and the row position from the item id set in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        // -1 is returned if context menu item not selected.
        if (position != -1) {
            // The item id holds the playlist position.
            switch (item.getGroupId()) {
                // Shares the item's description, or the screen title when that yields no text;
                // errors show as toasts. Returns true even when sharing is disabled.
                case SHARE_GROUP_ID: {
                    Intent shareIntent = null;

                    if (shareMenuEnabled) {
                        int resId = 0;
                        if (playlist != null) {
                            String theMessage = "";
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                theMessage = describeItem(audioItem);
                                if (theMessage.length() == 0) {
                                    theMessage = this.getString(R.string.listening_to, TitleHelper.getTitle(this, titleId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, theMessage);

                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                        }
                        if (resId != 0) {
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    return true;
                }

                // Action type 1. Without write-settings permission the request detours through the
                // system screen; otherwise it goes straight on to the storage permission check.
                case RINGTONE_GROUP_ID: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    return true;
                }

                // Action type 2, same path as the ringtone case.
                case NOTIFICATION_SOUND_GROUP_ID: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    return true;
                }

                // Action type 3, same path as the ringtone case.
                case ALARM_SOUND_GROUP_ID: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    return true;
                }

                // Stores the item and opens the progress dialog, whose preparation starts the
                // loader for pendingItem.
                case HTML_INFO_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.streamType.isLive();
                            // The track info is loaded when the progress dialog is prepared.
                            pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    return true;
                }

                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD intent starts the service with autoplay on. Live streams and items that
                // are not downloadable are skipped.
                case 11: {
                    // Download and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralneto.ringtoneofflinetransformer.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Analytics labels are built but not used.
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }

                    return true;
                }

                // As case 11 but with autoplay off.
                case 12: {
                    // Download only.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralneto.ringtoneofflinetransformer.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    return true;
                }

                // Cancelling needs a bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }

                    return true;
                }

                // Both groups play the row the same way a tap does.
                case 14:
                case 15: {
                    playTrack(position);

                    // Analytics labels are built but not used.
                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    return true;
                }

                // Pauses only when the row is the current track of the list the service is
                // playing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }

                // Same test as case 16, sending the stop action instead.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }

                // Resets a track: the current track of the playing list is rewound to 0, and with
                // the cache service bound the item's recorded size is set to 0. The list is
                // redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        boolean isCurrentTrack = (isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getTrackUrl(position), 0);
                            }
                            success = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getTrackUrl(position), 0);
                            success = true;
                        }

                        if (success) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                // Deletes the stored recording through the bound cache service, or through a
                // DELETE intent when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudioRecording(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralneto.ringtoneofflinetransformer.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }

                    }
                    return true;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Managed dialogs are created once and reused until removeDialog, so only layout and listeners
     * are set here and onPrepareDialog fills in the content each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog so the next showDialog
                // creates a fresh one; with no loader running, cancel just dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * loader that matches pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                // Display title and replace empty with a placeholder.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                // Hide artist heading and value if blank or empty.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows one pattern: non-empty text shows heading, divider line and
                // value; null or empty text hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Hide album heading and value if blank or empty.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Hide year heading and value if blank or empty.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Hide shoutcast heading and value if blank or empty.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Hide description heading and value if blank or empty.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be applied to measured content.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Live streams: a URL other than lastBadHtml gets a StreamInfoLoadTask; otherwise the
            // info dialog opens at once with empty stream metadata.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.streamType.isLive()) {
                    if (isNewBadHtml(audioItem.url)) {
                        // Get metadata for the URL.
                        pendingItem = audioItem;
                        StreamInfoLoadTask task = new StreamInfoLoadTask(new Audio326052_ShowTrackInfoListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                        return;
                    }

                    // Show previous shoutcast metadata.
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }

                // Other tracks share a details callback; assets are read from the app's assets
                // through an opened file descriptor, and other URLs by MetadataLoadTask.
                pendingItem = audioItem;
                // The loaders call back on the UI thread, where the helper swaps the dialogs.
                TrackInfoCallback listener = new Audio326052_TrackDetailsCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetInfoLoader loader = new AssetInfoLoader(listener);
                    trackInfoTask = loader;
                    try {
                        String uri = audioItem.url;
                        // Before the list has arrived (a load restored after recreation), the
                        // folder is that of this screen's playlist id.
                        String folder = playlist != null ? playlist.audioFolder : "Audio326052";
                        // Example: folder "Audio326052" and url "a.mp3" give "Audio326052/a.mp3";
                        // a null or empty folder uses the url alone.
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        loader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio326052_ClearTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }

                MetadataLoadTask task = new MetadataLoadTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.url});
                return;
            }

            // With no pending item, Audio326052_TrackInfoErrorRunnable is posted through the
            // handler instead of starting a loader.
            if (handler != null) {
                handler.post(new Audio326052_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache entries with the disk and the
     * player, returning a Boolean that says whether any entry changed; onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio326052 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean outdated = false;
            int i;

            // Without a playlist or a cache service there is nothing to reconcile, and false is
            // returned.
            Playlist playlist = this.activity.playlist;
            if (playlist == null || this.activity.cacheService == null) {
                return new Boolean(outdated);
            }

            // Network state is read once for the whole pass.
            boolean onWifi = ConnectionUtils.isOnWifi();
            boolean online = ConnectionUtils.isOnline();

            if (this.activity.audioService != null) {
                boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // When another list is playing, comparisons run against an empty item instead of
                // the service's current track.
                AudioItem currentAudioItem = (playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
                int size = this.activity.playlist.size();

                for (i = 0; i < size; ++i) {
                    if (this.isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.url;
                    boolean isCurrent = audioItem.isSameTrack(currentAudioItem);

                    if (this.activity.cacheService.hasItem(uri)) {
                        // Example: an entry marked downloaded while the device is off Wi-Fi is
                        // cleared and counted as a change, even if its file exists.
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        // The downloaded flag is cleared unless the device is on Wi-Fi and the
                        // cached file exists on disk.
                        if (cacheItem.downloaded && !(onWifi && this.activity.isCachedFile(uri))) {
                            outdated = true;
                            this.activity.cacheService.setItemDownloaded(uri, false);
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        // While online, queued entries are requested, except live streams
                        // and items that cannot be downloaded.
                        if (online && status == CacheItem.CacheState.QUEUED) {
                            // Example: a QUEUED entry for a downloadable, non-live track is
                            // requested without autoplay.
                            if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                this.activity.cacheService.requestDownload(audioItem.url, false, false);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            if (!playingThisPlaylist || !isCurrent) {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                outdated = true;
                            }
                        }

                    }

                    // The current track takes its status from the player: STREAMING or PLAYING
                    // while playing, PAUSED while paused. Each such update counts as a change, so
                    // the list redraws after every pass while this list plays or pauses.
                    if (playingThisPlaylist && isCurrent) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                outdated = true;
                            } else {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                outdated = true;
                            }
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            outdated = true;
                        }
                    }
                }
            } else {
                // Without a bound player only the downloaded flags are reconciled.
                int size = this.activity.playlist.size();
                for (i = 0; i < size; ++i) {
                    if (this.isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String uri = audioItem.url;
                    if (this.activity.cacheService.hasItem(uri)
                            && this.activity.cacheService.getItem(uri).downloaded
                            && !(onWifi && this.activity.isCachedFile(uri))) {
                        outdated = true;
                        this.activity.cacheService.setItemDownloaded(uri, false);
                    }
                }
            }

            return new Boolean(outdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or a missing list view skips the redraw.
            Boolean outdated = (Boolean)result;
            if (!this.isCancelled() && outdated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update once the ringtone is set.
            } else if ("com.ralneto.ringtoneofflinetransformer.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores player broadcasts unless the service holds this playlist, then updates the controls
     * per broadcast and, for state changes, redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore the intent because it's not for this playlist.
                return;
            }

            if ("com.ralneto.ringtoneofflinetransformer.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.STATE");
                intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", 0);
                // The state name in the extra must match an AudioService.PlaybackState constant;
                // valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Stopped resets the bar and label, shows play, stops blinking with the label
                    // visible, and blanks the title unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing shows pause with the service's now-playing text and a zeroed
                    // position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing rebinds the seek bar, which picks up the duration and starts
                    // progressUpdater.
                    case Playing: {
                        bindSeekBar();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and makes the elapsed time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralneto.ringtoneofflinetransformer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The audio position was changed by another client.
                    int seekPosition = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ralneto.ringtoneofflinetransformer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; while stopped, a real title already on screen is
                // blanked instead of replaced. Example: stopped with statusText "Song" and new
                // text "Next" gives an empty title.
                String text = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.NOW_PLAYING_TEXT");
                // Use "No track" text for nothing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Use blank if the player is stopped and a track title was shown.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("com.ralneto.ringtoneofflinetransformer.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.ralneto.ringtoneofflinetransformer.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message changes nothing.
                String text = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Applies playlist manager results; LOADED and EXPANDED both adopt the manager's current
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the player is refreshed when it has no
                // list or holds the same playlist as the old local one.
                boolean refreshPlayer = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio326052_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The new list takes the persisted modes, then is synced to the service, shown
                    // and saved.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync to service
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();
                    if (refreshPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar and the blink are brought back in line with a paused player of
                    // this list.
                    bindSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist. Expand it.
                expandPlaylist();

            } else if ("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED but without saving, since the expand intent asks the
                // manager to save after expanding; the refresh animation stops whether or not a
                // list arrived.
                boolean refreshPlayer = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio326052_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync to service
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (refreshPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the loading animation
                stopRefreshAnimation();

            } else if ("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving.

            } else if ("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status has an effect, stopping the refresh animation;
                // valueOf throws for a status name PlaylistStatus lacks.
                String status = intent.getStringExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 are the action types from setSoundWithPermission, and a grant runs
     * setRingtoneFromItem with the stored index. An empty result array means the prompt was
     * cancelled. The pending state is cleared for every code, including those passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to read the saved JSON list no older than maxAge; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // Attempt to load the playlist from file.
        Intent intent = new Intent(
                "com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.action.LOAD", null, this,
                Audio326052_PlaylistManager.class);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", "Audio326052_playlist.json");
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter once, passing this activity as context and as both row listeners, and
     * afterwards only swaps the playlist. The saved listIndex is then restored, and a pending
     * refresh plays track 0 when the service is stopped or is paused on a different list.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio326052);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start the first track if a refresh is pending.
        if (refreshPending && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }

            refreshPending = false;
        }
    }

    /**
     * Seeds the manager's current playlist with the id, policy and modes, without the resource
     * arrays used in onCreate; the arrays go in the intent for the manager to read, together with
     * the file name and a request to save afterwards. The refresh animation then starts, or waits
     * for the menu.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio326052_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio326052/playlist_807317_245788_326052";
        builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio326052_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio326052_track_files);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio326052_track_titles);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio326052_track_descriptions);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio326052_track_types);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME",
                "Audio326052_playlist.json");
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Progress is handled with service broadcasts.

        startService(intent);

        updateRefreshItem();
    }

    /**
     * The list travels through the manager's static current playlist rather than the intent, so it
     * is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralneto.ringtoneofflinetransformer.Audio326052.PlaylistManager.action.SAVE",
                null, this, Audio326052_PlaylistManager.class);
        intent.putExtra("com.ralneto.ringtoneofflinetransformer.PlaylistManager.extra.FILENAME", "Audio326052_playlist.json");
        Audio326052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Removes the progress view and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * With the menu item present the progress layout replaces its view; otherwise the start is
     * remembered for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

}
