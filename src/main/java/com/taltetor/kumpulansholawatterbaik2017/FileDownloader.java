/*
 * onStartCommand runs on the main thread for every intent before IntentService queues it, so a
 * CANCEL can act while a download runs. It does so by setting the volatile cancelled flag, which
 * the worker checks between buffer reads. onHandleIntent runs downloads one by one on the worker
 * thread. Each body is streamed into path + ".part" and renamed to the final path only when
 * complete, so a partial file never sits at the target path. downloadingUri and cancelled are the
 * only state shared between the two threads.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL for the uri being fetched stops it.
 */
public class FileDownloader extends IntentService {
    private static final String P = "com.taltetor.kumpulansholawatterbaik2017.";
    private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";

    /**
     * Written by the worker and read on the main thread. It is null between downloads, so a CANCEL
     * arriving then matches nothing.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the uri being fetched can be cancelled. A CANCEL for a uri that is still queued
        // does not match, and that download runs later anyway.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(P + "extra.FROM_URI") != null
                && intent.getStringExtra(P + "extra.FROM_URI").equals(downloadingUri)) {
            cancelled = true;
        }
        // The CANCEL intent is still queued too; onHandleIntent returns on it at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(P + "extra.FROM_URI");
        String path = intent.getStringExtra(P + "extra.TO_PATH");
        downloadingUri = uri;
        // Reset for each download so a flag set for the previous uri cannot stop this one.
        cancelled = false;
        broadcast(new Intent(BROADCAST + "DOWNLOADING").putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", path));
        File part = new File(path + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(P + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            try {
                int code = connection.getResponseCode();
                // Any non-2xx code fails the download. For example, a 404 gives the ERROR message
                // "404 Not Found: " followed by the uri.
                if (code < 200 || code > 299) throw new IOException(code + " " + connection.getResponseMessage() + ": " + uri);
                // Keeps only the media type, dropping parameters: "audio/mpeg; charset=x" becomes
                // "audio/mpeg", which is then checked against the refused list.
                String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
                ArrayList<String> refused = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) throw new IOException("Unacceptable type " + type + ": " + uri);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        // Checked after each read and before writing. The stream is closed before
                        // the part file is deleted.
                        if (cancelled) {
                            out.close();
                            part.delete();
                            broadcast(new Intent(BROADCAST + "CANCELLED").putExtra(P + "extra.FROM_URI", uri));
                            // Returning here still runs the finally blocks, so the connection is
                            // closed and downloadingUri cleared; no ERROR is sent.
                            return;
                        }
                        out.write(buffer, 0, read);
                    }
                }
            } finally {
                connection.disconnect();
            }
            File file = new File(path);
            // An existing file at the path is removed first so the rename can take its place.
            if (file.exists()) file.delete();
            if (!part.renameTo(file)) throw new IOException("Cannot write " + path);
            broadcast(new Intent(BROADCAST + "DOWNLOADED").putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", path)
                    .putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false)));
        } catch (IOException e) {
            part.delete();
            broadcast(new Intent(BROADCAST + "ERROR").putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Cleared on every outcome, so a CANCEL after this point is ignored.
            downloadingUri = null;
        }
    }

    private void broadcast(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
