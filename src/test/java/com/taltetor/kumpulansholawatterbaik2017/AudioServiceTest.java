/*
 * Exercises AudioService directly with a three-track playlist built from the Audio208634 resource
 * arrays; the media shadow makes each track two seconds long. Commands arrive as start intents run
 * through Host. Results are read from the STATE_CHANGED and ERROR broadcasts and from the
 * service's getters. Advancing the main looper's clock stands for playback time, which is how
 * completion and the repeat modes are tested.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PACKAGE = "com.taltetor.kumpulansholawatterbaik2017.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's media framework: every track lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Taken from Host, so the intents that send() starts reach this same instance.
        service = Host.service(AudioService.class);
        playlist = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio208634_track_files,
                R.array.Audio208634_track_titles, R.array.Audio208634_track_descriptions, R.array.Audio208634_track_types).build();
        // id and folder are set by hand because withResources builds the playlist from the arrays
        // alone.
        playlist.id = "Audio208634/playlist_1";
        playlist.folder = "Audio208634";
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private void send(String action, int index) {
        // The index extra names the track to play.
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(PACKAGE + "extra.TRACK_INDEX", index));
        Host.run();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((PACKAGE + "broadcast.STATE_CHANGED").equals(sent.getAction())) states.add(sent.getStringExtra(PACKAGE + "extra.STATE"));
        }
        // Clears the broadcasts after reading them, so each call returns only the states sent
        // since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    private static void playFor(long seconds) {
        // Moves the main looper's clock forward, which runs anything the media player shadow
        // scheduled in that time, such as a track finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playPauseResumeAndStop() {
        send(service.getPlayAction(), 1);
        // Playing index 1 goes from Preparing to Playing within one Host.run.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals("track2.ogg", service.getCurrentItem().uri);
        assertEquals(2000, service.getDuration());

        send(service.getPauseAction(), 0);
        assertEquals(List.of("Paused"), states());
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), states());

        send(service.getStopAction(), 0);
        assertEquals(List.of("Stopped"), states());
        // After a stop, the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completionAdvancesByTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // Three seconds covers the two-second track at index 1, so playback moves on to index 2
        // and keeps playing. The next three seconds finish that last track, and the service stops.
        playFor(3);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playFor(3);
        assertTrue(service.isStopped());

        // With ONE_TRACK set, the track at index 0 finishes and starts again at the same index.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        playFor(3);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Next moves from index 0 to 1 even though the intent's index extra is 0.
        send(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPrevAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatFailsToPrepareSendsError() {
        String url = TestServer.BASE + "/missing.ogg";
        // Makes preparing this URL throw, so the service takes its error path without any network
        // access.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("cannot open " + url));
        Playlist remote = new Playlist.PlaylistExpander("remote", "Remote")
                .expand(new String[] {url}, new String[] {"Missing"}, new String[] {""}, new String[] {"url"}).build();
        service.setPlaylist(remote);
        send(service.getPlayAction(), 0);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The ERROR broadcast must be the last one sent, after any state changes.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(PACKAGE + "broadcast.ERROR", last.getAction());
        assertEquals("cannot open " + url, last.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
