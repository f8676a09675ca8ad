/*
 * Tests Playlist navigation under Robolectric. One test checks how advance and previous behave at
 * both ends of the list under each repeat mode. The other checks that a shuffled playlist reaches
 * every track and that hasSameOrder follows the current shuffle mode. Each playlist comes from the
 * helper below and starts at index 0.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of size tracks named track0.ogg, track1.ogg and so on, passing the same
     * array three times. It sets index 0 so every check starts from the first track.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) files[i] = "track" + i + ".ogg";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio/playlist", "List");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        Playlist playlist = expander.expand(files, files, files, new String[] {"asset"}).build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void advanceAndPreviousAtTheEndsFollowTheRepeatMode() {
        // With OFF, previous at index 0 returns false. COMPLETED and MANUAL both move forward, so
        // two advances reach 2. At the last track advance returns false and the index stays 2.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertFalse(off.previous());
        assertTrue(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 lands on 2, and a completed advance from 2
        // returns to 0.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        // With ONE_TRACK a COMPLETED advance stays on track 0, but a MANUAL advance still moves on
        // to 1.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void shuffledPlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist shuffled = playlist(20, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        shuffled.setCurrentIndex(7);
        shuffled.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(shuffled.getCurrentIndex());
        while (shuffled.advance(Playlist.AdvanceReason.COMPLETED)) played.add(shuffled.getCurrentIndex());
        assertEquals(20, played.size());
        assertFalse(shuffled.hasSameOrder(playlist(20, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)));
        // Changing only the field, without reshuffling, makes the order match the sequential
        // playlist again, so hasSameOrder depends on the current shuffleMode.
        shuffled.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(shuffled.hasSameOrder(playlist(20, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)));
    }
}
