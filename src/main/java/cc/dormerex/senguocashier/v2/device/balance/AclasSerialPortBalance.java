/*
 * Reads a serial-port scale whose frames are 16 bytes starting with byte 0x01 and carry a
 * 7-character weight text and a 2-character unit. isPortAvailable probes a port by reading and
 * parsing one frame, readWeighingData pulls the newest frame from the buffered input, and
 * parseWeighingData converts it to kilograms; all are overrides of SerialPortBalance hooks. After
 * a weighing timeout of 5000 ms the balance disconnects and connects again.
 */
package cc.dormerex.senguocashier.v2.device.balance;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cc.dormerex.jni.SerialPort;

import chihane.utils.Threads;

import java.io.IOException;
import java.io.InputStream;

/**
 * 串口秤
 */
public class AclasSerialPortBalance extends SerialPortBalance {

    @Override
    public String name() {
        return AclasSerialPortBalance.class.getSimpleName();
    }

    private AclasSerialPortBalance() {
        super();
    }

    public static AclasSerialPortBalance instance() {
        return Singleton.INSTANCE;
    }

    /**
     * 尝试从串口输入流中读取数据，判断是否成功连接称。
     *
     * @param serialPort 串口
     * @return 如果成功读取到称重信息则返回<tt>true</tt>，
     * 否则返回<tt>false</tt>
     */
    @Override
    protected boolean isPortAvailable(@Nullable SerialPort serialPort) {
        // A port counts as available only if it yields a frame whose parsed weight is above zero,
        // so an empty scale reading 0 fails the probe; any exception, such as a parse failure,
        // also ends in false.
        if (serialPort == null) {
            return false;
        }
        try {
            InputStream in = serialPort.getInputStream();

            if (in == null) {
                return false;
            } else {
                // Gives the scale 200 ms to fill the buffer before available() is checked.
                Threads.sleep(200);
            }

            if (in.available() > 0) {
                byte[] data = readWeighingData(in);

                if (data == null || data.length == 0) {
                    // 如果无重量数据则表明失败
                    return false;
                } else {
                    float weight = parseWeighingData(data);

                    if (weight > 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onNoAvailablePortFound() {
        findAvailablePort();
    }

    @Override
    protected void onWeighingTimeout(long timeMillis) {
        disconnect();
        connect();
    }

    /**
     * 读取一帧以0x01开头、共16字节的重量数据。
     * @param in    秤串口输入流
     * @return      16字节的数据，当中包含了重量
     */
    @Override
    protected byte[] readWeighingData(@NonNull InputStream in) {
        if (in == null) {
            return new byte[0];
        }
        Threads.sleep(200);

        try {
            byte[] data = new byte[16];
            boolean start = false;
            int i = 0;

            // With more than 16 bytes buffered, older bytes are skipped so scanning starts near
            // the newest frame; e.g. 40 buffered bytes skip 24.
            if (in.available() > data.length) {
                in.skip(in.available() - data.length);
            }
            while (in.available() > 0) {
                int b = in.read();

                if (b == -1) {
                    break;
                }
                if (b == 1) {
                    start = true;
                }
                if (start) {
                    if (i < data.length) {
                        data[i++] = (byte) b;
                    }
                    // At 15 bytes the last one is read with a blocking read, so a frame whose
                    // final byte has not yet arrived is still completed and not dropped when
                    // available() reaches 0.
                    if (i == data.length - 1) {
                        b = in.read();
                        data[i++] = (byte) b;
                    }
                    if (i == data.length) {
                        return data;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the buffer runs out before 16 bytes following a 0x01 are collected.
        return new byte[0];
    }

    @Override
    protected float parseWeighingData(@NonNull byte[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }

        String status;   // 状态符号
        String weight;
        String unit;     // 重量单位：g表示克
        byte[] sig = new byte[1];
        byte[] wgt = new byte[7];
        byte[] uni = new byte[2];

        // Byte 2 is the status sign, bytes 3 to 9 are the weight text and bytes 10 to 11 are the
        // unit.
        System.arraycopy(data, 2, sig, 0, 1);
        System.arraycopy(data, 3, wgt, 0, 7);
        System.arraycopy(data, 10, uni, 0, 2);

        status = new String(sig);
        weight = new String(wgt);
        unit = new String(uni);

        // Gram readings are scaled to kilograms: weight text "0001250" with unit "g " gives 1250 /
        // 1000 = 1.25; any other unit returns 0.
        if ("g".equalsIgnoreCase(unit.trim())) {
            return Float.parseFloat(weight) / 1000;
        } else if ("kg".equalsIgnoreCase(unit)) {
            return Float.parseFloat(weight);
        }
        return 0f;
    }

    @Override
    protected long weighingTimeout() {
        return 5000;
    }

    private static final class Singleton {

        private static final AclasSerialPortBalance INSTANCE = new AclasSerialPortBalance();
    }
}
