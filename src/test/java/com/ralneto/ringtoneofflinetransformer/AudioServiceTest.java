/*
 * Drives the playback service through start intents and its binder, with ShadowMediaPlayer
 * answering as the player. Every asset track lasts 3 s and prepares in 100 ms, and the live URL
 * lasts 60 s. Time passes only when idle advances the main looper, so each step of preparing,
 * playing, reaching the end of a track and moving on is checked at a known moment. broadcasts
 * turns the intents sent since its last call into short strings. assertState checks that the
 * service and the playlist agree on state, index and current item.
 */
package com.ralneto.ringtoneofflinetransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.ralneto.ringtoneofflinetransformer.AudioService.PlaybackState;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven through its own intents and binder, on ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.ralneto.ringtoneofflinetransformer.";
    /**
     * Registered with a 60 s duration in setUp, so it is still playing whenever the test checks
     * it.
     */
    private static final String LIVE = "http://127.0.0.1:8000/live";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int seen;

    @Before
    public void setUp() {
        // Every bundled track is a 3 s tone to the shadow, prepared in 100 ms.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(3000, 100));
        // Same 100 ms prepare time as the assets, so one idle(100) brings either kind to Playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(60000, 100));
        controller = Robolectric.buildService(AudioService.class,
                new Intent(P + "audio.action.START", null, app, AudioService.class)).create();
        // The binder holds a reference to the service, which is how the tests reach its methods.
        // onBind gets the START intent the service was built with.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(controller.getIntent())).serviceRef.get();
        playlist = list("chime.mp3", "bell.wav", "beep.wav");
        service.setPlaylist(playlist);
    }

    private static Playlist list(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            // An http URL is typed "live" and anything else "asset"; descriptions are left as a
            // null-filled array.
            types[i] = files[i].startsWith("http") ? "live" : "asset";
        }
        return new Playlist.PlaylistExpander("Audio325995/playlist_test", "Test")
                .expand(files, titles, new String[files.length], types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A trackIndex of -1 sends no TRACK_INDEX extra, as for pause, stop, next and previous.
        // Every command uses start id 1.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void idle(int millis) {
        // Advances the main looper's clock by millis and runs whatever falls due, which is how the
        // shadow player's prepare delay and playback time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** "ACTION:extra" for each broadcast since the last call. */
    private List<String> broadcasts() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<String> out = new ArrayList<>();
        // seen marks where the previous call stopped, so each call returns only new broadcasts.
        for (Intent i : all.subList(seen, all.size())) {
            String action = i.getAction().substring(P.length());
            // The first extra found is used, in the order STATE, NOW_PLAYING_TEXT, ERROR_MESSAGE,
            // and a SEEK_POSITION replaces it as a number: a seek to 2500 gives
            // "broadcast.POSITION_CHANGED:2500".
            String extra = i.getStringExtra(P + "extra.STATE");
            if (extra == null) extra = i.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            if (extra == null) extra = i.getStringExtra(P + "extra.ERROR_MESSAGE");
            if (i.hasExtra(P + "extra.SEEK_POSITION")) extra = "" + i.getIntExtra(P + "extra.SEEK_POSITION", -1);
            out.add(action + (extra != null ? ":" + extra : ""));
        }
        seen = all.size();
        return out;
    }

    private void assertState(PlaybackState state, int index) {
        // The service and the playlist each keep a playback state, and the two must match.
        assertEquals(state, service.getPlaybackState());
        assertEquals(state, playlist.playbackState);
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(index), service.getCurrentItem());
    }

    @Test
    public void playPauseResumeSeekStop() {
        send(service.getPlayAction(), 1);
        assertEquals(List.of("broadcast.STATE_CHANGED:Preparing", "broadcast.NOW_PLAYING_TEXT_CHANGED:Track 1",
                "broadcast.TRACK_CHANGED"), broadcasts());
        assertEquals("Track 1", service.getNowPlayingText());
        assertState(PlaybackState.Preparing, 1);
        assertTrue(service.hasMediaPlayer());
        // Duration is -1 while the track is still preparing and becomes 3000 once it plays.
        assertEquals(-1, service.getDuration());
        assertFalse(service.isStreaming());

        idle(100);
        assertEquals(List.of("broadcast.STATE_CHANGED:Playing"), broadcasts());
        assertState(PlaybackState.Playing, 1);
        assertEquals(3000, service.getDuration());
        idle(1000);
        // 1000 ms of playback on the advanced clock gives position 1000.
        assertEquals(1000, service.getCurrentPosition());

        send(service.getPauseAction(), -1);
        assertEquals(List.of("broadcast.STATE_CHANGED:Paused"), broadcasts());
        assertState(PlaybackState.Paused, 1);
        idle(1000);
        // Position does not move while paused, even as the clock runs.
        assertEquals(1000, service.getCurrentPosition());

        // PLAY of the paused track resumes it where it was
        send(service.getPlayAction(), 1);
        assertEquals(List.of("broadcast.STATE_CHANGED:Playing"), broadcasts());
        assertState(PlaybackState.Playing, 1);
        assertEquals(1000, service.getCurrentPosition());

        service.seekTo(2500);
        // The POSITION_CHANGED broadcast only shows up after the looper runs its pending tasks,
        // hence idle(0).
        idle(0);
        assertEquals(List.of("broadcast.POSITION_CHANGED:2500"), broadcasts());
        assertEquals(2500, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals(List.of("broadcast.STATE_CHANGED:Stopped"), broadcasts());
        assertEquals(PlaybackState.Stopped, playlist.playbackState);
        // Stop releases the player and clears the current item, so position reads -1.
        assertFalse(service.hasMediaPlayer());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousStartTheirTrack() {
        send(service.getPlayAction(), 0);
        idle(100);
        broadcasts();
        send(service.getNextAction(), -1);
        // Next first prepares the following track, so Preparing is the first new broadcast.
        assertEquals("broadcast.STATE_CHANGED:Preparing", broadcasts().get(0));
        idle(100);
        assertState(PlaybackState.Playing, 1);
        send(service.getPrevAction(), -1);
        idle(100);
        assertState(PlaybackState.Playing, 0);
        send(service.getPrevAction(), -1);
        idle(100);
        // Previous from the first of three tracks wraps to the last, index 2.
        assertState(PlaybackState.Playing, 2);
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // {repeat mode, track played, track after its end (-1: stopped)}
        Object[][] cases = {
            {Playlist.RepeatMode.OFF, 0, 1}, {Playlist.RepeatMode.OFF, 2, -1},
            {Playlist.RepeatMode.ONE_TRACK, 2, 2}, {Playlist.RepeatMode.ALL_TRACKS, 2, 0},
        };
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            send(service.getPlayAction(), (Integer) c[1]);
            idle(100);
            broadcasts();
            // 3000 ms is the track length, and 100 ms more lets the end and the next prepare
            // complete.
            idle(3000 + 100);
            int next = (Integer) c[2];
            String message = c[0] + " after track " + c[1];
            // With OFF, the end of the last track stops playback and releases the player instead
            // of wrapping.
            if (next == -1) {
                assertEquals(message, PlaybackState.Stopped, service.getPlaybackState());
                assertFalse(message, service.hasMediaPlayer());
            } else {
                assertEquals(message, List.of("broadcast.STATE_CHANGED:Preparing", "broadcast.NOW_PLAYING_TEXT_CHANGED:Track " + next,
                        "broadcast.TRACK_CHANGED", "broadcast.STATE_CHANGED:Playing"), broadcasts());
                assertState(PlaybackState.Playing, next);
            }
            // Stopping between cases lets each case start from a stopped service.
            send(service.getStopAction(), -1);
        }
    }

    @Test
    public void liveStreamPlaysByUrlAndMissingTrackIsAnError() {
        playlist = list(LIVE, "missing.wav");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        idle(100);
        assertState(PlaybackState.Playing, 0);
        // The http URL was typed live, which the service reports as streaming.
        assertTrue(service.isStreaming());

        broadcasts();
        send(service.getNextAction(), -1);
        // No Preparing is expected for the missing file: the state goes straight to Stopped, then
        // an error names its title.
        assertEquals(List.of("broadcast.STATE_CHANGED:Stopped", "broadcast.ERROR:Unable to play Track 1"), broadcasts());
        assertEquals(PlaybackState.Stopped, playlist.playbackState);
        assertFalse(service.hasMediaPlayer());
    }
}
