/*
 * Each subclass names one screen and its folder, and every @Test here runs once per subclass
 * against that screen. Before each test, setup does four things: it fakes the media framework and
 * tags for the folder's track2.ogg, makes AudioService bindable through Host, serves a two-entry
 * M3U under the folder, and launches the screen. After each test, the screen, the services and the
 * server are all shut down. The helpers lay out the list at a fixed size so rows exist; the tests
 * then click rows, menu entries and buttons and read back the service, the preferences and the
 * started intents.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;

/**
 * What an audio screen does, run through the screen as the app uses it, with Host doing the
 * host's part. Each screen's test names the screen and its track arrays.
 */
public abstract class AudioScreenTest {
    /**
     * Prefix shared by action, extra and preference names.
     */
    static final String PACKAGE = "com.taltetor.kumpulansholawatterbaik2017.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds two #EXTINF entries with relative file names, served as more.m3u under the screen's
     * folder.
     */
    static final byte[] M3U = "#EXTINF:3,Listed one\none.ogg\n#EXTINF:3,Listed two\ntwo.ogg\n".getBytes(StandardCharsets.UTF_8);
    ActivityController<? extends Activity> controller;
    Activity screen;
    TestServer server;

    /**
     * The activity under test. It is launched in launch() and a second time in
     * tappingTheSecondRowPlaysThatTrack.
     */
    abstract Class<? extends Activity> screenClass();

    /**
     * The asset folder holding the screen's tracks. It is also the path prefix on the test server
     * and the value expected in the ringtone service's folder extra.
     */
    abstract String folder();

    @Before
    public void launch() throws Exception {
        // The host's media framework: tracks last two seconds, and asset track 2 has its tags.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // AsyncTask work runs inline, so loading done that way is finished when a call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Keys any file descriptor data source as asset@offset, so a player or retriever opened on
        // an asset descriptor is identified by the asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = app.getAssets().openFd(folder() + "/track2.ogg")) {
            // Builds the same key the transform above produces for track2.ogg, so the tags below
            // attach only to that asset.
            String source = "asset@" + file.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 2");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 2");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
        }
        // Reports external storage as mounted to any code that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Creates AudioService and registers its binder, so the screen's bindService call connects
        // during setup.
        Host.bindable(AudioService.class);
        server = new TestServer().serve("/" + folder() + "/more.m3u", "audio/x-mpegurl", M3U, null);
        // setup() runs the screen through create, start and resume.
        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        // Runs the service starts queued during launch. The autoplay test expects the first track
        // to be playing once this returns.
        Host.run();
    }

    @After
    public void stop() {
        // Ends the screen's lifecycle first, then destroys every service Host created, then stops
        // the server.
        controller.pause().stop().destroy();
        Host.reset();
        server.close();
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView creates no view holders until it is measured and laid out. A fixed 480 by
        // 800 area gives room for the rows the tests reach, up to position 3.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    View row(int position) {
        // Throws NullPointerException if the position has no holder, which happens when it is off
        // screen or past the adapter's end.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    AudioService audioService() {
        return Host.service(AudioService.class);
    }

    /** Opens a row's context menu as a long press does, and picks the entry with the title. */
    void contextMenu(int position, int titleResId) throws Exception {
        // Builds the platform's internal ContextMenuBuilder by reflection, because ContextMenu has
        // no public implementation. The row then fills it just as a long press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matches on the resolved title string, so the entry is found in whatever locale the
            // screen uses.
            if (screen.getString(titleResId).contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                // Idles the main looper so that dialogs, toasts and started activities posted by
                // the handler exist before the caller asserts on them.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(titleResId));
    }

    @Test
    public void listsTheTracksOfItsArraysAndAutoplaysTheFirst() {
        RecyclerView list = list();
        // There must be at least three rows, because tests read rows 1 and 2 and Audio208647Test
        // reaches row 3.
        assertTrue(list.getAdapter().getItemCount() >= 3);
        assertEquals("Track 2", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Description of track 2", ((TextView) row(1).findViewById(R.id.description)).getText().toString());
        // The service is already on track1.ogg and playing right after launch, with no click.
        assertEquals("track1.ogg", audioService().getCurrentItem().uri);
        assertTrue(audioService().isPlaying());
    }

    @Test
    public void tappingTheSecondRowPlaysThatTrack() {
        row(1).performClick();
        // Runs the play request that the click started.
        Host.run();
        assertEquals("track2.ogg", audioService().getCurrentItem().uri);
        assertTrue(audioService().isPlaying());
        assertEquals("Track 2", text(R.id.track_title));

        // A fresh launch while the service plays leaves that track playing.
        ActivityController<? extends Activity> again = Robolectric.buildActivity(screenClass()).setup();
        Host.run();
        assertEquals("track2.ogg", audioService().getCurrentItem().uri);
        assertTrue(audioService().isPlaying());
        again.pause().stop().destroy();
    }

    @Test
    public void theShuffleAndRepeatButtonsChangeAndKeepTheModes() {
        // One shuffle click and two repeat clicks end at SHUFFLE and ALL_TRACKS, both in the
        // screen's preferences and in the service.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        SharedPreferences prefs = app.getSharedPreferences(PACKAGE + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService().getRepeatMode());
    }

    @Test
    public void shareSendsListeningToTheTrack() throws Exception {
        // The options menu shares the current track, which is Track 1 from autoplay. The row menu
        // at position 2 shares that row's own track, Track 3.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Track 3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        // Row 1 is track2.ogg, the only asset given an artist, album and year in launch().
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 2", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album 2", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2012", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void setAsRingtoneStartsSetRingtoneServiceWithTheTrack() throws Exception {
        // Both permissions are granted up front. Earlier started services are cleared, so the next
        // one read is the one this menu entry starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        shadowOf(app).clearStartedServices();
        contextMenu(2, R.string.audio_context_menu_ringtone);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM");
        assertEquals("track3.ogg", item.uri);
        assertEquals(folder(), started.getStringExtra(PACKAGE + "SetRingtoneService.AUDIO_FOLDER"));
        // Defaults to -1, so a missing extra fails the check.
        assertEquals(RingtoneManager.TYPE_RINGTONE, started.getIntExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", -1));
    }
}
