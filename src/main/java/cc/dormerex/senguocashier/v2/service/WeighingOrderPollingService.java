/*
 * Started service that posts a fixed JSON action to the cashier endpoint every five seconds on an
 * RxJava IO thread. Each JSON reply gives the number of orders awaiting weighing, which is posted
 * to the default EventBus as a WeighOrderEvent. The reply can also ask for the cashier logs to be
 * synced. The OkHttp client is injected in onCreate, which needs Application to have set its graph
 * first.
 */
package cc.dormerex.senguocashier.v2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cc.dormerex.senguocashier.v2.global.Application;
import cc.dormerex.senguocashier.v2.util.CashierLogger;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class WeighingOrderPollingService extends Service {

    public static final String ENDPOINT = "https://api.vendor.example/admin/cashier";
    private static final int INTERVAL = 5000;

    private Disposable disposable;

    @Inject
    OkHttpClient client;

    private Request pollingRequest;

    @Override
    public void onCreate() {
        super.onCreate();

        Application.graph.inject(this);

        // The body never changes, so the request is built once here and reused for every poll.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{\"action\": \"check_weigh_orders\"}");
        pollingRequest = new Request.Builder()
                .url(ENDPOINT)
                .post(requestBody)
                .build();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (disposable != null) {
            disposable.dispose();
        }
        // Restarting disposes the previous schedule, so only one loop runs.
        disposable = polling();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    private Disposable polling() {
        return Schedulers.io()
                .schedulePeriodicallyDirect(this::pollingSync, 0, INTERVAL, TimeUnit.MILLISECONDS);
    }

    public void pollingSync() {
        try {
            // 查询称重订单
            Response response = client.newCall(pollingRequest).execute();
            String json = response.body().string();
            JSONObject orderCountJson = new JSONObject(json);
            // optInt yields 0 when the key is missing or not a number, so a reply without a count
            // posts 0.
            sendOrderCount(orderCountJson.optInt("need_weigh_order_count"));

            // 检查是否需要日志同步
            boolean needToSync = orderCountJson.optInt("if_sync_logs") == 1;
            if (needToSync) {
                CashierLogger.sync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendOrderCount(int orderCount) {
        EventBus.getDefault().post(new WeighOrderEvent(orderCount));
    }

    public static final class WeighOrderEvent {
        public final int count;

        public WeighOrderEvent(int count) {
            this.count = count;
        }
    }

}
