/*
 * Stand-in for the cashier server (the vendor's API, which can't be had here). It answers the
 * app's own JSON actions at WeighingOrderPollingService.ENDPOINT from what it holds: the orders
 * awaiting weighing, whether it wants the device's logs, the log lines it received, and the newest
 * version of the app. It serves HTTPS on the loopback, port 443, with the certificate that
 * build/android.sh makes; a run maps api.vendor.example to the loopback (jdk.net.hosts.file) and
 * trusts that certificate (javax.net.ssl.trustStore), as pom.xml's surefire argLine does.
 */
package standin.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashierServer extends Dispatcher {

    private static final char[] PASSWORD = "cashier".toCharArray();

    public final MockWebServer server = new MockWebServer();
    public final List<JSONObject> logs = new ArrayList<>();
    public volatile int ordersAwaitingWeighing;
    public volatile boolean wantsLogs;
    public volatile int newestVersionCode;
    public volatile String downloadUrl;

    public CashierServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/cashier-server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server.useHttps(context.getSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            switch (body.optString("action")) {
                case "check_weigh_orders":
                    return json(new JSONObject()
                            .put("need_weigh_order_count", ordersAwaitingWeighing)
                            .put("if_sync_logs", wantsLogs ? 1 : 0));
                case "upload_logs":
                    JSONArray lines = body.getJSONArray("logs");
                    synchronized (logs) {
                        for (int i = 0; i < lines.length(); i++) {
                            logs.add(lines.getJSONObject(i).put("uuid", body.optString("uuid")));
                        }
                    }
                    wantsLogs = false;
                    return json(new JSONObject().put("result", "success"));
                case "check_version":
                    return json(new JSONObject()
                            .put("version_code", newestVersionCode)
                            .put("download_url", downloadUrl));
                default:
                    return new MockResponse().setResponseCode(400);
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
