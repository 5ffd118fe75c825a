// Stand-in for ExoPlayer 2.8's DataSource: its factory loads a whole resource.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {

        byte[] load(Uri uri) throws IOException;
    }
}
