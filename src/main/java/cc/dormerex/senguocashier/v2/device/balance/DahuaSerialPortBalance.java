/*
 * Reads a serial-port scale whose frames are 7 bytes starting with a line feed (byte 10) and
 * converts the integer gram text inside to kilograms. isPortAvailable probes a port by reading and
 * parsing one frame, readWeighingData pulls the newest frame byte by byte, and parseWeighingData
 * decodes it. A failed port search and a weighing timeout of 5000 ms both cause a full disconnect
 * and connect.
 */
package cc.dormerex.senguocashier.v2.device.balance;

import android.support.annotation.Nullable;

import cc.dormerex.jni.SerialPort;

import chihane.utils.Threads;

import java.io.IOException;
import java.io.InputStream;

/**
 * 串口秤
 */
public class DahuaSerialPortBalance extends SerialPortBalance {

    @Override
    public String name() {
        return DahuaSerialPortBalance.class.getSimpleName();
    }

    private DahuaSerialPortBalance() {
        super();
    }

    public static DahuaSerialPortBalance instance() {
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
        // True only when a frame parses to a weight above zero, so an empty or negative reading
        // fails the probe; exceptions also give false.
        if (serialPort == null) {
            return false;
        }
        try {
            InputStream in = serialPort.getInputStream();

            if (in == null) {
                return false;
            } else {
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
        disconnect();
        connect();
    }

    @Override
    protected void onWeighingTimeout(long timeMillis) {
        disconnect();
        connect();
    }

    @Override
    protected byte[] readWeighingData(InputStream in) {
        if (in == null) {
            return new byte[0];
        }

        byte[] tmpByte = new byte[1];
        byte[] data = new byte[7];

        try {
            // Bytes beyond one frame are skipped so reading starts near the newest data; e.g. 20
            // buffered bytes skip 13.
            if (in.available() > data.length) {
                in.skip(in.available() - data.length);
            }
            Threads.sleep(50);

            int i = 0;
            boolean start = false;

            // 一帧以换行符开头，共7字节
            while (in.available() > 0 && in.read(tmpByte) > -1) {
                // A 50 ms pause after each byte gives the scale time to deliver the rest of the
                // frame before available() is checked again.
                Threads.sleep(50);
                if (tmpByte[0] == 10) {
                    start = true;
                }
                if (start) {
                    if (i < data.length) {
                        data[i++] = tmpByte[0];
                    }
                    // At 6 bytes the seventh is read without checking available(), so the frame
                    // completes even if that byte is still arriving.
                    if (i == data.length - 1) {
                        in.read(tmpByte);
                        data[i++] = tmpByte[0];
                    }
                    if (i == data.length) {
                        return data;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    @Override
    protected float parseWeighingData(byte[] data) {
        float weight = 0;

        if (data != null && data.length != 0) {
            String stringData = new String(data);

            // Example: "\n\r 1250" contains a space, so substring(3) yields "1250" and the result
            // is 1.25; "\n\r01250" uses substring(2) and also gives 1.25; a frame containing "-"
            // returns 0.
            if (stringData.contains("\n\r") && !stringData.contains("-")) {
                String weightStr = stringData.contains(" ") ? stringData.substring(3) : stringData.substring(2);

                try {
                    // Whole grams are divided by 1000; non-numeric text is caught below and leaves
                    // the result at 0.
                    weight = Integer.parseInt(weightStr.trim()) / 1000f;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return weight;
    }

    @Override
    protected long weighingTimeout() {
        return 5000;
    }

    private static final class Singleton {

        private static final DahuaSerialPortBalance INSTANCE = new DahuaSerialPortBalance();
    }
}
