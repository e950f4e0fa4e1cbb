/*
 * Tests the exchanges between the app, its page and a CashierServer run on a local MockWebServer:
 * network state pushed to the page, the weighing-order poll, log upload and crash logging. Each
 * test gets a fresh server from setUp. tearDown destroys any service the test started before
 * stopping the server, so no polling outlives it. Page calls are seen through PageShadow.loaded.
 * Services report from background work, so tests wait with Host.waitUntil, which idles the main
 * looper until the condition holds or 15 s pass.
 */
package cc.dormerex.senguocashier.v2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.CookieManager;

import cc.dormerex.senguocashier.v2.Host;
import cc.dormerex.senguocashier.v2.MainActivity;
import cc.dormerex.senguocashier.v2.PageShadow;
import cc.dormerex.senguocashier.v2.global.Application;
import cc.dormerex.senguocashier.v2.global.Constants;
import cc.dormerex.senguocashier.v2.util.CashierLogger;

import chihane.utils.Prefs;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.server.CashierServer;

/**
 * J5, J6, J7 and J22: what goes between the app, its page and the cashier server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CashierServerLinkTest {

    private CashierServer server;
    private ServiceController<?> service;

    @Before
    public void setUp() throws Exception {
        server = new CashierServer().start();
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the server stops, so its polling ends first.
        if (service != null) service.destroy();
        server.stop();
    }

    @Test
    public void networkStateReachesThePageEverySecond() {
        Host.start();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi must yield isOnlineForAndroid(true), and clearing the active network
        // must yield false. Both are looked up in the full list of loaded URLs, not only the last
        // one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        service = Robolectric.buildService(NetworkStatePollingService.class).create().startCommand(0, 1);
        Host.waitUntil(() -> PageShadow.loaded.contains("javascript:isOnlineForAndroid(true)"));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.waitUntil(() -> PageShadow.loaded.contains("javascript:isOnlineForAndroid(false)"));
    }

    @Test
    public void weighOrderCountReachesThePageWithTheWebViewSession() throws Exception {
        server.ordersAwaitingWeighing = 3;
        // The cookie is set for the endpoint in the WebView's CookieManager; the poll must carry
        // it, showing the service sends the page's session.
        CookieManager.getInstance().setCookie(WeighingOrderPollingService.ENDPOINT, "sessionid=abc");
        Host.start();
        service = Robolectric.buildService(WeighingOrderPollingService.class).create().startCommand(0, 1);

        // Other requests may arrive first, so bodies are read until one contains
        // check_weigh_orders; takeRequest returns null if nothing arrives within 10 s.
        RecordedRequest poll = server.server.takeRequest(10, TimeUnit.SECONDS);
        while (!poll.getBody().readUtf8().contains("check_weigh_orders")) {
            poll = server.server.takeRequest(10, TimeUnit.SECONDS);
        }
        assertTrue(poll.getHeader("Cookie").contains("sessionid=abc"));
        assertTrue(poll.getHeader("User-Agent").endsWith("; HFWSH /\"+\"dormerex:cashierapp"));
        // The server's count of 3 reaches the page as autoWorderBack(3).
        Host.waitUntil(() -> PageShadow.loaded.contains("javascript:autoWorderBack(3)"));
    }

    @Test
    public void pollingEndsWhenServicesStartedTwiceAreDestroyed() throws Exception {
        Host.start();
        // Each service gets two start commands before it is destroyed, so destroy must end polling
        // even after a second start.
        Robolectric.buildService(NetworkStatePollingService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        Robolectric.buildService(WeighingOrderPollingService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        // The first sleep and idle let work already under way drain. The list is then cleared and
        // the request count noted, and five more seconds must add neither requests nor
        // network-state calls.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        PageShadow.loaded.clear();
        int polls = server.server.getRequestCount();
        Thread.sleep(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(polls, server.server.getRequestCount());
        assertFalse(PageShadow.loaded.stream().anyMatch(url -> url.contains("isOnlineForAndroid")));
    }

    @Test
    public void pageLogIsUploadedWhenTheServerAsks() throws Exception {
        MainActivity activity = Host.start();
        // The page's log line is recorded before the server asks for logs. The service's poll then
        // uploads it, and the server clears wantsLogs, which is the flag the wait watches.
        Host.page(activity).LogFromWeb("pay", "order 42 paid");
        server.wantsLogs = true;
        service = Robolectric.buildService(WeighingOrderPollingService.class).create().startCommand(0, 1);

        Host.waitUntil(() -> !server.wantsLogs);
        JSONObject line = server.logs.get(0);
        assertEquals("pay", line.getString("event"));
        assertEquals("order 42 paid", line.getString("message"));
        // Each uploaded line carries the device id saved under KEY_UUID.
        assertEquals(Prefs.get(activity, Constants.KEY_UUID, ""), line.getString("uuid"));

        // A further sync must not upload the same line again, so the server still holds exactly
        // one log.
        CashierLogger.sync();
        assertEquals(1, server.logs.size());
    }

    @Test
    public void crashIsRecordedThenHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // This handler is the default before onCreate, and the handler onCreate installs must pass
        // the same throwable on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        Application application = (Application) RuntimeEnvironment.getApplication();
        application.onCreate();

        IllegalStateException crash = new IllegalStateException("drawer jammed");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, handedOn[0]);

        // sync uploads the crash record, which is the newest line on the server, with event
        // "crash" and the exception message in its text.
        CashierLogger.sync();
        JSONObject line = server.logs.get(server.logs.size() - 1);
        assertEquals("crash", line.getString("event"));
        assertTrue(line.getString("message").contains("drawer jammed"));
    }
}
