/*
 * Runs the shared audio screen checks against Audio208647 and adds one more for its row 3. That
 * row's track info comes from a status page on the test server, not from tags. A page that parses
 * fills the dialog. A page that does not parse leaves only a toast and records an address in the
 * screen's lastHtml.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Audio208647Test extends AudioScreenTest {

    @Override
    Class<? extends Activity> screenClass() {
        return Audio208647.class;
    }

    @Override
    String folder() {
        return "Audio208647";
    }

    @Test
    public void aLiveStreamShowsItsServerStatusAndAFailingPageTellsTheUser() throws Exception {
        // The assertions below expect this comma list to produce 12 listeners, 9 of them unique,
        // and the title Song title.
        server.serve("/7.html", "text/html", "<body>12,1,40,100,9,128,Song title</body>".getBytes(StandardCharsets.UTF_8), null);
        contextMenu(3, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Server is online"));
        assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Song title"));
        // After a page that parses, lastHtml stays null.
        assertEquals(null, ((Audio208647) screen).lastHtml);
        dialog.dismiss();

        server.close();
        // A fresh server answers the same path with a body that is not a comma list, so reading
        // the status fails.
        server = new TestServer().serve("/7.html", "text/html", "<body>Busy</body>".getBytes(StandardCharsets.UTF_8), null);
        contextMenu(3, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The recorded address is BASE plus /live, not the /7.html status page.
        assertEquals(TestServer.BASE + "/live", ((Audio208647) screen).lastHtml);
        // No dialog with id 3 is shown after the failure.
        assertEquals(null, shadowOf(screen).getDialogById(3));
    }
}
