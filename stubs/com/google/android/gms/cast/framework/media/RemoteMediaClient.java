// Stand-in for Google Cast's RemoteMediaClient. No device plays: it keeps what load() gave it and
// the position a receiver would reach, moving on SystemClock while it plays.
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {

    private MediaInfo mediaInfo;
    private boolean playing;
    /** The position at the moment 'since' (SystemClock.elapsedRealtime). */
    private long position;
    private long since;

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        playing = autoplay;
        seek(playPosition);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        seek(getApproximateStreamPosition());
        playing = true;
    }

    public void pause() {
        seek(getApproximateStreamPosition());
        playing = false;
    }

    public void seek(long position) {
        this.position = Math.max(0, position);
        since = SystemClock.elapsedRealtime();
    }

    public long getStreamDuration() {
        return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
    }

    public long getApproximateStreamPosition() {
        long now = playing ? position + SystemClock.elapsedRealtime() - since : position;
        return getStreamDuration() > 0 ? Math.min(now, getStreamDuration()) : now;
    }
}
