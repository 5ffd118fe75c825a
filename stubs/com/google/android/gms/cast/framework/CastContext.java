// Stand-in for Google Cast's CastContext: the one SessionManager of the running application.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {

    private static CastContext shared;
    private final Context application;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context application) {
        this.application = application;
    }

    /**
     * There is no main-thread check; Google Cast's version throws off the main thread.
     */
    public static CastContext getSharedInstance(Context context) {
        if (shared == null || shared.application != context.getApplicationContext()) {
            shared = new CastContext(context.getApplicationContext());
        }
        return shared;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
