/*
 * Checks that the main screen lists the Audio326052 screen at position 2 and that clicking that
 * row starts its activity.
 */
package com.ralneto.ringtoneofflinetransformer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensTheChosenScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets tasks posted during setup run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView screens = (ListView) activity.findViewById(R.id.screen_list);

        int position = 2;
        assertEquals(activity.getString(R.string.Audio326052_activity_title), screens.getItemAtPosition(position));
        // getChildAt needs the row to be laid out; the click goes to the list's item click
        // listener.
        screens.performItemClick(screens.getChildAt(position), position, screens.getItemIdAtPosition(position));

        assertEquals("com.ralneto.ringtoneofflinetransformer.Audio326052",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
