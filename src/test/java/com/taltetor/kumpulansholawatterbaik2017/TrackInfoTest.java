/*
 * Tests the app's background work. HtmlTrackInfoTask fetches a status page from a local HTTP
 * server, and AssetTrackInfoTask reads tags registered on Robolectric's metadata retriever for a
 * packaged asset. SetRingtoneService copies an asset and makes it the default alarm. AsyncTasks
 * run their background part inline, and idling the main looper delivers their results. Each
 * callback appends to the shared results list in the order it fires, which the assertions rely on.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so the list starts empty each time. The first test
     * clears it between its two runs.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        // doInBackground runs synchronously on the calling thread, while onPostExecute is still
        // posted to the main looper, so each execute is followed by idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        Host.reset();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1, writing only the bytes actually read.
        for (int read; (read = in.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
        return bytes.toByteArray();
    }

    /**
     * Records a DownloadResult on success and "url code" on error. The third callback adds
     * "failed", so a failing run leaves both entries in that order.
     */
    private HtmlTrackInfoTask statusTask() {
        return new HtmlTrackInfoTask(new HtmlTrackInfoTask.DownloadCallback() {
            @Override
            public void onResult(DownloadResult result) {
                results.add(result);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        }, () -> results.add("failed"));
    }

    @Test
    public void theStatusPageLineParsesAndAnErrorPageFails() throws Exception {
        // The numbers map in order to the six counters, and "Artist - Song, live" keeps its comma
        // as the title, so only the first six commas split fields.
        byte[] status = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>".getBytes(StandardCharsets.UTF_8);
        byte[] error = "<html><body>Server busy</body></html>".getBytes(StandardCharsets.UTF_8);
        // Only /7.html is served, yet the task is given /live, so a result proves it fetches the
        // status page on the stream's host. Idling happens inside the try so the reply arrives
        // before the fixed port is released for the second server.
        try (TestServer server = new TestServer().serve("/7.html", "text/html", status, null)) {
            statusTask().execute(TestServer.BASE + "/live");
            shadowOf(Looper.getMainLooper()).idle();
        }
        DownloadResult result = (DownloadResult) results.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getSongTitle());

        results.clear();
        try (TestServer server = new TestServer().serve("/7.html", "text/html", error, null)) {
            statusTask().execute(TestServer.BASE + "/live");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A body without the numeric line reports the stream URL with code -3, then the failure
        // callback adds "failed".
        assertEquals(List.of(TestServer.BASE + "/live -3", "failed"), results);
    }

    @Test
    public void tagsOfAnAssetTrackComeBack() throws Exception {
        // The host's media framework knows asset tracks by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // openFd works only on assets stored uncompressed. Its start offset forms the same
        // "asset@offset" key the transform above produces, so the retriever finds the tags added
        // next.
        AssetFileDescriptor file = app.getAssets().openFd("Audio208634/track2.ogg");
        String source = "asset@" + file.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Track 2");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 2");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 208634");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2012");
        // The task receives the descriptor itself, and its callback puts a TrackInfo into results.
        new AssetTrackInfoTask(results::add).execute(file);
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Track 2", info.title);
        assertEquals("Artist 2", info.artist);
        assertEquals("Album 208634", info.album);
        assertEquals("2012", info.year);
    }

    @Test
    public void setRingtoneServiceMakesTheWrittenFileTheDefaultOfItsType() throws Exception {
        AudioItem item = new AudioItem("Track 3", "track3.ogg", "", AudioItem.Type.ASSET);
        // Extra keys and the reply action are the service's class name plus a suffix.
        String service = "com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.";
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(service + "AUDIO_ITEM", item)
                .putExtra(service + "AUDIO_FOLDER", "Audio208634").putExtra(service + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        Host.run();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is taken as the service's answer.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals(service + "RINGTONE_SET", answer.getAction());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The URI in the broadcast must be the new default alarm, and the bytes behind it must
        // equal the asset.
        assertEquals(answer.getStringExtra(service + "RINGTONE_URI"), String.valueOf(alarm));
        try (InputStream written = app.getContentResolver().openInputStream(alarm);
             InputStream track = app.getAssets().open("Audio208634/track3.ogg")) {
            assertArrayEquals(readAll(track), readAll(written));
        }
        // Only the requested type changes: the default ringtone stays unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
