/*
 * Holds the tests both player activities must pass, and the helpers they share; each subclass
 * supplies its activity class and its leaving keys. Before every test a new NetvideoServer serves
 * the catalog on a free port. start() builds the activity under Robolectric with a "url" extra
 * pointing there and sets activity and playerView, which every helper reads, so start or open must
 * come first. Only idle() moves the app's clock, so positions stay put while waitFor() awaits real
 * HTTP answers.
 */
package net.evbenix.netvideo.netvideo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.NetvideoServer;

/** The jobs that both players do, run against the API server stand-in for each of them. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerJobs {

    /** Views that change move the app's clock on by a frame (15 ms) each. */
    static final double FRAMES = 200;

    NetvideoServer server;
    ActivityController<? extends Activity> controller;
    Activity activity;
    PlayerView playerView;

    /** The activity under test. */
    abstract Class<? extends Activity> playerClass();

    /** The keys that leave it. */
    abstract int[] leaveKeys();

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port, which is read back through server.port(); the relative
        // catalog path resolves against the working directory.
        server = new NetvideoServer(0, Paths.get("stubs/server/catalog.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void opensAnItemWithTheSourceTypeOfItsStream() {
        open("1");
        assertEquals("Capítulo 1", ((TextView) view(R.id.Titulo)).getText().toString());
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.CommandBarT).getVisibility());
        // Item 1 plays at once, with the controller on and the 600,000 ms that its stream
        // declares.
        assertTrue(playerView.getUseController());
        assertTrue(player().getPlayWhenReady());
        assertEquals(600_000, player().getDuration());
        // Each source reads the duration its own way: .mp4, .mpd and .ism each reach theirs.
        String[][] durations = {{"2", "1500000"}, {"3", "2700000"}, {"5", "3600000"}};
        for (String[] item : durations) {
            open(item[0]);
            assertEquals(Long.parseLong(item[1]), player().getDuration());
        }
        open("4");
        // Item 4 is the TV item: it has no controller, and its duration stays C.TIME_UNSET.
        assertFalse("no controller for a TV item", playerView.getUseController());
        assertEquals(C.TIME_UNSET, player().getDuration());
        // A configuration change recreates the activity with saved state: it opens the item again.
        activity = controller.recreate().get();
        // The recreated activity has new views, so the wait holds until its own player is ready.
        playerView = activity.findViewById(R.id.player_view);
        waitFor(() -> player() != null && player().getPlaybackState() == Player.STATE_READY);
        key(KeyEvent.KEYCODE_MENU);
        waitForDialog("Menú");
    }

    @Test
    public void apiFailureSaysSoAndOkCloses() throws IOException {
        // Closing the socket at once leaves a free port that nothing listens on, unless something
        // takes it meanwhile.
        int nothingListens;
        try (ServerSocket socket = new ServerSocket(0)) {
            nothingListens = socket.getLocalPort();
        }
        // Three failures: no server, an item the catalog lacks, and a media playlist answered in
        // place of the API's reply.
        String[] urls = {"http://127.0.0.1:" + nothingListens + "/APP/?item=1", url("99"),
                "http://127.0.0.1:" + server.port() + "/media/capitulo1.m3u8"};
        for (String url : urls) {
            start(url);
            AlertDialog dialog = waitForDialog("No podemos obtener Datos.");
            // The neutral button is OK; the URL is the assertion's message, so a failure names it.
            press(dialog, AlertDialog.BUTTON_NEUTRAL);
            assertTrue(url, activity.isFinishing());
        }
    }

    @Test
    public void menuListsTheGroupAndLoadsThePick() {
        open("1");
        view(R.id.Btn_Menu).performClick();
        ListView list = waitForDialog("Menú").getListView();
        assertEquals(3, list.getCount());
        assertEquals("Capítulo 3", list.getItemAtPosition(2).toString());
        // Item 1's group has three rows, and row 0, the playing item, starts checked.
        assertEquals(0, list.getCheckedItemPosition());
        // Row 1 loads the group's second item, with a toast while it loads.
        list.performItemClick(null, 1, 1);
        assertEquals("Cargando...", ShadowToast.getTextOfLatestToast());
        waitForTitle("Capítulo 2");
        int[] menuKeys = {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK, KeyEvent.KEYCODE_CAPTIONS,
                KeyEvent.KEYCODE_MEDIA_TOP_MENU, KeyEvent.KEYCODE_LANGUAGE_SWITCH};
        // Each key must open a fresh menu with row 1 checked; dismissing that menu lets only the
        // next key's menu satisfy waitForDialog.
        for (int keyCode : menuKeys) {
            Dialog before = ShadowDialog.getLatestDialog();
            key(keyCode);
            AlertDialog menu = waitForDialog("Menú");
            assertNotSame(before, menu);
            assertEquals(1, menu.getListView().getCheckedItemPosition());
            menu.dismiss();
        }
        open("5");
        view(R.id.Btn_Menu).performClick();
        // Item 5 has no group: the menu keeps its title but shows a message instead of rows.
        assertEquals("Sin Opciones Disponibles.", text(waitForDialog("Menú"), android.R.id.message));
    }

    @Test
    public void nextAndPreviousKeysLoadTheNeighbours() {
        open("1");
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitForTitle("Capítulo 2");
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitForTitle("Capítulo 1");
        key(KeyEvent.KEYCODE_NAVIGATE_NEXT);
        waitForTitle("Capítulo 2");
        key(KeyEvent.KEYCODE_NAVIGATE_PREVIOUS);
        waitForTitle("Capítulo 1");
        // Previous on the group's first item opens the menu instead of loading anything.
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitForDialog("Menú");
    }

    @Test
    public void mediaKeysSeekAlwaysAndControlOnlyItemsThatAreNotTv() {
        open("1");
        // Only view changes move the clock between these keys, hence FRAMES: the seeks alone take
        // the position to 60,000, 120,000, then 60,000 and 0 ms.
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(60_000, player().getCurrentPosition(), FRAMES);
        key(KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
        assertEquals(120_000, player().getCurrentPosition(), FRAMES);
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(60_000, player().getCurrentPosition(), FRAMES);
        key(KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD);
        assertEquals(0, player().getCurrentPosition(), FRAMES);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player().getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player().getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());

        open("4");
        // On the TV item play, pause and stop change nothing, yet fast forward still seeks 60 s.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(player().getPlayWhenReady());
        assertEquals(Player.STATE_READY, player().getPlaybackState());
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(60_000, player().getCurrentPosition(), FRAMES);
    }

    @Test
    public void commandBarShowsOnInputAndHidesFiveSecondsAfterTheLast() {
        open("1");
        View bar = view(R.id.CommandBarT);
        // Five seconds after opening, with no input, the bar is gone.
        idle(5);
        assertEquals(View.GONE, bar.getVisibility());
        tap();
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(4);
        // The key restarts the five-second wait: 4 s after it, 8 s after the tap, the bar still
        // shows, and at 5 s it hides.
        key(KeyEvent.KEYCODE_DPAD_UP);
        idle(4);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(1);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void progressIsReportedEveryMinuteAndTheNextOpenStartsThere() {
        open("1");
        // Counts Volley's dispatcher threads now; a second request queue would start dispatchers
        // of its own and raise the count.
        long dispatchers = volleyThreads();
        idle(60);
        waitFor(() -> server.lastMetrics != null);
        // The minute runs from the start of the activity, and playing from a few frames later.
        Matcher report = Pattern.compile("metrics&VOD&item=1&current=(59|60)&total=600&patch=capitulo1&token=.+")
                .matcher(server.lastMetrics);
        assertTrue(server.lastMetrics, report.matches());
        assertTrue("the report goes through the activity's one request queue", volleyThreads() <= dispatchers);
        open("1");
        // Reopening starts at the reported seconds: current=60 expects 60,000 ms within FRAMES,
        // which the server must have kept.
        assertEquals(Long.parseLong(report.group(1)) * 1000, player().getCurrentPosition(), FRAMES);
    }

    @Test
    public void playbackErrorOffersToPlayAgainOrClose() {
        // Item 6's stream cannot be played, which raises the error dialog.
        start(url("6"));
        AlertDialog error = waitForDialog("Error al reproducir el contenido.");
        press(error, AlertDialog.BUTTON_POSITIVE);
        // It loads the stream again from the saved position, and the server still has none.
        AlertDialog again = waitForDialog("Error al reproducir el contenido.");
        assertNotSame(error, again);
        // The second error makes one new dialog, not two, so exactly two have been shown.
        assertEquals("one dialog for one error", 2, ShadowDialog.getShownDialogs().size());
        assertEquals(0, player().getCurrentPosition(), FRAMES);
        press(again, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingReleasesThePlayerStopsTheReportsAndCloses() {
        for (int keyCode : leaveKeys()) {
            open("1");
            idle(10);
            // Another app comes in front and goes again: the player is back where it was.
            controller.pause().stop().restart().resume();
            waitFor(() -> player().getPlaybackState() == Player.STATE_READY);
            // Ten seconds of play came before the other app: the position comes back near 10,000
            // ms.
            assertEquals(10_000, player().getCurrentPosition(), FRAMES);
            key(KeyEvent.KEYCODE_MEDIA_PLAY);
            assertTrue(player().getPlayWhenReady());
            // Kept because the check after leaving is on this player object.
            Player played = player();
            key(keyCode);
            assertTrue(activity.isFinishing());
            assertEquals(Player.STATE_IDLE, played.getPlaybackState());
            // Five seconds cover the command bar's hide delay; after them no task, report or
            // other, may remain scheduled.
            idle(5);
            assertEquals("nothing left to run, no report either", Duration.ZERO,
                    shadowOf(getMainLooper()).getNextScheduledTaskTime());
        }
    }

    String url(String item) {
        return "http://127.0.0.1:" + server.port() + "/APP/?item=" + item;
    }

    /** Starts the activity as the rest of the program did, with the item's API address. */
    void start(String url) {
        // setup() takes the activity through create, start, post-create, resume and visible in one
        // call.
        controller = Robolectric.buildActivity(playerClass(), new Intent().putExtra("url", url)).setup();
        activity = controller.get();
        playerView = activity.findViewById(R.id.player_view);
    }

    void open(String item) {
        start(url(item));
        // The player can be null right after start, hence the null check before its state.
        waitFor(() -> player() != null && player().getPlaybackState() == Player.STATE_READY);
    }

    Player player() {
        return playerView.getPlayer();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    void key(int keyCode) {
        // Only ACTION_DOWN is sent, with no ACTION_UP after it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** A tap in the middle of the screen. */
    void tap() {
        View screen = view(R.id.Principal);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        }
        // Runs what the two events posted, without moving the clock.
        shadowOf(getMainLooper()).idle();
    }

    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher).count();
    }

    static void idle(int seconds) {
        // Moves the main looper's clock on and runs each task due within that span, such as the
        // bar's hide after 5 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets the real HTTP answers arrive, without moving the app's clock, until done holds. */
    static void waitFor(BooleanSupplier done) {
        // The 10 s deadline is on the real clock; each 20 ms sleep lets other threads post their
        // answers, which idle() then runs.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    void waitForTitle(String title) {
        waitFor(() -> title.equals(((TextView) view(R.id.Titulo)).getText().toString()));
    }

    static AlertDialog waitForDialog(String title) {
        // Only a showing latest dialog whose appcompat alertTitle reads the title matches;
        // otherwise the wait times out.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(text(ShadowDialog.getLatestDialog(), android.support.v7.appcompat.R.id.alertTitle)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's buttons hand their clicks on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Gives null for a view the dialog lacks or hides, so a missing message never equals the
        // expected text.
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }
}
