/*
 * Runs the updater once from a fresh Robolectric launch and prints each step to stdout. The steps
 * are bootstrap, an update polled every 100 ms until ready, done or error, activate, a second
 * bootstrap, the trial flag before and after confirmBoot, and finally the resource version. It
 * asserts nothing, so it only shows what each call returns.
 */
package org.cocos2dx.javascript;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** The start: launches AppActivity and plays the game script's part against the server that mainResources.base names. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to stdout, next to the printed results.
        ShadowLog.stream = System.out;
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        File files = activity.getFilesDir();
        // Registers the host disk's real total, free and usable space, counted in 4096-byte units,
        // as the files dir's stats, so the storage check sees actual space; the int cast wraps
        // above about 8 TiB.
        ShadowStatFs.registerStats(files, (int) (files.getTotalSpace() / 4096), (int) (files.getFreeSpace() / 4096),
                (int) (files.getUsableSpace() / 4096));
        System.out.println("bootstrap: " + MainResourceUpdater.bootstrap());
        MainResourceUpdater.beginUpdate();
        String state, phase;
        do {
            Thread.sleep(100);
            state = MainResourceUpdater.getUpdateState();
            phase = new JSONObject(state).optString("phase");
        } while (!phase.equals("ready") && !phase.equals("done") && !phase.equals("error"));
        System.out.println("update: " + state);
        System.out.println("activate: " + MainResourceUpdater.activate());
        System.out.println("bootstrap: " + MainResourceUpdater.bootstrap());
        System.out.println("hasTrial: " + MainResourceUpdater.hasTrial());
        MainResourceUpdater.confirmBoot();
        System.out.println("confirmBoot, hasTrial: " + MainResourceUpdater.hasTrial());
        System.out.println("resourceVersion: " + MainResourceUpdater.getResourceVersion());
    }
}
