/*
 * Clients bind through ServiceBinder to reach this instance, hand it a Playlist with setPlaylist,
 * and drive it with start intents built from the action getters. Each track gets a fresh
 * MediaPlayer. startOver releases the old player, sets the playlist's index, opens the source and
 * calls prepareAsync; onPrepared starts playback. Every state change goes through setState, which
 * mirrors the state into the playlist, broadcasts it with the now-playing text, and on Playing
 * starts a main-thread ticker that broadcasts the position each second. Completion moves on
 * through Playlist.advance, and errors go through fail, which stops and broadcasts a message.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: asset tracks from the playlist's folder in assets,
 * URL tracks and live streams. Started with the actions it hands out, bound for its state; it
 * broadcasts its state, position, now-playing text, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names of these values are sent in the STATE extra, so renaming one changes what
     * receivers see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.taltetor.kumpulansholawatterbaik2017.";
    private static final String ACTION_START = P + "audio.action.START";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREV = P + "audio.action.PREV";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    /**
     * Delay between position broadcasts while playing.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** Where the next track that starts over begins, in milliseconds. */
    public int startPosition;

    /**
     * Held by reference; its current index is the track being played, and setState keeps its
     * playbackState in step.
     */
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release. It guards the calls to player, which is
     * null or unprepared otherwise.
     */
    private boolean prepared;
    /**
     * Set on each onPrepared and cleared only through setPlayActive(false). play reads it to
     * choose between resuming and starting over.
     */
    private boolean playActive;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Bound to the main looper, so the ticker runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The ticker ends itself by not reposting once the state leaves Playing; release also removes
     * it.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the current index is used. For example, paused on track
            // 3, a bare PLAY calls play(3), which may resume.
            play(intent.getIntExtra(P + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0));
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track is paused; during Preparing the request is dropped, so pause is
            // never called on an unprepared player.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous moves the index first, then startOver replays that index. On the first
            // track, outside ALL_TRACKS, previous returns false and nothing changes.
            if (playlist != null && playlist.previous()) startOver(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL skips the ONE_TRACK hold, so NEXT always moves on. At the last track outside
            // ALL_TRACKS, advance returns false and the current playback keeps going.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) startOver(playlist.getCurrentIndex());
        }
        // If the system kills the service, it is not recreated until another start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // release frees the player and stops the ticker without changing or broadcasting the
        // state.
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes the service's current state at once; later changes reach it
        // through setState.
        if (playlist != null) playlist.playbackState = state;
    }

    /** With play inactive, the next PLAY starts its track over instead of resuming it. */
    public void setPlayActive(boolean active) {
        playActive = active;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // Returns empty while stopped. The title falls back to the uri when it is null or empty:
        // title "" with uri "a.mp3" gives "a.mp3".
        if (item == null || state == PlaybackState.Stopped) return "";
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A live-stream track counts as streaming only while it is not stopped, which disables
        // seeking and duration for it.
        return item != null && item.type.isLiveStream() && state != PlaybackState.Stopped;
    }

    /** @return the position in milliseconds, or -1 when unknown */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in milliseconds, or -1 when unknown (nothing prepared, a live stream) */
    public int getDuration() {
        return prepared && !isStreaming() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Seeks are ignored for live streams and before preparation. The broadcast carries the
        // requested millis rather than a position read back from the player.
        if (prepared && !isStreaming()) {
            player.seekTo(millis);
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Resumes the paused track when play is active and it is the one asked for; else starts it.
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        // Resumes only when all three hold. For example, paused on index 2 with play active, PLAY
        // 2 resumes, while PLAY 4, or PLAY 2 after setPlayActive(false), calls startOver.
        if (playActive && state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        startOver(index);
    }

    private void startOver(int index) {
        // The old player is released first, which also clears prepared and stops the ticker before
        // the new player exists.
        release();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing and TRACK_CHANGED go out before the source is opened, so listeners see the
        // change even if opening then fails and fail sets Stopped.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset tracks are looked up under the playlist's folder: folder "Audio208634" and
                // uri "a.mp3" open "Audio208634/a.mp3"; an empty folder opens the uri as is.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later through the listeners set
            // above.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so toString keeps the error text non-null.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        handler.removeCallbacks(positionTicker);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Stopping first means receivers get STATE_CHANGED Stopped before the ERROR broadcast.
        stop();
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        // PlayerType has only STREAM, so the extra is always 0.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        if (newState == PlaybackState.Playing) {
            // Removing before posting keeps to one ticker chain when Playing is set again, for
            // example on resume.
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
        }
    }

    private void broadcast(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition is not cleared here, so every track prepared while it is above zero starts
        // there, except live streams.
        if (startPosition > 0 && !isStreaming()) mp.seekTo(startPosition);
        mp.start();
        // Marks play active so a later PLAY for this track, once paused, resumes instead of
        // restarting.
        playActive = true;
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK, advance returns true without moving, so startOver replays the same
        // index. At the end of the order outside ALL_TRACKS, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startOver(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail(getString(R.string.unable_to_play, item != null ? item.title : ""));
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }
}
