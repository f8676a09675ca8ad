/*
 * Runs on the IntentService worker thread: it copies one track into the public ringtone,
 * notification or alarm folder, registers it in the media store and sets it as the device default
 * for that sound type. From Android Q on, the media store creates the file and returns a stream to
 * write. Before Q, the file is written directly and its path is recorded. Each request ends in one
 * broadcast, either success with the new content URI or ERROR.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Writes AUDIO_ITEM's track (an asset of AUDIO_FOLDER, or a file at a URL) to the public folder
 * of RINGTONE_TYPE and makes it the default sound of that type; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by every extra and action name this service reads or sends, so callers must
     * use the same full names.
     */
    private static final String P = "com.taltetor.kumpulansholawatterbaik2017.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer = new Intent(P + "RINGTONE_SET");
        try {
            // Any type other than notification or alarm, including the default, lands in the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The extension comes from the item's URI; a URI with none gives an empty extension, a
            // name ending in a dot and no MIME type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
            // Each character outside letters, digits, space, dot, underscore and hyphen becomes an
            // underscore, e.g. title "A/B?" with extension mp3 gives "A_B_.mp3".
            String name = item.title.replaceAll("[^A-Za-z0-9 ._-]", "_") + "." + extension;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            // At most one of the three role flags is true, matching type, and the file is never
            // flagged as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the file into the public folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = sound != null ? getContentResolver().openOutputStream(sound) : null;
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is ignored, so a folder that cannot be made only shows up
                // when the stream below fails to open.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                // Before Q the file stream is opened first and the media store row is added after,
                // pointing at that path.
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A null URI or stream is sent to the catch below, so the caller gets ERROR instead of
            // a sound with no content.
            if (sound == null || out == null) throw new IOException("Not added to the media store: " + name);
            // Asset tracks are read under AUDIO_FOLDER when it is non-empty, otherwise from the
            // asset root; other tracks are fetched from their URL; both streams close when the
            // block ends.
            try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream(); OutputStream target = out) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until the input reports end of stream.
                for (int read; (read = in.read(buffer)) != -1; ) target.write(buffer, 0, read);
            }
            // Reached only after the copy completed, so the default never points at a partly
            // written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            answer.putExtra(P + "RINGTONE_URI", sound.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer.setAction(P + "ERROR");
        }
        // Sent in both outcomes, with the default category added.
        sendBroadcast(answer.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
