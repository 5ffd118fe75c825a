// Stand-in for Google Cast's CastContext: the one SessionManager of the app.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {

    private static CastContext shared;
    private final SessionManager sessionManager = new SessionManager();

    public static CastContext getSharedInstance(Context context) {
        if (shared == null) {
            shared = new CastContext();
        }
        return shared;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
