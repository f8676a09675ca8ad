/*
 * Runs File.delete on the first path in AsyncTask's background thread and passes delete's result,
 * false when nothing was removed, to the callback on the UI thread.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; any further ones are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteComplete(result);
    }
}
