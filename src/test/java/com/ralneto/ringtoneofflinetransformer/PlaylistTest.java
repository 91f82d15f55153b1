/*
 * Tests the playlist's cursor, its shuffling and its rows, under Robolectric, on a three-track
 * list built from the app's string-array resources. Each test calls build() for a fresh playlist,
 * so the repeat mode, current index and order set by one test never reach another. The first test
 * moves the cursor by hand and by track completion under each repeat mode. The second shuffles
 * until the order changes and checks what must survive. The third binds a PlaylistAdapter to a
 * real RecyclerView and reads the laid-out rows.
 */
package com.ralneto.ringtoneofflinetransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cursor rules AudioService and the screens' prev/next rely on, shuffling, and the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Built as a screen builds a list that is not expanded: three tracks, the first current. */
    private static Playlist build() {
        // The expander reads its arrays through the application context, so the tests need
        // Robolectric's application rather than a plain mock.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = "Audio326032/playlist_807317_245788_326032";
        // The four arrays give each track's file, title, description and type, matched by index;
        // the rows test counts three children, so these arrays give three tracks.
        return expander.withResources(RuntimeEnvironment.getApplication(), R.array.Audio326032_track_files,
                R.array.Audio326032_track_titles, R.array.Audio326032_track_descriptions,
                R.array.Audio326032_track_types).build();
    }

    @Test
    public void advanceFollowsTheRepeatModeAtTheEndOfATrack() {
        final Playlist playlist = build();
        assertEquals(0, playlist.getCurrentIndex());
        // The user's next and previous wrap round, whatever the repeat mode.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Manual moves wrap in both directions: 0 goes to 1, then 1 to 2, then 2 back to 0, and
        // moving to the previous track from 0 gives 2, even under ONE_TRACK.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());
        // At the end of a track: ONE_TRACK stays, ALL_TRACKS starts over, OFF stops after the last.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF, completion steps 0 to 1 to 2, and completing the last track leaves the index
        // at -1 with no current item, which is how the player can tell that playback is over.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(null, playlist.getCurrentItem());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndTheSamePlaylist() {
        final Playlist original = build();
        final Playlist playlist = build();
        assertTrue(playlist.matches(original));
        playlist.setCurrentIndex(1);
        final AudioItem current = playlist.getCurrentItem();
        // Three tracks can shuffle back into the original order, so the test shuffles up to 50
        // times until the order differs, checking after every shuffle that the same AudioItem
        // object, by reference, is still current.
        for (int i = 0; i < 50 && playlist.hasSameOrderAs(original); i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
        }
        assertFalse(playlist.hasSameOrderAs(original));
        // matches fails once the order differs, while isSamePlaylist still holds, so
        // isSamePlaylist compares the set of tracks and ignores their order.
        assertFalse(playlist.matches(original));
        assertTrue(playlist.isSamePlaylist(original));
        for (int i = 0; i < original.size(); i++) {
            // Every original URL is still found after shuffling, so a shuffle only reorders the
            // tracks and never drops one.
            assertTrue(playlist.indexOfUrl(original.getTrackUrl(i)) >= 0);
        }
    }

    @Test
    public void rowsShowTheTracksAndTheCurrentOnePlayingOrPaused() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        final Playlist playlist = build();
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        // The click and context-menu callbacks only record strings in calls, so the test can check
        // their order and the positions they report; the fourth argument is null.
        final PlaylistAdapter adapter = new PlaylistAdapter(activity,
                position -> calls.add("click " + position),
                (ContextMenu menu, int position) -> calls.add("menu " + position),
                null, R.layout.audio_list_row_audio326032);
        list.setAdapter(adapter);
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        // The current index and playback state are set before the playlist is handed to the
        // adapter, so the first bind already shows row 1 as current and playing.
        adapter.setPlaylist(playlist);
        // RecyclerView lays out its children on the main looper, so idling it is needed before
        // getChildCount and getChildAt see any rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());
        final View row = list.getChildAt(1);
        assertEquals(playlist.getItem(1).title, ((TextView) row.findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals(playlist.getItem(1).description, ((TextView) row.findViewById(R.id.audio_row_description)).getText().toString());
        assertTrue(row.isSelected());
        assertEquals(R.drawable.audio_row_playing, state(row));
        // Rows that are not current hide the state icon with INVISIBLE rather than GONE, so the
        // icon keeps its space in the row.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.audio_row_state).getVisibility());

        playlist.playbackState = AudioService.PlaybackState.Paused;
        // The playback state is changed on the playlist directly, so the adapter is told to rebind
        // with notifyDataSetChanged and the looper is idled again before the icon is read.
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.audio_row_paused, state(list.getChildAt(1)));

        list.getChildAt(2).performClick();
        list.getChildAt(2).performLongClick();
        // A click reports its row's position to the click callback and a long click reports it to
        // the menu callback, both with the adapter position 2.
        assertEquals("[click 2, menu 2]", calls.toString());
    }

    /**
     * Fails unless the row's state icon is visible, then uses Robolectric's drawable shadow to
     * return the resource id the icon was created from.
     */
    private static int state(View row) {
        final ImageView state = row.findViewById(R.id.audio_row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }
}
