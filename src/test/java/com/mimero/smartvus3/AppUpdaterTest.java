/*
 * Tests the update flow end to end against a local HTTP service started from
 * stubs/service/StandInService.java, which serves a reply and a 5000-byte file. The test fetches
 * the reply once and feeds it, or a copy with a key removed, to AppUpdater.checkUpdate. It clicks
 * the dialog buttons and polls the main looper to follow the download to the install intent.
 * Because the updater and FileProvider keep process-wide state, both are reset by reflection
 * first. The cases run in this order: no download address, a normal install, a cancel followed by
 * a retry, and the service gone.
 */
package com.mimero.smartvus3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;

import app.core.HttpUtil;
import app.core.RemoteConfig;

import com.mimero.smartvus.cn.R;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A reply of the stand-in update service offers the update; accepting downloads and installs it. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    @Test
    public void serviceReplyOffersUpdateAndDownloadsFile() throws Exception {
        // 5000 zero bytes; this length is checked again on the downloaded copy.
        File apk = File.createTempFile("smartvus", ".apk");
        Files.write(apk.toPath(), new byte[5000]);
        // Its arguments give the file to serve and the text the offer must show.
        Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/service/StandInService.java", "0", apk.getPath(), "1", "New probes supported")
                .redirectErrorStream(true).start();
        try {
            // readLine blocks until the service prints its "listening on" line, so the port is
            // known before anything connects.
            String port = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine()
                    .replace("listening on ", "");
            // The same reply string is reused for every check below.
            String reply = HttpUtil.readStream(new URL("http://127.0.0.1:" + port + "/").openStream());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // the updater is a process-wide singleton: drop the one an earlier test's activity made
            java.lang.reflect.Field instance = AppUpdater.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Setting the static field to null makes the next getInstance build a fresh updater
            // for this activity.
            instance.set(null, null);
            // so is FileProvider's cache of roots, which still names an earlier test's data folder
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();

            // a reply without the download address offers nothing
            JSONObject noAddress = new JSONObject(reply);
            // Only the download address key is removed; the rest of the reply stays the same.
            noAddress.remove(RemoteConfig.getInstance().getString(5149));
            AppUpdater.getInstance(activity).checkUpdate(noAddress.toString());
            assertNull(ShadowAlertDialog.getLatestDialog());

            AppUpdater.getInstance(activity).checkUpdate(reply);
            AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("New probes supported", shadowOf(offer).getMessage());
            Intent install = acceptAndWaitForInstall(activity);
            // The install intent must carry the package archive type and a URI from the app's
            // FileProvider.
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("com.mimero.smartvus.cn.fileprovider", install.getData().getAuthority());
            // The file is saved under the app's files/download folder with the served file's name.
            assertEquals(5000, new File(activity.getFilesDir(), "download/" + apk.getName()).length());

            // a download cancelled on its dialog does not stop the next one
            AppUpdater.getInstance(activity).checkUpdate(reply);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The wait and idle let the cancelled download settle. Clearing the started activities
            // means a late intent from it cannot be taken for the retry's install.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(activity).clearNextStartedActivities();
            AppUpdater.getInstance(activity).checkUpdate(reply);
            assertNotNull(acceptAndWaitForInstall(activity));

            // a download that cannot reach the service says so
            service.destroy();
            service.waitFor();
            AppUpdater.getInstance(activity).checkUpdate(reply);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String failed = activity.getString(R.string.app_update_failed);
            // Polls up to 200 × 50 ms = 10 s, idling the looper so the toast can be posted.
            for (int i = 0; i < 200 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
        } finally {
            // The service is destroyed here as well, in case an assertion failed before the
            // earlier destroy.
            service.destroy();
            apk.delete();
        }
    }

    /** Accepts the latest offer and waits up to 10 s for the install screen. */
    private static Intent acceptAndWaitForInstall(Activity activity) throws InterruptedException {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = null;
        for (int i = 0; i < 200 && install == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // If no activity starts within the wait, null is returned.
            install = shadowOf(activity).getNextStartedActivity();
        }
        return install;
    }
}
