/*
 * Started service that checks connectivity once a second on an RxJava IO thread. It posts each
 * result to the default EventBus as a NetworkStateEvent, so subscribers get a steady stream of
 * states rather than only changes.
 */
package cc.dormerex.senguocashier.v2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import chihane.utils.Network;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class NetworkStatePollingService extends Service {

    private static final int INTERVAL = 1000;

    private Disposable disposable;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start disposes the old schedule first, so only one polling loop runs per
        // service instance.
        if (disposable != null) {
            disposable.dispose();
        }
        disposable = polling();
        // START_NOT_STICKY means the system does not restart polling after killing the process;
        // Application.onCreate starts it again.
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
        sendNetworkState(Network.connected(this));
    }

    private void sendNetworkState(boolean connected) {
        EventBus.getDefault().post(new NetworkStateEvent(connected));
    }

    public static final class NetworkStateEvent {
        public final boolean connected;

        public NetworkStateEvent(boolean connected) {
            this.connected = connected;
        }
    }

}
