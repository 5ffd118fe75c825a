// Stand-in for ExoPlayer 2.8's DefaultLoadControl: the stand-in player buffers nothing itself.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {}
