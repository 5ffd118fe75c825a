// Stand-in for ExoPlayer 2.8's SimpleExoPlayer. It renders nothing, but loads the source's media
// over HTTP and keeps the timeline a player would: buffering, then ready with the duration that
// the media declares (or a source error), and a position that moves while it plays.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler();
    private final List<EventListener> listeners = new ArrayList<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long duration = C.TIME_UNSET;
    /** The position at the moment 'since' (SystemClock.elapsedRealtime). */
    private long position;
    private long since;
    /** Counts the loads, so that the answer of a replaced load is dropped. */
    private int loads;

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource source) {
        final int load = ++loads;
        duration = C.TIME_UNSET;
        setState(STATE_BUFFERING);
        position = 0;
        new Thread(() -> {
            try {
                long loaded = source.load();
                handler.post(() -> {
                    if (load == loads) {
                        duration = loaded;
                        setState(STATE_READY);
                    }
                });
            } catch (IOException e) {
                handler.post(() -> {
                    if (load == loads) {
                        setState(STATE_IDLE);
                        for (EventListener listener : new ArrayList<>(listeners)) {
                            listener.onPlayerError(ExoPlaybackException.createForSource(e));
                        }
                    }
                });
            }
        }).start();
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, positionMs);
        since = SystemClock.elapsedRealtime();
        handler.post(() -> {
            for (EventListener listener : new ArrayList<>(listeners)) {
                listener.onSeekProcessed();
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            moveOn();
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    public void stop() {
        loads++;
        setState(STATE_IDLE);
    }

    public void release() {
        loads++;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        moveOn();
        state = STATE_IDLE;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public long getCurrentPosition() {
        long now = position;
        if (state == STATE_READY && playWhenReady) {
            now += SystemClock.elapsedRealtime() - since;
        }
        return duration == C.TIME_UNSET ? now : Math.min(now, duration);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    /** Takes the position played so far as the new starting point. */
    private void moveOn() {
        position = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        moveOn();
        this.state = state;
        notifyState();
    }

    private void notifyState() {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
