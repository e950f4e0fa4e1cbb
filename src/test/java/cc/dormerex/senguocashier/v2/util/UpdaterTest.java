/*
 * Drives the app's update check in Robolectric against a local CashierServer, whose check_version
 * answer comes from newestVersionCode and downloadUrl. Each test sets the version code before Host
 * starts MainActivity, because the check runs at start. A code of 21 must bring a dialog whose
 * positive button opens the download URL. A code of 20 must stay silent at start and show a toast
 * only when checked by hand.
 */
package cc.dormerex.senguocashier.v2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import cc.dormerex.senguocashier.v2.Host;
import cc.dormerex.senguocashier.v2.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.CashierServer;

/**
 * J19: the update check at start and by hand, against the cashier server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private CashierServer server;

    @Before
    public void setUp() throws Exception {
        // Binds HTTPS on loopback port 443, so tearDown must stop it before the next test starts
        // another.
        server = new CashierServer().start();
        server.downloadUrl = "https://i.acme.example/download/cashier.apk";
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void newerVersionAtStartOffersItsDownload() {
        server.newestVersionCode = 21;
        MainActivity activity = Host.start();
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // peek only looks without taking the intent; get takes it so its action and URL can be
        // checked.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.downloadUrl, download.getDataString());
    }

    @Test
    public void upToDateIsSilentAtStartAndSaidWhenAskedByHand() {
        server.newestVersionCode = 20;
        MainActivity activity = Host.start();
        // One request means the start-up check has been answered, so the single toast counted
        // below can only come from the manual check.
        Host.waitUntil(() -> server.server.getRequestCount() == 1);

        Host.page(activity).checkUpdate();
        Host.waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
