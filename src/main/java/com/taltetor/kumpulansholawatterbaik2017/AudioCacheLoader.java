/*
 * Runs on the IntentService worker thread: the named app-private file is read whole, unmarshalled
 * into a Parcel and rebuilt by AudioCacheMap.CREATOR, so the file must hold the layout that
 * AudioCacheMap.writeToParcel writes.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the FILENAME file and answers LOADED with it (an empty map for a
 * missing file), or ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.taltetor.kumpulansholawatterbaik2017.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(P + "extra.FILENAME");
        // Built before reading so every reply carries the file name; the error path only changes
        // the action and drops the cache extra.
        Intent answer = new Intent(P + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", file);
        Parcel parcel = Parcel.obtain();
        try (InputStream in = openFileInput(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until end of stream: a 20000-byte file takes reads of
            // 8192, 8192 and 3616 bytes.
            for (int read; (read = in.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // Rewinds so createFromParcel starts at the entry count.
            parcel.setDataPosition(0);
            answer.putExtra(P + "extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (FileNotFoundException e) {
            answer.putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer.setAction(P + "AudioCacheLoader.broadcast.ERROR").removeExtra(P + "extra.AUDIO_CACHE");
        } finally {
            // Runs on success, missing file and error alike.
            parcel.recycle();
        }
        sendBroadcast(answer);
    }
}
