/*
 * Runs every check in AudioScreenTest against the Audio209088 screen, whose tracks and playlist
 * live under the Audio209088 folder.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio209088Test extends AudioScreenTest {

    @Override
    Class<? extends Activity> screenClass() {
        return Audio209088.class;
    }

    @Override
    String folder() {
        return "Audio209088";
    }
}
