/*
 * Drives AudioCacheService with start intents run through Host, then reads its broadcasts and
 * status queries to check downloading, deleting and switching between cache files. Each test
 * starts a local TestServer with two paths: one serves an audio body, the other an HTML body under
 * an .ogg name. Afterwards the server is closed and every service is destroyed, so state does not
 * carry into the next test.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.taltetor.kumpulansholawatterbaik2017.";
    private static final byte[] SONG = "OggS not really a song".getBytes(StandardCharsets.UTF_8);
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so anything the service hands to an
        // AsyncTask is finished by the time Host.run returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new TestServer().serve("/song.ogg", "audio/ogg", SONG, null)
                .serve("/page.ogg", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8), null);
        // The instance comes from Host, so it is the same object that Host.run later feeds the
        // started intents to, and the test's queries see its state.
        cache = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
        Host.reset();
    }

    private void send(String action, String uri) {
        // Every action carries the URI and AUTOPLAY set to true. The DOWNLOADED broadcast is
        // expected to echo AUTOPLAY back.
        app.startService(new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FROM_URI", uri).putExtra(PACKAGE + "extra.AUTOPLAY", true));
        Host.run();
    }

    /**
     * Scans the broadcasts newest first, so if an action was sent more than once the latest one is
     * returned. The test fails if none match.
     */
    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((PACKAGE + action).equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void downloadThenDelete() throws Exception {
        String uri = TestServer.BASE + "/song.ogg";
        send("DOWNLOAD", uri);
        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        File file = new File(downloaded.getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // Downloads land in the audio subfolder of the app's cache directory.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertTrue(downloaded.getBooleanExtra(PACKAGE + "extra.AUTOPLAY", false));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));

        // The file is local, so it is deleted with no network as well.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("DELETE", uri);
        assertEquals(uri, last("AudioCache.broadcast.DELETED").getStringExtra(PACKAGE + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aPageInsteadOfAudioEndsAsErrorWithNoFileKept() {
        String uri = TestServer.BASE + "/page.ogg";
        send("DOWNLOAD", uri);
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(PACKAGE + "extra.FILE"));
        assertTrue(error.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        // The audio folder exists but is empty, so the HTML body was not kept as a file. list()
        // would return null, failing this line, if the folder were missing.
        assertEquals(0, new File(app.getCacheDir(), "audio").list().length);
    }

    @Test
    public void switchCacheSavesTheLoadedCacheAndLoadsTheOther() {
        // Each switch is followed by Host.run, so any service work it started completes before the
        // cache is touched again.
        cache.switchCache("Audio208634_cache.dat");
        Host.run();
        cache.setPath("song", "/songs/song.ogg");
        cache.setDownloaded("song", true);

        cache.switchCache("Audio208638_cache.dat");
        Host.run();
        // The entry set under the first file is absent under the second and is back when the first
        // file is switched in again. This shows the switch saved it before loading the other file.
        assertFalse(cache.contains("song"));

        cache.switchCache("Audio208634_cache.dat");
        Host.run();
        assertTrue(cache.isCached("song"));
        assertEquals("/songs/song.ogg", cache.getPath("song"));
    }
}
