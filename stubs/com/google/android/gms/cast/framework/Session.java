// Stand-in for Google Cast's Session.
package com.google.android.gms.cast.framework;

public abstract class Session {}
