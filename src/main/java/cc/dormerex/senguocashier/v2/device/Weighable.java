package cc.dormerex.senguocashier.v2.device;

/**
 * 支持称重的器件
 */
public interface Weighable {

    /**
     * 初始化并准备开始称重
     */
    void connect();

    /**
     * Counterpart of connect(). The serial-port scales call disconnect() then connect() to restart
     * after a timeout.
     */
    void disconnect();

    /**
     * 返回是否正在称重。
     * <p>
     * 包括连接，初始化，等待称重的状态
     *
     * @return <tt>true</tt>表示该称重设备已经处于开始称重的状态，
     * 否则返回<tt>false</tt>
     */
    boolean isRunning();

    /**
     * 返回此Weighable是否已经连接或者断开连接。
     * <p>
     * 如果{@link #isRunning()}为<tt>true</tt>，
     * 开始采集称重数据之前称为已连接，
     * 结束采集称重数据之后称为断开连接。
     *
     * @return <tt>true</tt>表示称重设备已连接，
     * 否则返回<tt>false</tt>
     */
    boolean isConnected();

    /**
     * 返回之前连接时采集到的称重数据
     *
     * @return 之前称重的实际重量
     */
    float getWeight();

    /**
     * @return 称重器件的名称
     */
    String name();

}
