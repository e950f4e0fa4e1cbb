/*
 * Stand-in for the Sunmi scale service's callback (a device service that no registry serves), in
 * the AIDL form, with only what the app uses.
 */
package com.sunmi.electronicscaleservice;

import android.os.Binder;
import android.os.RemoteException;

public interface ScaleCallback {

    void getData(int net, int gross, int stable) throws RemoteException;

    abstract class Stub extends Binder implements ScaleCallback {
    }
}
