/*
 * Runs on the IntentService worker thread, one intent at a time. It takes the file name and the
 * cache map from the extras, flattens the map into a Parcel and writes the parcel's raw bytes to a
 * private file, replacing any earlier contents. A broadcast follows on every path, carrying the
 * file name.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's files dir and answers SAVED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared prefix for action and extra names; receivers must build the same strings to match.
     */
    private static final String P = "com.taltetor.kumpulansholawatterbaik2017.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(P + "extra.AUDIO_CACHE");
        String result = "SAVED";
        // The parcel is obtained before the try so the finally block can recycle it on every path.
        Parcel parcel = Parcel.obtain();
        try (OutputStream out = openFileOutput(file, Context.MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        // The action suffix is the result, so listeners register for the SAVED and ERROR actions
        // separately.
        sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", file));
    }
}
