/*
 * Checks what the application's start leaves behind, then opens the launcher activity and prints a
 * summary of the screen. Robolectric runs Application.onCreate before the test body, so the test
 * first reads the services it started, the default balance, the crash handler and the saved device
 * id. It runs onCreate a second time to show the id is kept, then opens MainActivity through Host
 * and checks the WebView's first URL, user agent, bridges and clients, and the fullscreen window
 * flag.
 */
package cc.dormerex.senguocashier.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import cc.dormerex.senguocashier.v2.device.BalanceManager;
import cc.dormerex.senguocashier.v2.device.balance.DahuaSerialPortBalance;
import cc.dormerex.senguocashier.v2.global.Application;
import cc.dormerex.senguocashier.v2.global.Constants;
import cc.dormerex.senguocashier.v2.global.UncaughtExceptionHandler;
import cc.dormerex.senguocashier.v2.service.NetworkStatePollingService;
import cc.dormerex.senguocashier.v2.service.WeighingOrderPollingService;

import chihane.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * J1, and the README's start command: the manifest's Application, then the launcher MainActivity;
 * it prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationThenLauncherActivity() {
        Application application = (Application) RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(application);
        // getNextStartedService consumes the started services one at a time, so this also checks
        // the order: network state first, then weighing orders.
        assertEquals(NetworkStatePollingService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        assertEquals(WeighingOrderPollingService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        assertSame(application, Application.getInstance());
        assertSame(DahuaSerialPortBalance.instance(), BalanceManager.instance().balance());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandler);
        // The device id saved under KEY_UUID has 15 characters, and a second onCreate must read it
        // back unchanged rather than make a new one.
        String uuid = Prefs.get(application, Constants.KEY_UUID, "");
        assertEquals(15, uuid.length());
        application.onCreate();
        assertEquals(uuid, Prefs.get(application, Constants.KEY_UUID, ""));

        // Host.start clears the list of loaded URLs first, so index 0 is the first page this
        // activity loads.
        MainActivity activity = Host.start();
        WebView webView = activity.findViewById(R.id.webView);
        String userAgent = webView.getSettings().getUserAgentString();
        System.out.println("Application.onCreate ran: device " + uuid + ", services started, scale " + BalanceManager.instance().balance().name());
        System.out.println("MainActivity shows a WebView on " + PageShadow.loaded.get(0));
        System.out.println("user agent: " + userAgent);
        System.out.println("bridges: AndroidCashier=" + shadowOf(webView).getJavascriptInterface("AndroidCashier").getClass().getSimpleName()
                + ", SecondaryDisplay=" + shadowOf(webView).getJavascriptInterface("SecondaryDisplay").getClass().getSimpleName());

        assertEquals(MainActivity.URL_HOME, PageShadow.loaded.get(0));
        assertTrue(userAgent.endsWith("; HFWSH /\"+\"acme:cashierapp"));
        assertTrue(Host.page(activity) != null);
        assertTrue(shadowOf(webView).getJavascriptInterface("SecondaryDisplay") instanceof SecondaryDisplayWebAppInterface);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MainActivity.WebViewClientImpl);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof MainActivity.WebChromeClientImpl);
        // The FLAG_FULLSCREEN bit must be set in the activity window's flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
