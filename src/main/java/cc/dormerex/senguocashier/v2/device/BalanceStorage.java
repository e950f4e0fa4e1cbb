/*
 * Persists the default scale as its name string in preferences and turns that name back into a
 * registered instance on load.
 */
package cc.dormerex.senguocashier.v2.device;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cc.dormerex.senguocashier.v2.global.Application;

import chihane.utils.Prefs;

public class BalanceStorage {

    private static final String PREFS_KEY_BALANCE = "PREFS_KEY_BALANCE";

    public static void save(@NonNull Weighable weighable) {
        // Stores the simple class name, e.g. "AclasSerialPortBalance", taken from
        // BalanceRegistration.
        save(BalanceRegistration.instance().balanceName(weighable));
    }

    private static void save(@NonNull String balanceName) {
        Prefs.put(Application.getInstance(), PREFS_KEY_BALANCE, balanceName);
    }

    public static Weighable load() {
        String balanceName = loadBalanceName();
        // An empty or unsaved name gives null, and so does a name the registry lacks.
        return TextUtils.isEmpty(balanceName) ? null : BalanceRegistration.instance().findBalanceByName(balanceName);
    }

    private static String loadBalanceName() {
        return Prefs.get(Application.getInstance(), PREFS_KEY_BALANCE, "");
    }
}
