/*
 * Tests the per-screen PlaylistManager IntentServices: loading a saved playlist file, expanding a
 * playlist from resource arrays and the M3U links they hold, saving the result, and cancelling.
 * Each job is a start intent whose action and filename are built from the screen name, and Host
 * runs it so its queue completes. The tests then check the last broadcast, the manager's static
 * playlist, the saved file and the status kept in SharedPreferences. Services are reset after each
 * test; the last test also resets after each manager, so every pass starts with fresh instances.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.taltetor.kumpulansholawatterbaik2017.";
    /**
     * Every extra key uses this prefix. Action and broadcast names instead put the screen name
     * before .PlaylistManager.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        Host.reset();
    }

    private Intent action(String screen, String action, Class<?> manager) {
        // FILENAME is the screen name plus _playlist.json, and the File checks below find it in
        // the app's files directory.
        return new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    private Intent expand(String screen, Class<?> manager, int files, int titles, int descriptions, int types) {
        return action(screen, "EXPAND", manager).putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing has been broadcast.
        return sent.get(sent.size() - 1);
    }

    private void run(Intent intent) {
        // startService only queues the intent; Host.run delivers it and runs the worker queue.
        app.startService(intent);
        Host.run();
    }

    @Test
    public void loadExpandSaveAndLoadAgain() throws Exception {
        String broadcast = PACKAGE + "Audio208634.PlaylistManager.broadcast.";
        // Nothing has been saved yet, so LOAD reports NOT_FOUND.
        run(action("Audio208634", "LOAD", Audio208634_PlaylistManager.class));
        assertEquals(broadcast + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // An empty playlist is seeded as the current one before EXPAND runs.
        Audio208634_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio208634/playlist_1", "Songs").build());
        run(expand("Audio208634", Audio208634_PlaylistManager.class, R.array.Audio208634_track_files, R.array.Audio208634_track_titles,
                R.array.Audio208634_track_descriptions, R.array.Audio208634_track_types));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(broadcast + "PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals(broadcast + "PLAYLIST_SAVED", lastBroadcast().getAction());
        assertTrue(new File(app.getFilesDir(), "Audio208634_playlist.json").exists());
        // Right after a save the status reads SAVED; after the load below it reads FRESH.
        assertEquals(PlaylistStatus.SAVED, Audio208634_PlaylistManager.readStatus(app));

        // Cleared so that the load below must come from the file and not from memory.
        Audio208634_PlaylistManager.setCurrentPlaylist(null);
        run(action("Audio208634", "LOAD", Audio208634_PlaylistManager.class));
        assertEquals(broadcast + "PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Audio208634_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        assertEquals("track2.ogg", loaded.getUri(1));
        assertEquals("Track 2", loaded.getItem(1).title);
        assertEquals("Audio208634", loaded.folder);
        assertEquals(PlaylistStatus.FRESH, Audio208634_PlaylistManager.readStatus(app));

        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS, so the same file now
        // loads as STALE.
        Thread.sleep(5);
        run(action("Audio208634", "LOAD", Audio208634_PlaylistManager.class).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(broadcast + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expansionReplacesAPlaylistLinkByItsEntriesAndCancelEndsIt() throws Exception {
        // Holds one relative entry and one absolute URL.
        byte[] m3u = "#EXTM3U\n#EXTINF:3,Listed one\none.ogg\n#EXTINF:3,Listed two\nhttp://127.0.0.1:8917/two.ogg\n".getBytes(StandardCharsets.UTF_8);
        String broadcast = PACKAGE + "Audio208638.PlaylistManager.broadcast.";
        try (TestServer server = new TestServer().serve("/Audio208638/more.m3u", "audio/x-mpegurl", m3u, null)) {
            Audio208638_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Audio208638/playlist_1", "Songs").build());
            run(expand("Audio208638", Audio208638_PlaylistManager.class, R.array.Audio208638_track_files, R.array.Audio208638_track_titles,
                    R.array.Audio208638_track_descriptions, R.array.Audio208638_track_types));
            Playlist expanded = Audio208638_PlaylistManager.getLoadedPlaylist();
            // The result has 5 entries with the listed ones at 3 and 4. So the arrays' four rows
            // end in the link, which is replaced by its two entries.
            assertEquals(5, expanded.size());
            assertEquals("Listed one", expanded.getItem(3).title);
            // The relative one.ogg resolves against the M3U's own folder, /Audio208638/.
            assertEquals("http://127.0.0.1:8917/Audio208638/one.ogg", expanded.getUri(3));
            assertEquals("http://127.0.0.1:8917/two.ogg", expanded.getUri(4));
            // An absolute http entry counts as cacheable.
            assertTrue(expanded.getItem(4).isCacheable());
        }

        // A CANCEL that reaches the manager while it fetches the link ends the expansion.
        Intent cancel = action("Audio209088", "CANCEL", Audio209088_PlaylistManager.class);
        // The callback given to serve sends CANCEL to the running manager while the request for
        // more.m3u is being answered.
        try (TestServer server = new TestServer().serve("/Audio208638/more.m3u", "audio/x-mpegurl", m3u,
                () -> Host.service(Audio209088_PlaylistManager.class).onStartCommand(cancel, 0, 99))) {
            Audio209088_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio209088/playlist_1", "Songs").build());
            // Audio209088 expands with Audio208638's arrays, so its link points at the same
            // /Audio208638/more.m3u path on the server.
            run(expand("Audio209088", Audio209088_PlaylistManager.class, R.array.Audio208638_track_files, R.array.Audio208638_track_titles,
                    R.array.Audio208638_track_descriptions, R.array.Audio208638_track_types));
            assertEquals(PACKAGE + "Audio209088.PlaylistManager.broadcast.ERROR", lastBroadcast().getAction());
            assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
            // No file is written after a cancel, even though SAVE_AFTER_EXPANDING is set.
            assertFalse(new File(app.getFilesDir(), "Audio209088_playlist.json").exists());
        }
    }

    @Test
    public void anUnreadableFileAndAnEarlyCancelEndTheirJobOnce() throws Exception {
        // One manager per screen; each goes through the same two checks.
        Class<?>[] managers = {Audio208634_PlaylistManager.class, Audio208638_PlaylistManager.class, Audio208644_PlaylistManager.class,
                Audio208647_PlaylistManager.class, Audio209088_PlaylistManager.class};
        for (Class<?> manager : managers) {
            // The screen name is the class name with the _PlaylistManager suffix removed.
            String screen = manager.getSimpleName().replace("_PlaylistManager", "");
            try (FileOutputStream out = app.openFileOutput(screen + "_playlist.json", 0)) {
                out.write("{not json".getBytes(StandardCharsets.UTF_8));
            }
            run(action(screen, "LOAD", manager));
            assertEquals(screen, "ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
            // The status is also kept in a preferences file named after that screen's manager.
            assertEquals(screen, "ERROR_LOADING", app.getSharedPreferences(PACKAGE + screen + ".PlaylistManager", 0).getString("STATUS", null));

            // A CANCEL that comes before the EXPAND is handled: one error, and the status says cancelled.
            new Playlist.PlaylistFile(new Playlist.PlaylistExpander(screen + "/playlist_1", "Songs").build()).write(app, screen + "_playlist.json");
            run(action(screen, "LOAD", manager));
            IntentService service = Host.service(manager.asSubclass(IntentService.class));
            // CANCEL goes to onStartCommand without the worker queue being idled, so it waits
            // ahead of the EXPAND that Host.handle queues and then runs.
            service.onStartCommand(action(screen, "CANCEL", manager), 0, 99);
            int sent = shadowOf(app).getBroadcastIntents().size();
            Host.handle(service, expand(screen, manager, R.array.Audio208638_track_files, R.array.Audio208638_track_titles,
                    R.array.Audio208638_track_descriptions, R.array.Audio208638_track_types));
            // CANCEL and EXPAND together add exactly one broadcast.
            assertEquals(screen, sent + 1, shadowOf(app).getBroadcastIntents().size());
            assertEquals(screen, "CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, "CANCELLED_EXPANDING", app.getSharedPreferences(PACKAGE + screen + ".PlaylistManager", 0).getString("STATUS", null));
            // Destroys the services so the next manager in the loop starts with fresh instances.
            Host.reset();
        }
    }
}
