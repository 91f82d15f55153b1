package com.ralneto.ringtoneofflinetransformer;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * AudioService
 * Plays the playlist handed over by a screen with a MediaPlayer. The screens bind to it and call
 * its getters directly, send the play, pause, stop, previous and next actions with startService,
 * and follow it through the broadcasts it sends. The playlist is the screen's own instance: its
 * current index and playbackState are kept in step before every broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String TAG = "AudioService";

    private static final String ACTION_PLAY = "com.ralneto.ringtoneofflinetransformer.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ralneto.ringtoneofflinetransformer.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ralneto.ringtoneofflinetransformer.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ralneto.ringtoneofflinetransformer.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ralneto.ringtoneofflinetransformer.audio.action.NEXT";

    /**
     * The track PLAY starts when its TRACK_INDEX is not an index of the playlist. The screens set
     * it to 0 with every hand-over.
     */
    public volatile int startIndex;

    // Volatile: the screens' cache sync tasks read the getters off the main thread.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState playbackState = PlaybackState.Stopped;
    private volatile boolean streaming;

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean autoPlay;
    private String nowPlayingText = "";
    private int playerType;

    /*
     * onBind
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding never starts playback, whatever the intent's action
        return new ServiceBinder<>(this);
    }

    /*
     * onUnbind
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // returning true will call onRebind next client to bind
        return true;
    }

    /*
     * onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Not sticky, so the intent is never null
        String action = intent.getAction();
        playerType = intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra("com.ralneto.ringtoneofflinetransformer.extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.moveToPrevious();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.getCurrentIndex());
            }
        }
        // audio.action.START is only used to bind
        return START_NOT_STICKY;
    }

    /*
     * onDestroy
     */
    @Override
    public void onDestroy()
    {
        releasePlayer();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only replaces the list that PLAY, NEXT and PREVIOUS refer to: the track being played goes
     * on. A list that is let go no longer shows a track as playing.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist oldPlaylist = playlist;
        if (oldPlaylist != null && oldPlaylist != newPlaylist) {
            oldPlaylist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
    }

    /**
     * With autoplay off, a track that is still preparing stays paused once it is prepared. PLAY
     * turns it on for the track it starts.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The repeat mode is kept on the playlist being played, also when that is another screen's.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The track being played or paused, or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True when the track is read from the network (a remote file or a live stream) rather than
     * from the app's assets.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True while a track is loaded (preparing, playing or paused).
     */
    public boolean hasMediaPlayer() {
        return mediaPlayer != null;
    }

    /**
     * Milliseconds, or -1 until the track is prepared.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Milliseconds, or -1 until the track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Moves the prepared track to a position in milliseconds and tells every screen.
     */
    public void seekTo(int millis) {
        if (prepared) {
            mediaPlayer.seekTo(millis);
            Intent sendIntent = new Intent();
            sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.broadcast.POSITION_CHANGED");
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.SEEK_POSITION", millis);
            sendBroadcast(sendIntent);
        }
    }

    /*
     * play
     * starts the track at index, or resumes it when it is the track loaded
     */
    private void play(int index)
    {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        if (!list.isValidIndex(index)) {
            index = list.isValidIndex(startIndex) ? startIndex : 0;
        }
        if (mediaPlayer != null && AudioItem.areSame(list.getItem(index), currentItem)) {
            list.setCurrentIndex(index);
            autoPlay = true;
            if (prepared) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        startTrack(index);
    }

    /*
     * pause
     */
    private void pause()
    {
        if (playbackState == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            // stays paused once prepared
            autoPlay = false;
            setState(PlaybackState.Paused);
        }
    }

    /*
     * startTrack
     * loads the track at index of the playlist and starts it once prepared
     */
    private void startTrack(int index)
    {
        releasePlayer();
        Playlist list = playlist;
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        currentItem = item;
        nowPlayingText = item.title;
        streaming = !item.isAsset();
        autoPlay = true;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (streaming) {
                mediaPlayer.setDataSource(item.url);
            } else {
                // Asset paths are the playlist folder plus the URL, or the URL alone without a
                // folder.
                String folder = list.audioFolder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot play " + item.url, e);
            failTrack();
            return;
        }
        setState(PlaybackState.Preparing);
        sendNowPlayingBroadcast();
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.broadcast.TRACK_CHANGED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(sendIntent);
    }

    /*
     * onPrepared
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        if (autoPlay) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /*
     * onCompletion
     * moves on as the playlist's repeat mode says (Playlist.advance): the same track again, the
     * next one, and after the last one the first again or a stop
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Playlist list = playlist;
        if (list != null) {
            list.advance(Playlist.AdvanceReason.COMPLETED);
        }
        if (list == null || !list.isValidIndex(list.getCurrentIndex())) {
            stopPlayback();
            return;
        }
        startTrack(list.getCurrentIndex());
    }

    /*
     * onError
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.e(TAG, "MediaPlayer error " + what + ", " + extra);
        failTrack();
        return true;
    }

    /*
     * failTrack
     * stops and tells the screens which track could not be played
     */
    private void failTrack()
    {
        String title = nowPlayingText;
        stopPlayback();
        // sent after Stopped, which blanks the title, so that the message stays shown
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        sendBroadcast(sendIntent);
    }

    /*
     * stopPlayback
     */
    private void stopPlayback()
    {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        streaming = false;
        setState(PlaybackState.Stopped);
        // still alive while a screen is bound
        stopSelf();
    }

    /*
     * releasePlayer
     */
    private void releasePlayer()
    {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    /*
     * setState
     * the playlist shows the new state before the screens hear of it
     */
    private void setState(PlaybackState state)
    {
        playbackState = state;
        Playlist list = playlist;
        if (list != null) {
            list.playbackState = state;
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.broadcast.STATE_CHANGED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.STATE", state.name());
        sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.PLAYER_TYPE", playerType);
        sendBroadcast(sendIntent);
    }

    /*
     * sendNowPlayingBroadcast
     */
    private void sendNowPlayingBroadcast()
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.ralneto.ringtoneofflinetransformer.broadcast.NOW_PLAYING_TEXT_CHANGED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.ralneto.ringtoneofflinetransformer.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(sendIntent);
    }
}
