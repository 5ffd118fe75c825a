// Stand-in for ExoPlayer 2.8's MediaSource: it loads its media and tells the duration declared there.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /** Returns the duration in milliseconds that the media declares, or C.TIME_UNSET. */
    long load() throws IOException;
}
