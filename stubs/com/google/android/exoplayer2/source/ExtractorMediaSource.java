// Stand-in for ExoPlayer 2.8's ExtractorMediaSource: a progressive file, whose duration is read
// from an MP4 'mvhd' box; any other file has an unknown duration.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.nio.ByteBuffer;

/**
 * Only scans the whole loaded file for an mvhd box to get a duration, unlike ExoPlayer's, which
 * extracts and plays the media's samples.
 */
public final class ExtractorMediaSource {

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public MediaSource createMediaSource(Uri uri) {
            return () -> {
                ByteBuffer data = ByteBuffer.wrap(dataSourceFactory.load(uri));
                for (int at = 4; at + 32 <= data.limit(); at++) {
                    if (data.getInt(at) == 0x6d766864) { // "mvhd"
                        boolean wide = data.get(at + 4) == 1;
                        long timescale = data.getInt(at + (wide ? 24 : 16)) & 0xffffffffL;
                        long duration = wide ? data.getLong(at + 28) : data.getInt(at + 20) & 0xffffffffL;
                        return timescale == 0 ? C.TIME_UNSET : duration * 1000 / timescale;
                    }
                }
                return C.TIME_UNSET;
            };
        }
    }
}
