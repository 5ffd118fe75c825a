// Stand-in for ExoPlayer 2.8's LoadControl.
package com.google.android.exoplayer2;

public interface LoadControl {}
