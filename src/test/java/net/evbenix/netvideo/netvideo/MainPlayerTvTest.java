/*
 * Runs every inherited PlayerJobs test against MainPlayerTv, for which both the back and the home
 * key leave.
 */
package net.evbenix.netvideo.netvideo;

import android.app.Activity;
import android.view.KeyEvent;

public class MainPlayerTvTest extends PlayerJobs {

    @Override
    Class<? extends Activity> playerClass() {
        return MainPlayerTv.class;
    }

    @Override
    int[] leaveKeys() {
        return new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME};
    }
}
