// Stand-in for ExoPlayer 2.8's DefaultRenderersFactory: no media is rendered.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {}
}
