/*
 * Maps each scale's name() to one instance, so a saved name can be turned back into a Weighable.
 * The map is filled once, when the lazily created singleton is built.
 */
package cc.dormerex.senguocashier.v2.device;

import cc.dormerex.senguocashier.v2.device.balance.AclasSerialPortBalance;
import cc.dormerex.senguocashier.v2.device.balance.BluetoothServiceBalance;
import cc.dormerex.senguocashier.v2.device.balance.DahuaSerialPortBalance;

import java.util.HashMap;
import java.util.Map;

public class BalanceRegistration {

    private Map<String, Weighable> balances = new HashMap<>();

    public static BalanceRegistration instance() {
        return Singleton.INSTANCE;
    }

    private BalanceRegistration() {
        DahuaSerialPortBalance dahua = DahuaSerialPortBalance.instance();
        AclasSerialPortBalance aclas = AclasSerialPortBalance.instance();
        // Unlike the serial scales, this is a fresh object with no init() call, so its connect()
        // throws until init supplies a context and MAC.
        BluetoothServiceBalance bluetooth = new BluetoothServiceBalance();
        balances.put(dahua.name(), dahua);
        balances.put(aclas.name(), aclas);
        balances.put(bluetooth.name(), bluetooth);
    }

    public Weighable findBalanceByName(String name) {
        // Returns null for a name that was never registered.
        return balances.get(name);
    }

    public String balanceName(Weighable weighable) {
        return weighable.name();
    }

    private static final class Singleton {

        private static final BalanceRegistration INSTANCE = new BalanceRegistration();
    }
}
