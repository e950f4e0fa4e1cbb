/*
 * Stand-in for the Sunmi scale service's client (a device that no registry serves): it connects at
 * once, keeps the callback and what it is asked, and lets a run feed readings with feed().
 */
package com.sunmi.scalelibrary;

import android.content.Context;
import android.os.RemoteException;

import com.sunmi.electronicscaleservice.ScaleCallback;

import java.util.ArrayList;
import java.util.List;

public class ScaleManager {
    private static ScaleManager instance;

    private ScaleCallback callback;
    public final List<String> requests = new ArrayList<>();

    public interface ScaleServiceConnection {
        void onServiceConnected();

        void onServiceDisconnect();
    }

    public static synchronized ScaleManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleManager();
        }
        return instance;
    }

    public void connectService(ScaleServiceConnection connection) {
        connection.onServiceConnected();
    }

    public void getData(ScaleCallback callback) throws RemoteException {
        this.callback = callback;
    }

    public void tare() throws RemoteException {
        requests.add("tare");
    }

    public void zero() throws RemoteException {
        requests.add("zero");
    }

    /**
     * A reading of the scale: net and gross in grams, stable 1 when the pan has settled.
     */
    public void feed(int net, int gross, int stable) throws RemoteException {
        if (callback != null) {
            callback.getData(net, gross, stable);
        }
    }
}
