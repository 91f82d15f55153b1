package com.ralneto.ringtoneofflinetransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;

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
        for (Class<?> screen : new Class<?>[] {Audio325995.class, Audio326099.class}) {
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
}
