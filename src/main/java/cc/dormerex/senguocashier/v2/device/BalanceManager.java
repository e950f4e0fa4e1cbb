/*
 * Holds the scale currently in use and resolves the default scale. The default is persisted by
 * name through BalanceStorage, and DahuaSerialPortBalance is used when nothing usable is stored.
 */
package cc.dormerex.senguocashier.v2.device;

import cc.dormerex.senguocashier.v2.device.balance.DahuaSerialPortBalance;

public class BalanceManager {

    /**
     * 当前的称重器件
     */
    private static Weighable balance;

    private BalanceManager() {
    }

    public static BalanceManager instance() {
        return Singleton.INSTANCE;
    }

    /**
     * 切换当前使用的称重设备
     *
     * @param newBalance 新设备
     */
    public void setBalance(Weighable newBalance) {
        balance = newBalance;
    }

    /**
     * 获取当前连接的称
     *
     * @return 当前在使用的称
     */
    public Weighable balance() {
        // Null until setBalance has been called.
        return balance;
    }

    /**
     * 设置默认的称
     *
     * @param newBalance 新称
     */
    public void setDefaultBalance(Weighable newBalance) {
        // Only persists the choice; the scale in use stays the same until setBalance is called.
        BalanceStorage.save(newBalance);
    }

    /**
     * 获取默认的称。
     * <p>
     * 一般会从本地存储中加载默认的设备。
     * <p>
     * 如果找不到，会选择某种称进行返回
     *
     * @return 默认的称
     */
    public Weighable getDefaultBalance() {
        Weighable weighable = BalanceStorage.load();
        if (weighable != null) {
            return weighable;
        }
        // Reached when no name was saved or the saved name is not registered.
        return DahuaSerialPortBalance.instance();
    }

    private static final class Singleton {
        private static final BalanceManager INSTANCE = new BalanceManager();
    }
}
