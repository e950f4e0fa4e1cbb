/*
 * Checks the weighing path against a SerialScale that the test drives by setting its grams,
 * silencing it and closing it. The app's balance, taken from BalanceManager, reads the scale, and
 * weights reach the page as javascript: URLs loaded into the WebView. The balance is process-wide,
 * so each test leaves it disconnected and any open scale closed. Timing is handled by polling
 * loops of 100 ms steps, capped at about 10 s.
 */
package cc.dormerex.senguocashier.v2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import cc.dormerex.scale.SerialScale;
import cc.dormerex.senguocashier.v2.device.BalanceManager;
import cc.dormerex.senguocashier.v2.device.Weighable;
import cc.dormerex.senguocashier.v2.device.balance.AclasSerialPortBalance;
import cc.dormerex.senguocashier.v2.global.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J8-J10 with the stand-in serial scale (cc.dormerex.scale.SerialScale). */
@RunWith(RobolectricTestRunner.class)
public class SerialScaleTest {
    private SerialScale scale;
    private WebView webView;

    @After
    public void stop() throws Exception {
        // Disconnecting the shared balance keeps the next test from reading a stale connection;
        // the scale is closed only if the test left one open.
        BalanceManager.instance().balance().disconnect();
        if (scale != null) scale.close();
    }

    /** Each model chosen in the page's menu weighs through both routes; the saved one comes back at the next start. */
    @Test
    public void chosenModelWeighsAndComesBackAtStart() throws Exception {
        webView = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.webView);
        WebAppInterface page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidCashier");
        for (SerialScale.Model model : SerialScale.Model.values()) {
            // Opens the page's device menu. Each click then picks the item at that position in the
            // newest AlertDialog, and the looper is idled first so the dialog from the previous
            // click exists.
            page.BluetoothSet();
            // 设置称重设备, 连接串口设备, then 大华 or 顶尖
            for (int item : new int[]{0, 0, model.ordinal()}) {
                shadowOf(getMainLooper()).idle();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
            }
            // The scale for the chosen model is opened only after the menu choice, starting at
            // 1250 grams.
            scale = new SerialScale(model, 1250);
            for (int grams : new int[]{1250, 2500}) {
                scale.setGrams(grams);
                // Grams become kilograms as a float string: 1250 gives ('1.25') and 2500 gives
                // ('2.5'), the form of argument the page receives.
                String w = "('" + grams / 1000f + "')";
                // The realtime weight is pushed without any call from the page, so the poll runs
                // an empty action; the weight the page asks for arrives only after BeginGetWeight,
                // which is repeated each round until it does.
                await("javascript:getRealtimeWeighBack" + w, () -> { });
                await("javascript:getweightback" + w, page::BeginGetWeight);
            }
            scale.close();
            scale = null;
        }
        ((Application) RuntimeEnvironment.getApplication()).onCreate();
        assertSame(AclasSerialPortBalance.instance(), BalanceManager.instance().balance());
        assertTrue(BalanceManager.instance().balance().isRunning());
    }

    /** A scale silent past the 5 s weighing timeout is dropped, and weighs again once it speaks. */
    @Test
    public void silentScaleIsReconnected() throws Exception {
        // No menu choice is made here, so this is the default balance, named dahua.
        Weighable dahua = BalanceManager.instance().balance();
        scale = new SerialScale(SerialScale.Model.DAHUA, 1250);
        awaitWeight(dahua, 1.25f);
        scale.setSilent(true);
        // Waits up to 100 × 100 ms, about 10 s, for the silent scale to be dropped; once it is
        // disconnected the reported weight is 0.
        for (int i = 0; i < 100 && dahua.isConnected(); i++) Thread.sleep(100);
        assertFalse(dahua.isConnected());
        assertEquals(0f, dahua.getWeight(), 0);
        // The weight is changed before the scale speaks again, so the reading after reconnection,
        // 2.5 kg, can't be mistaken for the old 1.25 kg.
        scale.setGrams(2500);
        scale.setSilent(false);
        awaitWeight(dahua, 2.5f);
    }

    /** The weight stops going to the page once its activity is destroyed. */
    @Test
    public void weightPublishingEndsWithTheActivity() throws Exception {
        // After destroy, an about:blank loaded into the page must still be its URL half a second
        // later. The test fails if weight pushes keep loading javascript: URLs into the WebView.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        webView = main.get().findViewById(R.id.webView);
        main.destroy();
        webView.loadUrl("about:blank");
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals("about:blank", webView.getUrl());
    }

    /**
     * Polls up to 100 times at 100 ms, each round running call and then idling the main looper so
     * posted loadUrl calls take effect; the final assert shows the last URL seen.
     */
    private void await(String url, Runnable call) throws InterruptedException {
        for (int i = 0; i < 100 && !url.equals(webView.getUrl()); i++) {
            Thread.sleep(100);
            call.run();
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(url, webView.getUrl());
    }

    /**
     * The weight is compared as an exact float, polled for up to about 10 s.
     */
    private static void awaitWeight(Weighable balance, float kg) throws InterruptedException {
        for (int i = 0; i < 100 && balance.getWeight() != kg; i++) Thread.sleep(100);
        assertEquals(kg, balance.getWeight(), 0);
    }
}
