package com.ralneto.ringtoneofflinetransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the four playlist screens, each run for every screen as a user would: the app
 * started from the launcher, the screen chosen there, driven through its views and menus.
 * -Dscreens=Audio325995,... runs only those screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> all = new ArrayList<>();
        for (Class<?> screen : new Class<?>[] {Audio325995.class, Audio326032.class}) {
            String only = System.getProperty("screens");
            if (only == null || only.isEmpty() || Arrays.asList(only.split(",")).contains(screen.getSimpleName())) {
                all.add(new Object[] {screen.getSimpleName(), screen});
            }
        }
        return all;
    }

    private final String name;
    private final Class<? extends AppCompatActivity> screen;
    private final AppHarness h = new AppHarness();

    public ScreenJobsTest(String name, Class<? extends AppCompatActivity> screen) {
        this.name = name;
        this.screen = screen;
    }

    private int res(String type, String resName) {
        return h.app.getResources().getIdentifier(resName, type, h.app.getPackageName());
    }

    private List<String> trackTitles() {
        return Arrays.asList(h.app.getResources().getStringArray(res("array", name + "_track_titles")));
    }

    private static List<String> rowTitles(AppCompatActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        return titles;
    }

    private static MenuItem menuItem(AppCompatActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static void tapMenu(AppCompatActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void opensExpandsSavesThenLoadsAndRefreshes() {
        ActivityController<? extends AppCompatActivity> first = h.launch(screen);
        AppCompatActivity activity = first.get();
        assertEquals(activity.getString(res("string", name + "_activity_title")), activity.getSupportActionBar().getTitle());
        assertEquals(trackTitles(), rowTitles(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(activity.findViewById(R.id.seekbar).isShown());
        List<String> sent = h.broadcasts();
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED")));
        assertTrue(h.app.getFileStreamPath(name + "_playlist.json").exists());
        first.pause().stop().destroy();
        h.settle();

        activity = h.launch(screen).get();
        sent = h.broadcasts();
        assertTrue(sent.toString(), sent.contains("PLAYLIST_LOADED") && !sent.contains("PLAYLIST_EXPANDED"));
        assertEquals(trackTitles(), rowTitles(activity));

        tapMenu(activity, R.id.refresh);
        assertNotNull(menuItem(activity, R.id.refresh).getActionView());
        h.settle();
        assertTrue(h.broadcasts().contains("PLAYLIST_EXPANDED"));
        assertNull(menuItem(activity, R.id.refresh).getActionView());
        assertEquals(trackTitles(), rowTitles(activity));
    }

    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(AppCompatActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void playsPausesStopsSkipsAndSeeks() {
        AppCompatActivity activity = h.launch(screen).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        list.getChildAt(1).performClick();
        h.settle();
        assertEquals(AudioService.PlaybackState.Playing, h.audioService().getPlaybackState());
        assertEquals(View.GONE, visibility(activity, R.id.play));
        assertEquals(View.VISIBLE, visibility(activity, R.id.pause));
        assertEquals(trackTitles().get(1), text(activity, R.id.track_title));
        assertEquals("0:05", text(activity, R.id.time_total));
        h.advance(2100);
        assertEquals(2000, seekBar.getProgress(), 100);
        assertEquals("0:02", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, visibility(activity, R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        h.settle();
        assertEquals(AudioService.PlaybackState.Paused, h.audioService().getPlaybackState());
        assertEquals(View.VISIBLE, visibility(activity, R.id.play));
        assertEquals(View.GONE, visibility(activity, R.id.pause));
        // paused, the time blinks and stays
        int pausedAt = h.audioService().getCurrentPosition();
        h.advance(500);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.time_current));
        assertEquals(pausedAt, h.audioService().getCurrentPosition());
        activity.findViewById(R.id.play).performClick();
        h.settle();
        assertEquals(AudioService.PlaybackState.Playing, h.audioService().getPlaybackState());
        assertEquals(View.VISIBLE, visibility(activity, R.id.time_current));
        h.advance(1000);
        assertEquals(View.VISIBLE, visibility(activity, R.id.time_current));
        assertEquals(pausedAt + 1000, seekBar.getProgress(), 100);

        // a drag to the middle of the bar
        int y = seekBar.getHeight() / 2;
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        h.settle();
        assertEquals(2500, h.audioService().getCurrentPosition(), 100);

        activity.findViewById(R.id.next).performClick();
        h.settle();
        assertEquals(trackTitles().get(2), text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        h.settle();
        assertEquals(trackTitles().get(0), text(activity, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, h.audioService().getPlaybackState());

        tapMenu(activity, R.id.stop);
        h.settle();
        assertEquals(AudioService.PlaybackState.Stopped, h.audioService().getPlaybackState());
        assertEquals(View.VISIBLE, visibility(activity, R.id.play));
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    /** Long-presses the row and taps its context menu's entry. */
    private void contextMenu(AppCompatActivity activity, int row, int entry) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(activity.getString(entry))) {
                entries.performItemClick(entries.getChildAt(i), i, entries.getItemIdAtPosition(i));
                h.settle();
                return;
            }
        }
        throw new AssertionError("no " + activity.getString(entry) + " in the context menu");
    }

    private static int icon(AppCompatActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static ColorFilter tint(AppCompatActivity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    @Test
    public void shuffleAndRepeatChangeTheModeIconAndToastAndAreKept() {
        ActivityController<? extends AppCompatActivity> controller = h.launch(screen);
        AppCompatActivity activity = controller.get();
        ColorFilter off = tint(activity, R.id.indicator_shuffle);
        assertEquals(off, tint(activity, R.id.indicator_repeat));

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audioService().getShuffleMode());
        assertNotEquals(off, tint(activity, R.id.indicator_shuffle));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audioService().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(activity, R.id.indicator_repeat));
        assertNotEquals(off, tint(activity, R.id.indicator_repeat));

        tapMenu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audioService().getShuffleMode());
        assertEquals(off, tint(activity, R.id.indicator_shuffle));
        tapMenu(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audioService().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        controller.pause().stop().destroy();
        h.settle();

        activity = h.launch(screen).get();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
        assertNotEquals(off, tint(activity, R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audioService().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audioService().getPlaylist().repeatMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    private String shared(AppCompatActivity activity) {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesTheTextTheScreenBuilds() {
        AppCompatActivity activity = h.launch(screen).get();
        String title = trackTitles().get(0);
        // the first track carries its file's tags
        contextMenu(activity, 0, R.string.audio_context_menu_share);
        String text = shared(activity);
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, title + " (")));
        assertTrue(text, text.contains(name + " Tones") && text.contains("Tone Maker") && text.endsWith("2024)"));
        // nothing playing: the toolbar item shares the list's current track
        tapMenu(activity, R.id.share);
        assertEquals(text, shared(activity));
        contextMenu(activity, 1, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, trackTitles().get(1)), shared(activity));

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        h.settle();
        tapMenu(activity, R.id.share);
        assertEquals(activity.getString(R.string.listening_to, title), shared(activity));
    }

    @Test
    public void goesToTheCurrentTrackUpAndKeepsTheCacheFile() {
        ActivityController<? extends AppCompatActivity> controller = h.launch(screen);
        AppCompatActivity activity = controller.get();
        File cacheFile = h.app.getFileStreamPath(name + "_cache.dat");
        assertTrue(h.broadcasts().contains("LOADED"));
        tapMenu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        controller.pause().stop();
        h.settle();
        assertTrue(cacheFile.exists());
        controller.restart().start().resume();
        h.settle();
        assertTrue(h.broadcasts().contains("LOADED"));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
                child.performClick();
            }
        }
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
