/*
 * Exercises the scale, printer and cash drawer paths taken when Build reports the manufacturer
 * "SUNMI". start registers a WoyouPrinter object as the service for the printer intent before the
 * activity opens, so the app's bind reaches it. Weights are fed through ScaleManager and read back
 * from the last javascript: URL the WebView loaded, and receipts are read from the printer with
 * awaitReceipt.
 */
package cc.dormerex.senguocashier.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sunmi.scalelibrary.ScaleManager;

import hdx.HdxUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import woyou.aidlservice.jiuiv5.WoyouPrinter;

@RunWith(RobolectricTestRunner.class)
public class SunmiTest {
    private final WoyouPrinter printer = new WoyouPrinter();
    private WebView webView;
    private WebAppInterface page;

    /**
     * The manufacturer and the service binding are set up before the activity is created; the
     * looper is then idled so work posted during start-up runs before page is used.
     */
    private void start(boolean sunmi) {
        if (sunmi) ShadowBuild.setManufacturer("SUNMI");
        Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"), printer);
        webView = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.webView);
        shadowOf(Looper.getMainLooper()).idle();
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidCashier");
    }

    /**
     * Feeds a net weight, a gross weight 100 g higher and a stable flag, then keeps the text
     * between the single quotes of the last loaded URL, so javascript:getRealtimeWeighBack('0.50')
     * gives 0.50.
     */
    private String weighed(int net, int stable) throws Exception {
        ScaleManager.getInstance(null).feed(net, net + 100, stable);
        return shadowOf(webView).getLastLoadedUrl().replaceAll(".*'(.*)'.*", "$1");
    }

    @Test
    public void sunmiScaleAndPrinter() throws Exception {
        start(true);
        assertTrue(webView.getSettings().getUserAgentString().endsWith("; SUNMI"));
        // 1234 g is sent to the page as kilograms with two decimals, 1.23.
        ScaleManager.getInstance(null).feed(1234, 1300, 1);
        assertEquals("javascript:getRealtimeWeighBack('1.23')", shadowOf(webView).getLastLoadedUrl());
        page.BeginGetWeight();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:getweightback('1.23')", shadowOf(webView).getLastLoadedUrl());
        // The request list is cleared so only this test's tare and zero commands are compared, in
        // call order.
        ScaleManager.getInstance(null).requests.clear();
        page.clearTare();
        page.clearZero();
        assertEquals(Arrays.asList("tare", "zero"), ScaleManager.getInstance(null).requests);
        // The printer records what it received: the plain text line, then the <QR> line turned
        // into a code entry, followed by blank lines.
        assertEquals("success", page.PrintOrder("Total 12.00\n<QR>https://q.example/o/1</QR>\n"));
        assertEquals("0:Total 12.00\n1:QR(https://q.example/o/1 6 3)\n\n\n", printer.awaitReceipt(5000));
    }

    @Test
    public void receiptWithoutQrCodePrintsNoCode() throws Exception {
        start(true);
        // Without a <QR> tag, only the text entry and the trailing line feeds are recorded.
        assertEquals("success", page.PrintOrder("Total 3.00\n"));
        assertEquals("0:Total 3.00\n\n\n\n", printer.awaitReceipt(5000));
    }

    /**
     * Trace: 500 stable gives 0.50; 509 is within 10 g, so 0.50 stays; 320 unstable is passed
     * through as 0.32; 326 stable is pushed, rounded to 0.33; 318 is within 10 g of 326, so 0.33
     * stays; 336 is at least 10 g from both and gives 0.34.
     */
    @Test
    public void unShakePushesStableWeightsOnlyWhenTheyMoveByTenGrams() throws Exception {
        start(true);
        assertEquals("0.50", weighed(500, 1));
        assertEquals("0.50", weighed(509, 1));
        assertEquals("0.32", weighed(320, 0));
        assertEquals("0.33", weighed(326, 1));
        assertEquals("0.33", weighed(318, 1));
        assertEquals("0.34", weighed(336, 1));
    }

    /**
     * On the "SUNMI" path the bound printer opens the drawer. With another manufacturer, HdxUtil
     * switches v12Power to 1 if a drawer is attached, and a failure toast appears if none is. The
     * printer's count staying at 1 shows the second path never touches it.
     */
    @Test
    public void openCashbox() {
        start(true);
        page.OpenCashbox();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, printer.drawerOpenings);
        assertEquals("成功打开钱箱！", ShadowToast.getTextOfLatestToast());

        ShadowBuild.setManufacturer("other");
        HdxUtil.drawerAttached = true;
        HdxUtil.v12Power = 0;
        page.OpenCashbox();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, HdxUtil.v12Power);
        assertEquals("成功打开钱箱！", ShadowToast.getTextOfLatestToast());
        HdxUtil.drawerAttached = false;
        page.OpenCashbox();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("没有发现钱箱设备！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, printer.drawerOpenings);
    }
}
