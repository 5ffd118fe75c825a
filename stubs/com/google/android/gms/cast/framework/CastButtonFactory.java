// Stand-in for Google Cast's CastButtonFactory: a click on the button starts a session on the one
// receiver, or ends the session when one is running, as picking "stop casting" does.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

public final class CastButtonFactory {

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setOnClickListener(v -> {
            SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
            if (sessionManager.getCurrentCastSession() == null) {
                sessionManager.startSession();
            } else {
                sessionManager.endCurrentSession(true);
            }
        });
    }
}
