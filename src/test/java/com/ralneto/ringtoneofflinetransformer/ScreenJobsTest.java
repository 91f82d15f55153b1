/*
 * Runs the same user-level jobs against each of four playlist screen classes: loading and saving
 * the playlist, playback controls, shuffle and repeat, sharing, navigation, setting system sounds
 * and the track-info dialog. Every test launches its screen through an AppHarness, acts through
 * views, the toolbar menu or a row's context menu, and calls h.settle() before checking effects.
 * Resource names are the screen's simple name plus a suffix, so one test body finds each screen's
 * own titles, arrays and files. The tests read h.broadcasts() as the broadcast names sent since
 * the previous call; the exact lists checked in the sound test depend on that.
 */
package com.ralneto.ringtoneofflinetransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of the four playlist screens, each run for every screen as a user would: the app
 * started from the launcher, the screen chosen there, driven through its views and menus.
 * -Dscreens=Audio325995,... runs only those screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Naming each case "{0}" labels the runs with the screen's simple name, which is also the word
     * matched by the screens property.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> all = new ArrayList<>();
        for (Class<?> screen : new Class<?>[] {Audio325995.class, Audio326032.class, Audio326052.class, Audio326099.class}) {
            // The screens property is a comma-separated list of simple names; when it is unset or
            // empty all four screens run, and a list naming none of them yields no cases at all.
            String only = System.getProperty("screens");
            if (only == null || only.isEmpty() || Arrays.asList(only.split(",")).contains(screen.getSimpleName())) {
                all.add(new Object[] {screen.getSimpleName(), screen});
            }
        }
        return all;
    }

    private final String name;
    private final Class<? extends AppCompatActivity> screen;
    /**
     * JUnit builds a new instance for every test method, so each test gets its own harness and the
     * screens start without state left by another test.
     */
    private final AppHarness h = new AppHarness();

    public ScreenJobsTest(String name, Class<? extends AppCompatActivity> screen) {
        this.name = name;
        this.screen = screen;
    }

    /**
     * Looks a resource up by its name at run time, because its name depends on the screen;
     * getIdentifier returns 0 when no such resource exists.
     */
    private int res(String type, String resName) {
        return h.app.getResources().getIdentifier(resName, type, h.app.getPackageName());
    }

    private List<String> trackTitles() {
        // For the Audio326032 screen this reads the array Audio326032_track_titles, the titles in
        // the screen's original order.
        return Arrays.asList(h.app.getResources().getStringArray(res("array", name + "_track_titles")));
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    /**
     * Reads only the rows RecyclerView has laid out, so comparing the result with all track titles
     * also checks that every row is on screen.
     */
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

    /**
     * performIdentifierAction runs the item's action as a tap on it would, without opening the
     * menu.
     */
    private static void tapMenu(AppCompatActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void opensExpandsSavesThenLoadsAndRefreshes() {
        // On a first launch there is no saved playlist, so the screen reports PLAYLIST_NOT_LOADED,
        // expands its list from resources, saves it and writes name_playlist.json.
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

        // The second launch finds the saved file, so it loads it and must not expand again; equal
        // rows show that the saved playlist keeps the order.
        activity = h.launch(screen).get();
        sent = h.broadcasts();
        assertTrue(sent.toString(), sent.contains("PLAYLIST_LOADED") && !sent.contains("PLAYLIST_EXPANDED"));
        assertEquals(trackTitles(), rowTitles(activity));

        tapMenu(activity, R.id.refresh);
        // While a refresh is running the refresh item carries an action view; it is cleared once
        // the refresh ends, after the expansion has been broadcast again.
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
        // Row 1 is tapped, so the track shown and the total time of 0:05 belong to the second
        // track; progress and positions below are in milliseconds.
        list.getChildAt(1).performClick();
        h.settle();
        assertEquals(AudioService.PlaybackState.Playing, h.audioService().getPlaybackState());
        assertEquals(View.GONE, visibility(activity, R.id.play));
        assertEquals(View.VISIBLE, visibility(activity, R.id.pause));
        assertEquals(trackTitles().get(1), text(activity, R.id.track_title));
        assertEquals("0:05", text(activity, R.id.time_total));
        // After about 2.1 s of playback the bar stands near 2000 within 100 ms and the clock shows
        // 0:02.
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
        // After resuming, the time is visible again and one second later the bar has gone on from
        // the paused position by about 1000.
        assertEquals(pausedAt + 1000, seekBar.getProgress(), 100);

        // a drag to the middle of the bar
        int y = seekBar.getHeight() / 2;
        // The touch lands halfway across the track between the bar's paddings, so on the
        // five-second track the seek should end near 2500 ms.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        h.settle();
        assertEquals(2500, h.audioService().getCurrentPosition(), 100);

        // Next moves from track 1 to track 2, and two taps on prev move from 2 back to 0; playback
        // goes on after these skips.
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
        // Stop resets the shown time to 0:00 and brings back the play button.
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    /** Scrolls to the row, long-presses it and taps its context menu's entry. */
    private void contextMenu(AppCompatActivity activity, int row, int entry) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The row must be scrolled into view and laid out first, or findViewByPosition returns
        // null for it.
        list.scrollToPosition(row);
        h.settle();
        list.getLayoutManager().findViewByPosition(row).performLongClick();
        // The context menu is shown as a framework AlertDialog with a list, so its entries are
        // matched by their visible text and not by item ids.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(activity.getString(entry))) {
                entries.performItemClick(entries.getChildAt(i), i, entries.getItemIdAtPosition(i));
                return;
            }
        }
        // Reaching here means the entry's text was missing from the list, so the test fails and
        // names the entry.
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
        // Both indicators start with the same tint, taken as the off tint; later checks only
        // compare against it.
        ColorFilter off = tint(activity, R.id.indicator_shuffle);
        assertEquals(off, tint(activity, R.id.indicator_repeat));

        // The screen's private playlist field is read by reflection so the loop can see its order
        // change.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        do {
            activity.findViewById(R.id.indicator_shuffle).performClick();
            // A tap toggles shuffle, so when the toast after it is not "shuffle on" the tap has
            // turned shuffle off and a second tap turns it on again.
            if (!ShadowToast.getTextOfLatestToast().equals(activity.getString(R.string.audio_shuffle_is_on))) {
                activity.findViewById(R.id.indicator_shuffle).performClick();
            }
        } while (titles(playlist).equals(trackTitles()));
        h.settle();
        assertEquals(titles(playlist), rowTitles(activity));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audioService().getShuffleMode());
        assertNotEquals(off, tint(activity, R.id.indicator_shuffle));
        // Repeat taps step from off to one track, then to all tracks, each with its own toast and
        // icon.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audioService().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(activity, R.id.indicator_repeat));
        assertNotEquals(off, tint(activity, R.id.indicator_repeat));

        // The toolbar items set a mode directly instead of stepping through the modes, here
        // shuffle off and repeat of a single track.
        tapMenu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audioService().getShuffleMode());
        assertEquals(off, tint(activity, R.id.indicator_shuffle));
        tapMenu(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audioService().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
        // Shuffle is turned on again just before the screen is destroyed, so the next launch must
        // restore shuffle on and repeat one.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        controller.pause().stop().destroy();
        h.settle();

        activity = h.launch(screen).get();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
        assertNotEquals(off, tint(activity, R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audioService().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audioService().getPlaylist().repeatMode);
        // From the restored one-track mode the next tap goes to all tracks, so the restored mode
        // is the starting point of the cycle.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    private String shared(AppCompatActivity activity) {
        // Returns the text of the ACTION_SEND intent that the screen started last, failing if that
        // intent is not a send.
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
        h.settle();
        String text = shared(activity);
        // The first track's file has tags, so the shared text is the title followed by a bracket
        // holding the tagged artist, album name and year.
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, title + " (")));
        assertTrue(text, text.contains(name + " Tones") && text.contains("Tone Maker") && text.endsWith("2024)"));
        // nothing playing: the toolbar item shares the list's current track
        tapMenu(activity, R.id.share);
        assertEquals(text, shared(activity));
        contextMenu(activity, 1, R.string.audio_context_menu_share);
        // Track 1 is shared as its title alone, with no bracket of tags.
        assertEquals(activity.getString(R.string.listening_to, trackTitles().get(1)), shared(activity));

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        h.settle();
        tapMenu(activity, R.id.share);
        // Once track 0 is playing, the toolbar share gives only its title, without the tag bracket
        // its row gave.
        assertEquals(activity.getString(R.string.listening_to, title), shared(activity));
    }

    @Test
    public void goesToTheCurrentTrackUpAndKeepsTheCacheFile() {
        ActivityController<? extends AppCompatActivity> controller = h.launch(screen);
        AppCompatActivity activity = controller.get();
        // The cache file is named after the screen and lives in the app's private files directory.
        File cacheFile = h.app.getFileStreamPath(name + "_cache.dat");
        assertTrue(h.broadcasts().contains("LOADED"));
        tapMenu(activity, R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Pausing and stopping the screen writes the cache file, and bringing it back to the front
        // loads it again, as the second LOADED broadcast shows.
        controller.pause().stop();
        h.settle();
        assertTrue(cacheFile.exists());
        controller.restart().start().resume();
        h.settle();
        assertTrue(h.broadcasts().contains("LOADED"));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The up arrow is found as the toolbar's ImageButton whose content description equals the
        // navigation one, since the toolbar does not expose it by id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
                child.performClick();
            }
        }
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Up starts MainActivity and finishes this screen.
        assertTrue(activity.isFinishing());
    }

    /** The screen's saved playlist with a live stream added as its last track. */
    private void saveWithLiveStream(String url) throws Exception {
        // One launch and destroy makes the screen write its playlist file, which is then edited on
        // disk.
        h.launch(screen).pause().stop().destroy();
        h.settle();
        File file = h.app.getFileStreamPath(name + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The stream is appended to items, so it becomes the last track; its row index equals the
        // number of resource tracks.
        json.getJSONArray("items").put(new JSONObject().put("title", "Radio").put("description", "On air")
                .put("url", url).put("streamType", "LIVE"));
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the app-op mode for writing system settings for this app's uid and package, which
        // decides whether the screen must first ask for that permission.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), h.app.getPackageName(), mode);
    }

    @Test
    public void setsTheSoundsAfterThePermissionStepsButNoLiveStreamNorWithoutStorage() throws Exception {
        // A live stream is added so the test can later check that a stream cannot become a system
        // sound.
        saveWithLiveStream("http://127.0.0.1:9/live");
        AppCompatActivity activity = h.launch(screen).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_IGNORED);
        // With write-settings ignored, asking for a ringtone first shows a dialog; its positive
        // button opens the system write-settings screen.
        contextMenu(activity, 1, R.string.audio_context_menu_ringtone);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the settings screen's result is delivered, so the screen goes
        // on to ask for external storage.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered to the screen by hand, as the system would after the permission
        // dialog, and only then is the ringtone set.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        h.settle();
        assertTrue(h.broadcasts().contains("RINGTONE_SET"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));

        contextMenu(activity, 2, R.string.audio_context_menu_notification_sound);
        contextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        h.settle();
        // Both permissions are now held, so notification and alarm sounds are set at once, each
        // sending one RINGTONE_SET.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), h.broadcasts());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM));

        // The last row is the live stream, which is refused with a toast naming the alarm sound,
        // and nothing is set.
        contextMenu(activity, trackTitles().size(), R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Without mounted external storage the notification sound is refused too, so no broadcast
        // follows either refusal.
        contextMenu(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        h.settle();
        assertEquals(Arrays.asList(), h.broadcasts());
    }

    /**
     * Returns null for a field that is hidden, so lists of fields can show which parts the dialog
     * leaves out.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    @Test
    public void showsTrackInfoOfAFileAndOfTheStandInStreamAlsoAfterRecreation() throws Exception {
        Process server = AppHarness.startStandIn("Morning Show");
        try {
            saveWithLiveStream(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
            ActivityController<? extends AppCompatActivity> controller = h.launch(screen);
            contextMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
            Dialog progress = ShadowDialog.getLatestDialog();
            // While the file's tags are being read a progress dialog shows; it is dismissed once
            // the info dialog appears.
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            h.settle();
            assertFalse(progress.isShowing());
            Dialog info = ShadowDialog.getLatestDialog();
            String[] descriptions = h.app.getResources().getStringArray(res("array", name + "_track_descriptions"));
            // A file track shows its tags and description; the shoutcast field, which stream
            // statistics fill, stays hidden, hence null.
            List<String> shown = Arrays.asList(trackTitles().get(0), "Tone Maker", name + " Tones", "2024", null, descriptions[0]);
            int[] fields = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
            List<String> texts = new ArrayList<>();
            for (int field : fields) {
                texts.add(text(info, field));
            }
            assertEquals(shown, texts);

            // The open info dialog is shown again after the screen is recreated, with the same
            // title and description.
            controller.recreate();
            h.settle();
            info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals(trackTitles().get(0), text(info, R.id.title_text));
            assertEquals(descriptions[0], text(info, R.id.description_text));
            ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            h.settle();
            // recreated while the file's tags are still being read: the new screen reads them
            contextMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
            controller.recreate();
            h.settle();
            info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Tone Maker", text(info, R.id.artist_text));
            ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            h.settle();

            contextMenu(controller.get(), trackTitles().size(), R.string.audio_context_menu_track_info);
            h.settle();
            info = ShadowDialog.getLatestDialog();
            String nl = System.getProperty("line.separator");
            // For the stream, the title holds the track title, a blank line and the title the
            // server reports, and the statistics go one per line into the shoutcast field.
            assertEquals("Radio" + nl + nl + "Morning Show", text(info, R.id.title_text));
            assertEquals(Arrays.asList("Stream online", "Listeners: 0 (0 unique)", "Peak listeners: 0",
                    "Maximum listeners: 32", "Bitrate: 128 kbps"), Arrays.asList(text(info, R.id.shoutcast_text).split(nl)));
            assertEquals("On air", text(info, R.id.description_text));
            assertNull(text(info, R.id.artist_text));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void trackInfoOfAStreamWithoutStatsPageShowsTheTrackAndAsksTheServerOnlyOnce() throws Exception {
        java.util.concurrent.atomic.AtomicInteger asked = new java.util.concurrent.atomic.AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the stream's
        // URL.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Every request is counted and answered with a page that has no statistics in it.
        server.createContext("/", ex -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>no statistics here</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        try {
            saveWithLiveStream("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            AppCompatActivity activity = h.launch(screen).get();
            for (int i = 0; i < 2; i++) {
                contextMenu(activity, trackTitles().size(), R.string.audio_context_menu_track_info);
                h.settle();
                Dialog info = ShadowDialog.getLatestDialog();
                // Without statistics, the dialog shows the stream's title, hides the shoutcast
                // field and keeps the description.
                assertEquals(Arrays.asList("Radio", null, "On air"), Arrays.asList(text(info, R.id.title_text),
                        text(info, R.id.shoutcast_text), text(info, R.id.description_text)));
                ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                h.settle();
            }
            // The info dialog was opened twice but the server was asked once, so the screen keeps
            // the first answer for the stream.
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }
}
