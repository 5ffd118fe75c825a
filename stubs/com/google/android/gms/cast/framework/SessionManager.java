// Stand-in for Google Cast's SessionManager: one receiver, with at most one session at a time.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private CastSession current;
    private int started;

    public CastSession getCurrentCastSession() {
        return current;
    }

    public void addSessionManagerListener(SessionManagerListener listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }

    void startSession() {
        current = new CastSession();
        for (SessionManagerListener listener : new ArrayList<>(listeners)) {
            listener.onSessionStarted(current, String.valueOf(++started));
        }
    }

    /**
     * stopCasting is ignored, and listeners get onSessionEnded without the onSessionEnding that
     * Google Cast sends first.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession ended = current;
        if (ended != null) {
            ended.connected = false;
            current = null;
            for (SessionManagerListener listener : new ArrayList<>(listeners)) {
                listener.onSessionEnded(ended, 0);
            }
        }
    }
}
