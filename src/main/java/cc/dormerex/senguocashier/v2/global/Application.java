/*
 * Bootstraps the app at process start: onCreate stores a persistent random device ID, sets up
 * logging and the injection component, reconnects the saved default balance, starts the
 * network-state and weighing-order polling services and installs a crash handler. The static graph
 * and component fields are null until onCreate assigns them, so getInstance and injection only
 * work after that.
 */
package cc.dormerex.senguocashier.v2.global;

import android.content.Intent;

import cc.dormerex.senguocashier.v2.device.BalanceManager;
import cc.dormerex.senguocashier.v2.device.Weighable;
import cc.dormerex.senguocashier.v2.device.balance.BluetoothServiceBalance;
import cc.dormerex.senguocashier.v2.global.injection.AppComponent;
import cc.dormerex.senguocashier.v2.global.injection.Graph;
import cc.dormerex.senguocashier.v2.service.NetworkStatePollingService;
import cc.dormerex.senguocashier.v2.service.WeighingOrderPollingService;
import cc.dormerex.senguocashier.v2.util.CashierLogger;

import chihane.utils.Prefs;

import com.orhanobut.logger.Logger;

import java.util.UUID;

/**
 * 全局应用Application，用于存储全局数据或状态
 */

public class Application extends android.app.Application {

    public static Graph graph;
    public static AppComponent component;

    //Gets the application instance from the AppComponent
    public static Application getInstance() {
        return component.application();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (!Prefs.hasKey(this, Constants.KEY_UUID)) {
            // A random UUID string has 32 hex digits once its four hyphens are stripped, and the
            // first 15 are kept; the key is written only when absent, so the ID stays the same
            // across restarts.
            Prefs.put(this, Constants.KEY_UUID, UUID.randomUUID().toString().replace("-", "").substring(0, 15));
        }

        CashierLogger.init(this);

        component = AppComponent.Initializer.init(this);
        // Assigned before the services start because WeighingOrderPollingService injects itself
        // through graph in its own onCreate.
        graph = component;

        Logger.init();

        tryToConnectDevices();

        startNetworkStateInspection();

        startPollingWeighingOrders();

        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
    }

    private void startNetworkStateInspection() {
        startService(new Intent(this, NetworkStatePollingService.class));
    }

    private void startPollingWeighingOrders() {
        startService(new Intent(this, WeighingOrderPollingService.class));
    }

    /**
     * Disconnects the current balance only if it is running, then connects the new one and saves
     * it as the default that tryToConnectDevices reads back on the next start.
     */
    public static void changeBalance(Weighable balance) {
        if (BalanceManager.instance().balance() != null && BalanceManager.instance().balance().isRunning())
            BalanceManager.instance().balance().disconnect();
        BalanceManager.instance().setBalance(balance);
        BalanceManager.instance().balance().connect();
        BalanceManager.instance().setDefaultBalance(balance);
    }

    private void tryToConnectDevices() {
        Weighable defaultBalance = BalanceManager.instance().getDefaultBalance();
        if (defaultBalance instanceof BluetoothServiceBalance)
            ((BluetoothServiceBalance) defaultBalance).init(this, Prefs.get(this, Constants.PREFS_KEY_BALANCE_MAC, ""));
        changeBalance(defaultBalance);
    }

}
