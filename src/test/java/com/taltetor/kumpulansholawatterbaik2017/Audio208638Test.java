/*
 * Points the inherited AudioScreenTest tests at the Audio208638 screen and adds two of its own.
 * One checks that the screen's playlist link is expanded to five rows and saved, and that refresh
 * expands it again while the refresh action view stays expanded. The other checks that the
 * current-time view blinks only after pause.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Audio208638Test extends AudioScreenTest {

    @Override
    Class<? extends Activity> screenClass() {
        return Audio208638.class;
    }

    @Override
    String folder() {
        return "Audio208638";
    }

    @Test
    public void itsPlaylistLinkIsExpandedAndRefreshExpandsItAgain() {
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Listed two", ((TextView) row(4).findViewById(R.id.title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio208638_PlaylistManager.readStatus(screen));

        // Clearing the loaded playlist first means the five tracks checked after the refresh come
        // from the new expansion.
        Audio208638_PlaylistManager.setLoadedPlaylist(null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // After Host.run the refresh is expected to be finished: the action view has collapsed and
        // the list is filled again.
        Host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, Audio208638_PlaylistManager.getLoadedPlaylist().size());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void theCurrentTimeBlinksOnlyWhilePaused() {
        View time = screen.findViewById(R.id.time_current);
        // Sampled before pausing, while playing, when the view must stay visible throughout.
        Set<Integer> playing = visibilities(time);
        screen.findViewById(R.id.pause).performClick();
        Host.run();
        assertEquals(Set.of(View.VISIBLE), playing);
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), visibilities(time));
    }

    private static Set<Integer> visibilities(View view) {
        Set<Integer> seen = new HashSet<>();
        // Three 500 ms steps match the blinker's interval, so a paused view is seen both visible
        // and invisible.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(view.getVisibility());
        }
        return seen;
    }
}
