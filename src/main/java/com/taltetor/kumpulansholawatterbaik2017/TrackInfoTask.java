package com.taltetor.kumpulansholawatterbaik2017;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info off the UI thread; the screens keep one to cancel.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
