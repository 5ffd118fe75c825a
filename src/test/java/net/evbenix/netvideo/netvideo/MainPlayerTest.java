/*
 * Runs every shared PlayerJobs test against MainPlayer and adds tests for this player alone: the
 * menu key after a touch, and handing playback to a Cast receiver and back. The cast tests start a
 * session with the media route button. They then compare the session's RemoteMediaClient with the
 * local player and with the views that swap between the two.
 */
package net.evbenix.netvideo.netvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.exoplayer2.Player;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainPlayerTest extends PlayerJobs {

    @Override
    Class<? extends Activity> playerClass() {
        return MainPlayer.class;
    }

    @Override
    int[] leaveKeys() {
        // The inherited leaving test presses each key here in turn, so for this player only back
        // is checked.
        return new int[] {KeyEvent.KEYCODE_BACK};
    }

    @Test
    public void menuKeyOpensTheMenuOnlyWhileTheScreenWasNeverTouched() {
        open("1");
        long now = SystemClock.uptimeMillis();
        // One ACTION_DOWN is the touch; the latest dialog is taken before the key, so assertSame
        // proves the menu key opened none.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Dialog before = ShadowDialog.getLatestDialog();
        key(KeyEvent.KEYCODE_MENU);
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void castHandsThePlaybackToTheReceiverAndTakesItBack() {
        open("1");
        // Ten seconds on the app's clock put the local player near 10,000 ms, the position the
        // receiver must take over.
        idle(10);
        Player local = player();
        long localPosition = local.getCurrentPosition();
        view(R.id.media_route_button).performClick();
        RemoteMediaClient receiver = receiver();
        MediaInfo media = receiver.getMediaInfo();
        assertEquals("http://127.0.0.1:" + server.port() + "/media/capitulo1.m3u8", media.getContentId());
        assertEquals("Capítulo 1", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(600_000, receiver.getStreamDuration());
        assertEquals(localPosition, receiver.getApproximateStreamPosition(), FRAMES);
        assertEquals(Player.STATE_IDLE, local.getPlaybackState());
        assertEquals(View.GONE, playerView.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.Cast_bar).getVisibility());

        View play = view(R.id.Btn_Cast_play);
        // The receiver is playing after the hand-over, so the first click pauses it and shows the
        // play icon, and the second resumes it.
        play.performClick();
        assertFalse(receiver.isPlaying());
        assertEquals(R.drawable.cast_ic_expanded_controller_play, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertTrue(receiver.isPlaying());
        assertEquals(R.drawable.cast_ic_expanded_controller_pause, shadowOf(play.getBackground()).getCreatedFromResId());
        // Nothing is asserted on this key; the seek is measured from the position read after it,
        // and the seek button adds 30,000 ms to that.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        long receiverPosition = receiver.getApproximateStreamPosition();
        view(R.id.Btn_Cast_seek).performClick();
        assertEquals(receiverPosition + 30_000, receiver.getApproximateStreamPosition(), FRAMES);

        idle(50);
        waitFor(() -> server.lastMetrics != null);
        // The receiver's position, 10 s + 30 s + 50 s less the frames before playing started.
        Matcher report = Pattern.compile("metrics&VOD&item=1&current=(89|90)&total=600&.+").matcher(server.lastMetrics);
        // matches() must succeed here, because report.group(1) is read again when casting ends.
        assertTrue(server.lastMetrics, report.matches());

        view(R.id.Btn_Menu).performClick();
        ListView list = waitForDialog("Menú").getListView();
        list.performItemClick(null, 1, 1);
        assertEquals(View.GONE, view(R.id.Cast_bar).getVisibility());
        assertEquals(View.VISIBLE, playerView.getVisibility());
        // The reports carry whole seconds, hence the one-second margin: current=90 expects 89,000
        // to 91,000 ms on the local player, which waits paused.
        assertEquals(Long.parseLong(report.group(1)) * 1000, player().getCurrentPosition(), 1000);
        assertFalse(player().getPlayWhenReady());
        waitForTitle("Capítulo 2");
    }

    @Test
    public void castOfALiveItemGoesWithoutDurationAndDoesNotSeek() {
        open("4");
        view(R.id.media_route_button).performClick();
        RemoteMediaClient receiver = receiver();
        assertEquals("http://127.0.0.1:" + server.port() + "/media/canal24.m3u8", receiver.getMediaInfo().getContentId());
        // A live item hands over no duration, and the seek button leaves its position exactly as
        // it was.
        assertTrue(receiver.getStreamDuration() <= 0);
        long position = receiver.getApproximateStreamPosition();
        view(R.id.Btn_Cast_seek).performClick();
        assertEquals(position, receiver.getApproximateStreamPosition());
    }

    @Test
    public void castBeforeTheItemHasLoadedSaysItCannotAndStaysLocal() throws IOException {
        // The socket takes connections into its backlog but never answers, so the item's API
        // request hangs and nothing loads.
        try (ServerSocket slow = new ServerSocket(0)) {
            start("http://127.0.0.1:" + slow.getLocalPort() + "/APP/?item=1");
            view(R.id.media_route_button).performClick();
            assertEquals("Contenido NO soportado en Chromecast.", text(waitForDialog("Error!"), android.R.id.message));
            assertEquals(View.GONE, view(R.id.Cast_bar).getVisibility());
            // Closing the pending connection ends that request with no answer, which leads to the
            // data error awaited below.
            slow.accept().close();
        }
        waitForDialog("No podemos obtener Datos.");
    }

    /** The receiver of the session that the media route button started. */
    private RemoteMediaClient receiver() {
        return CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
    }
}
