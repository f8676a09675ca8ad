/*
 * Static checks of device state, read through the application context: whether an active network
 * is connected, and whether external storage is mounted.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network checks for the download cache.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        // A missing ConnectivityManager or no active network both count as not connected.
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** Whether cached files on external storage can be read. */
    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts as readable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Whether downloads can run. */
    public static boolean isDownloadAllowed() {
        // Downloads depend on connectivity alone; the network type is not checked.
        return isConnected();
    }
}
