// Stand-in for ExoPlayer 2.8's SsMediaSource: the manifest declares Duration in TimeScale units
// (10,000,000 a second unless given); 0, as live manifests give, is unknown.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SsMediaSource {

    public static final class Factory {

        private final DataSource.Factory manifestDataSourceFactory;

        /**
         * The chunk source factory is ignored here; ExoPlayer's SsMediaSource uses it to load
         * fragments.
         */
        public Factory(DefaultSsChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public MediaSource createMediaSource(Uri uri) {
            return () -> {
                String manifest = new String(manifestDataSourceFactory.load(uri), StandardCharsets.UTF_8);
                Matcher duration = Pattern.compile("\\bDuration=\"(\\d+)\"").matcher(manifest);
                Matcher timescale = Pattern.compile("\\bTimeScale=\"(\\d+)\"").matcher(manifest);
                long units = duration.find() ? Long.parseLong(duration.group(1)) : 0;
                long perSecond = timescale.find() ? Long.parseLong(timescale.group(1)) : 10_000_000L;
                return units == 0 ? C.TIME_UNSET : units * 1000 / perSecond;
            };
        }
    }
}
