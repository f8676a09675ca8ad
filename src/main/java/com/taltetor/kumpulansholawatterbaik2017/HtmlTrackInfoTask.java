package com.taltetor.kumpulansholawatterbaik2017;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream server's status page (its /7.html: current listeners, stream status,
 * peak, max and unique listeners, bitrate and song title, comma-separated) for a stream url.
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String, DownloadResult> {
    /** The status page could not be fetched. */
    public static final int ERROR_NOT_FETCHED = -1;
    /** The page held no status line. */
    public static final int ERROR_NOT_STATUS = -3;

    /** Gets the status, or the stream url with the error code. */
    public interface DownloadCallback {
        void onResult(DownloadResult result);

        void onError(String url, int code);
    }

    private final DownloadCallback callback;
    private final Runnable onFailure;
    private String url;
    private int errorCode;

    /**
     * @param onFailure run after onError, on the UI thread
     */
    public HtmlTrackInfoTask(DownloadCallback callback, Runnable onFailure) {
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            Uri stream = Uri.parse(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            // Stream servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) text.append(line);
                page = text.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_NOT_FETCHED;
            return null;
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return new DownloadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (RuntimeException e) {
            errorCode = ERROR_NOT_STATUS;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(url, errorCode);
            onFailure.run();
        }
    }
}
