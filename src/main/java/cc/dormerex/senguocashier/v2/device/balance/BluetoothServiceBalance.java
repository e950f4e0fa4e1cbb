/*
 * Fits a bound Android service to the Weighable contract. init stores the context and scale MAC,
 * connect binds BluetoothBalanceServiceV18 with the MAC as an extra, and the binder received on
 * connection becomes the source of weight readings. Until the binder arrives, isRunning and
 * isConnected are false and getWeight returns 0.
 */
package cc.dormerex.senguocashier.v2.device.balance;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;

import cc.dormerex.senguocashier.v2.device.Weighable;
import cc.dormerex.senguocashier.v2.service.BluetoothBalanceServiceV18;

import chihane.utils.T;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class BluetoothServiceBalance implements Weighable {

    protected Context context;
    protected String mac;

    private BluetoothBalanceServiceV18.Binder serviceBinder;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own Binder type and given two callbacks, each
            // moving to the main thread before calling T.showShort.
            serviceBinder = (BluetoothBalanceServiceV18.Binder) service;
            serviceBinder.onBluetoothConnected(() -> AndroidSchedulers.mainThread().createWorker().schedule(() -> {
                T.showShort(context, "蓝牙连接成功.....");
            }));
            serviceBinder.onBluetoothDisconnected(() -> AndroidSchedulers.mainThread().createWorker().schedule(() -> {
                T.showShort(context, "蓝牙连接失败，请检查串口称是否正常工作！");
            }));
        }
    };

    @Override
    public String name() {
        return BluetoothServiceBalance.class.getSimpleName();
    }

    public void init(@NonNull Context context, @NonNull String mac) {
        this.context = context;
        this.mac = mac;
    }

    @Override
    public void connect() {
        // Calling connect before init, or after disconnect has cleared both fields, throws
        // IllegalStateException.
        if (this.context == null || this.mac == null) {
            throw new IllegalStateException("init() must be called before connecting");
        }
        Intent service = new Intent(context, BluetoothBalanceServiceV18.class);
        service.putExtra(BluetoothBalanceServiceV18.KEY_EXTRA_MAC, mac);
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // onServiceConnected, not during this call.
        context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void disconnect() {
        // Every field is cleared, so init must be called again before the next connect.
        this.mac = null;
        this.serviceBinder = null;
        if (serviceConnection != null && this.context != null) {
            this.context.unbindService(serviceConnection);
        }
        this.context = null;
    }

    @Override
    public boolean isRunning() {
        return this.serviceBinder != null;
    }

    @Override
    public boolean isConnected() {
        return this.serviceBinder != null;
    }

    @Override
    public float getWeight() {
        return this.serviceBinder == null ? 0 : this.serviceBinder.getWeight();
    }
}
