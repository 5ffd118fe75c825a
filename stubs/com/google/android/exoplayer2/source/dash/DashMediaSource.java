// Stand-in for ExoPlayer 2.8's DashMediaSource: the manifest declares mediaPresentationDuration.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DashMediaSource {

    public static final class Factory {

        private final DataSource.Factory manifestDataSourceFactory;

        /**
         * The chunk source factory is ignored here; ExoPlayer's DashMediaSource uses it to load
         * segments.
         */
        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public MediaSource createMediaSource(Uri uri) {
            return () -> {
                String manifest = new String(manifestDataSourceFactory.load(uri), StandardCharsets.UTF_8);
                Matcher duration = Pattern.compile("mediaPresentationDuration=\"([^\"]+)\"").matcher(manifest);
                // Duration.parse rejects year or month fields and throws, while ExoPlayer's
                // xs:duration parsing accepts them.
                return duration.find() ? Duration.parse(duration.group(1)).toMillis() : C.TIME_UNSET;
            };
        }
    }
}
