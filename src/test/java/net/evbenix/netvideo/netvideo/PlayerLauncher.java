/*
 * Runs one player activity for a given span of app-clock time and prints a text snapshot of its
 * screen. The activity's simple name, its url extra, the span and whether to press the menu button
 * all come from system properties with defaults. The printout covers the title, the spinner and
 * command bar, the player's state and position, and any dialog still showing with its rows.
 */
package net.evbenix.netvideo.netvideo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts one player under Robolectric, the Android host, and prints what its screen shows. Only
 * surefire's -Dtest=PlayerLauncher runs it:
 * mvn -q test -Dtest=PlayerLauncher -Dactivity=MainPlayer -Durl=http://127.0.0.1:8080/APP/?item=1 -Dseconds=65
 * where -Dmenu=true presses the menu button before the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {

    @Test
    public void launch() throws Exception {
        // The simple name is looked up in this package; an unknown name or a class that is not an
        // Activity fails the run.
        Class<? extends Activity> player = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("activity", "MainPlayer")).asSubclass(Activity.class);
        Intent intent = new Intent().putExtra("url", System.getProperty("url", "http://127.0.0.1:8080/APP/?item=1"));
        Activity activity = Robolectric.buildActivity(player, intent).setup().get();
        // The app's clock runs five times as fast as the real one, while the real HTTP answers arrive.
        int seconds = Integer.getInteger("seconds", 10);
        // Each of seconds × 10 steps sleeps 20 ms for real and moves the clock 100 ms: the default
        // 10 s takes 100 steps. Integer.getInteger gives that 10 when the property is unset or not
        // a number.
        for (int tenths = seconds * 10; tenths > 0; tenths--) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        // Boolean.getBoolean is true only for the text "true", in any case.
        if (Boolean.getBoolean("menu")) {
            activity.findViewById(R.id.Btn_Menu).performClick();
        }

        System.out.println(player.getSimpleName() + " after " + seconds + " s:");
        System.out.println("  title: " + ((TextView) activity.findViewById(R.id.Titulo)).getText());
        System.out.println("  spinner: " + shown(activity.findViewById(R.id.progressBar))
                + ", command bar: " + shown(activity.findViewById(R.id.CommandBarT)));
        Player playing = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        if (playing != null) {
            // The state prints as Player's number: 1 idle, 2 buffering, 3 ready, 4 ended.
            System.out.println("  player: state " + playing.getPlaybackState() + ", playing " + playing.getPlayWhenReady()
                    + ", position " + playing.getCurrentPosition() + " ms of " + playing.getDuration() + " ms");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog dismissed earlier stays the latest one, so only a showing dialog is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + PlayerJobs.text(dialog, android.support.v7.appcompat.R.id.alertTitle)
                    + " / " + PlayerJobs.text(dialog, android.R.id.message));
            ListView items = ((AlertDialog) dialog).getListView();
            // getListView() gives null for a dialog without rows, which the loop's condition stops
            // on.
            for (int i = 0; items != null && i < items.getCount(); i++) {
                System.out.println("    " + (items.isItemChecked(i) ? "(x) " : "( ) ") + items.getItemAtPosition(i));
            }
        }
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
