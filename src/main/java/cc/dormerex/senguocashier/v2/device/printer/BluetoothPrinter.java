/*
 * Prints text receipts, with an optional trailing QR code, on a Bluetooth printer held as one
 * shared instance. init opens an RFCOMM socket on channel 1 to the given address, bonding first if
 * needed. print then starts a PrintingThread per call, which under the instance lock takes the
 * socket's output stream into out and writes fixed command bytes, the cp936-encoded text and the
 * QR commands. disconnect takes the same lock to close the socket and stream and clear all state,
 * after which init must run again before print does anything.
 */
package cc.dormerex.senguocashier.v2.device.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 蓝牙打印机
 */
public class BluetoothPrinter {
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private BluetoothAdapter adapter;

    private OutputStream out;

    private PrintingThread printingThread;

    private static final class Singleton {
        private static final BluetoothPrinter INSTANCE = new BluetoothPrinter();
    }

    private BluetoothPrinter() {

    }

    static public BluetoothPrinter instance() {
        return Singleton.INSTANCE;
    }

    public boolean init(@NonNull String address) {
        if (adapter == null)
            adapter = BluetoothAdapter.getDefaultAdapter();

        // Turns Bluetooth on if it is off; enable() only starts that, so the connect below may
        // still fail and is retried once.
        if (!adapter.isEnabled())
            adapter.enable();

        device = adapter.getRemoteDevice(address);
        adapter.cancelDiscovery();

        boolean res = false;
        try {
            // createRfcommSocket is reached by reflection and called with channel 1.
            socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket",
                    new Class[]{int.class}).invoke(device, 1);
            // A failed first connect is retried once on the same socket; any exception, including
            // one from reflection, leaves the result false.
            res = connectDevice(socket);
            if (!res)
                res = connectDevice(socket);// try twice
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public boolean isAvailable() {
        return device != null && socket != null && socket.isConnected();
    }

    private boolean connectDevice(BluetoothSocket socket) {
        // Bonds through the reflected createBond when the device is unpaired, cancels discovery
        // again, then connects; any failure returns false.
        if (device == null || adapter == null) return false;

        try {
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                Method createBond = BluetoothDevice.class.getMethod("createBond");
                createBond.invoke(device);
            }
            adapter.cancelDiscovery();
            socket.connect();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clearing adapter makes the next init fetch the default adapter again. Close errors are
     * ignored, and a running PrintingThread finishes its receipt first, as both hold this lock.
     */
    public synchronized void disconnect() {
        device = null;
        adapter = null;

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {

        } finally {
            socket = null;
        }

        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {

        } finally {
            out = null;
        }

        printingThread = null;
    }

    public void print(String content) {
        // Does nothing before init or after disconnect; each call starts its own thread, and
        // printingThread keeps only the latest one.
        if (device == null) return;

        printingThread = new PrintingThread(content);
        printingThread.start();
    }

    class PrintingThread extends Thread {

        String content = "";

        public PrintingThread(String data) {
            super();
            this.content = data;
        }

        @Override
        public void run() {
            // One receipt at a time: the next PrintingThread and disconnect wait for this one.
            synchronized (BluetoothPrinter.this) {
                try {
                    // out is set here under the lock, and printQrCode and sendCommand rely on it
                    // having been set by this thread.
                    out = socket.getOutputStream();

                    sendCommand(27, 64);

                    // Only a QR tag pair that ends the text, apart from trailing whitespace, is
                    // split off, and its payload can't span lines. For example, "Total
                    // 5\n<QR>abc</QR>\n" prints "Total 5\n" and then a QR code for "abc".
                    final String qrRegEx = "<QR>(.*)</QR>\\s*$";
                    Matcher matcher = Pattern.compile(qrRegEx).matcher(content);
                    String qrContent = null;
                    if (matcher.find()) {
                        qrContent = matcher.group(1);
                        content = content.replaceFirst(qrRegEx, "");
                    }

                    //把数据发给打印机
                    sendCommand(29, 97, 0, 48);
                    // The text is encoded as cp936, so Chinese characters reach the printer as
                    // that code page's bytes.
                    out.write(content.getBytes("cp936"));
                    sendCommand(10);

                    // An empty tag pair gives an empty payload, which skips the QR block.
                    if (!TextUtils.isEmpty(qrContent)) {
                        //把数据发给打印机
                        sendCommand(29, 97, 1, 49);
                        printQrCode(qrContent);
                    }

                    sendCommand(29, 86, 48);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Must be called while out is set, as it is inside PrintingThread.run; the payload is encoded
     * in cp936, and that byte length sizes the store command.
     */
    public void printQrCode(String content) throws IOException {
        // Set the error correction level
        sendCommand(29, 40, 'k', 3, 0, 49, 69, 48);
        // Store the QR code data
        byte[] data = content.getBytes("cp936");
        int storeLen = data.length + 3;
        // The low and then the high byte of the payload's byte count + 3. For example, 20 bytes
        // give 23 and 0.
        sendCommand(29, 40, 107, storeLen % 256, storeLen / 256, 49, 80, 48);

        out.write(data);

        // Print the stored QR code
        sendCommand(29, 40, 'k', 3, 0, 49, 'Q', '0');

    }

    /**
     * OutputStream.write(int) sends only the low 8 bits of each value, so each argument, including
     * the char ones, becomes one byte.
     */
    private void sendCommand(int... data) throws IOException {
        for (int i : data) {
            out.write(i);
        }
    }
}
