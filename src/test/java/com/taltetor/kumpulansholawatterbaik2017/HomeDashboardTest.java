/*
 * Launches HomeDashboard and checks three things: its list of five entries, its toolbar title, and
 * that tapping an entry starts the matching screen.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest {

    @Test
    public void listsTheFiveScreensAndOpensTheTappedOne() {
        HomeDashboard home = Robolectric.buildActivity(HomeDashboard.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio208644_activity_title), list.getAdapter().getItem(2));
        // The toolbar's first child is read as the title view, which holds the app name.
        assertEquals(home.getString(R.string.app_name), ((TextView) ((android.view.ViewGroup) home.findViewById(R.id.toolbar)).getChildAt(0)).getText());
        // Item 2 is the Audio208644 entry, so the activity started must be Audio208644.
        shadowOf(list).performItemClick(2);
        assertEquals(Audio208644.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
