// Stand-in for ExoPlayer 2.8's HlsMediaSource: a media playlist declares its duration as the sum of
// its #EXTINF segments once #EXT-X-ENDLIST closes it; a live playlist has none.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource {

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The flag is ignored here; ExoPlayer's factory keeps it to decide whether preparation may
         * finish without loading chunks.
         */
        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            return this;
        }

        public MediaSource createMediaSource(Uri uri) {
            return () -> {
                String playlist = new String(dataSourceFactory.load(uri), StandardCharsets.UTF_8);
                if (!playlist.contains("#EXT-X-ENDLIST")) {
                    return C.TIME_UNSET;
                }
                double seconds = 0;
                Matcher segment = Pattern.compile("#EXTINF:([0-9.]+)").matcher(playlist);
                while (segment.find()) {
                    seconds += Double.parseDouble(segment.group(1));
                }
                return Math.round(seconds * 1000);
            };
        }
    }
}
