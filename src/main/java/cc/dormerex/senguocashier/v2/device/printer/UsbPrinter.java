/*
 * Drives a USB receipt printer through a Device object held by one shared instance. init must run
 * first: it creates a new Device and tries up to twice to set USB parameters, open it and turn on
 * automatic status feedback. print then resets the printer, sends left-aligned cp936 text and,
 * from a trailing tag pair, an optional centered QR code, then cuts. It stops at the first step
 * that does not return SUCCESS and reports the outcome as a boolean. It runs on the caller's
 * thread.
 */
package cc.dormerex.senguocashier.v2.device.printer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import chihane.utils.Threads;

import com.beldera.Device;
import com.beldera.DeviceParameters;

import comon.error.Common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("SameParameterValue")
public class UsbPrinter {
    private Device device;

    private static final class Singleton {
        private static final UsbPrinter INSTANCE = new UsbPrinter();
    }

    private UsbPrinter() {

    }

    static public UsbPrinter instance() {
        return UsbPrinter.Singleton.INSTANCE;
    }

    public boolean init(Context context) {
        // Each call builds a new Device, so isAvailable and print see only the latest one.
        device = new Device();
        // The open is attempted at most twice, and the result is whatever isDeviceOpen reports
        // afterward.
        if (!device.isDeviceOpen()) {
            openDevice(context);
        }

        if (!device.isDeviceOpen()) {
            openDevice(context);
        }

        return device.isDeviceOpen();
    }

    public boolean isAvailable() {
        return device != null && device.isDeviceOpen();
    }

    private void openDevice(Context context) {
        try {
            DeviceParameters dp = new DeviceParameters();
            dp.PortType = Common.PORT_TYPE.USB;
            dp.PortName = "";
            // The application context is passed rather than the given one, so the Device isn't
            // handed an Activity.
            dp.ApplicationContext = context.getApplicationContext();
            Common.ERROR_CODE eResult = device.setDeviceParameters(dp);

            // Each step runs only if the previous one returned SUCCESS; failures and exceptions
            // are not reported here, and init learns the outcome only from isDeviceOpen.
            if (eResult == Common.ERROR_CODE.SUCCESS) {
                eResult = device.openDevice();
            }

            if (eResult == Common.ERROR_CODE.SUCCESS) {
                //激活自动状态反馈
                device.activateASB(true, true, true, true, true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean print(String content) {
        // Calling print before init throws, while a closed device is a normal false.
        if (device == null)
            throw new IllegalStateException("UsbPrinter.init() must be called before printing");

        if (!device.isDeviceOpen())
            return false;

        Threads.sleep(5L);

        // Each step must return SUCCESS before the next runs, so a failed reset means nothing is
        // printed and a failed print means no cut.
        Common.ERROR_CODE eResult = device.resetDevice();
        if (eResult != Common.ERROR_CODE.SUCCESS) return false;

        eResult = innerPrint(content);
        if (eResult != Common.ERROR_CODE.SUCCESS) return false;

        eResult = cutPaper();
        return eResult == Common.ERROR_CODE.SUCCESS;
    }

    private Common.ERROR_CODE innerPrint(String content) {
        try {
            // Same trailing-tag rule as the other printers; for example, "A\n<QR>x</QR>" prints
            // "A\n" left aligned and then a centered QR code for "x".
            final String qrRegEx = "<QR>(.*)</QR>\\s*$";
            Matcher matcher = Pattern.compile(qrRegEx).matcher(content);
            String qrContent = null;
            if (matcher.find()) {
                qrContent = matcher.group(1);
                content = content.replaceFirst(qrRegEx, "");
            }

            Common.ERROR_CODE eResult = device.selectAlignment(Common.ALIGNMENT.LEFT);
            if (eResult != Common.ERROR_CODE.SUCCESS)
                return eResult;

            eResult = sendTextData(content);
            if (eResult != Common.ERROR_CODE.SUCCESS)
                return eResult;

            // An empty or missing payload keeps the left alignment and prints no QR code.
            if (!TextUtils.isEmpty(qrContent)) {
                eResult = device.selectAlignment(Common.ALIGNMENT.CENTER);
                if (eResult != Common.ERROR_CODE.SUCCESS)
                    return eResult;

                eResult = printQrCode(qrContent);
                if (eResult != Common.ERROR_CODE.SUCCESS)
                    return eResult;
            }

        } catch (Exception e) {
            // Any exception, such as an encoding failure, becomes FAILED, so print returns false.
            e.printStackTrace();
            return Common.ERROR_CODE.FAILED;
        }
        return Common.ERROR_CODE.SUCCESS;
    }

    public Common.ERROR_CODE printQrCode(String content) throws IOException {
        Common.ERROR_CODE eResult;


        // Three fixed command blocks go out in order, each checked and logged on failure, with the
        // payload sent as cp936 text between the second and the third.
        eResult = device.sendData(byteArray2Vector(new Byte[]{
                (byte) 0x1D, (byte) 0x28, (byte) 0x6B, (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x45, (byte) 0x30
        }));
        if (eResult != Common.ERROR_CODE.SUCCESS) {
            Log.e("dormerex", eResult.toString());
            return eResult;
        }

        // The low and then the high byte of the payload's cp936 byte count + 3, the same rule as
        // BluetoothPrinter. For example, 20 bytes give 23 and 0.
        int storeLen = content.getBytes("cp936").length + 3;
        eResult = device.sendData(byteArray2Vector(new Byte[]{
                (byte) 0x1D, (byte) 0x28, (byte) 0x6B, (byte) (storeLen % 256), (byte) (storeLen / 256), (byte) 0x31, (byte) 0x50, (byte) 0x30
        }));
        if (eResult != Common.ERROR_CODE.SUCCESS) {
            Log.e("dormerex", eResult.toString());
            return eResult;
        }
        // Sent with the same cp936 encoding used for storeLen, so the declared size matches the
        // bytes sent.
        eResult = sendTextData(content);
        if (eResult != Common.ERROR_CODE.SUCCESS) {
            Log.e("dormerex", eResult.toString());
            return eResult;
        }

        eResult = device.sendData(byteArray2Vector(new Byte[]{
                (byte) 0x1D, (byte) 0x28, (byte) 0x6B, (byte) 0x03, (byte) 0x00, (byte) 0x31, (byte) 0x51, (byte) 0x30
        }));
        if (eResult != Common.ERROR_CODE.SUCCESS) {
            Log.e("dormerex", eResult.toString());
            return eResult;
        }
        return Common.ERROR_CODE.SUCCESS;
    }

    private Common.ERROR_CODE sendTextData(String str) throws UnsupportedEncodingException {
        byte[] data = str.getBytes("cp936");
        return device.sendData(byteArray2Vector(data));
    }

    public Common.ERROR_CODE cutPaper() {
        Common.ERROR_CODE eResult = Common.ERROR_CODE.FAILED;
        // A closed device counts as SUCCESS and nothing is cut; only an open device reports the
        // library's cut result.
        if (device.isDeviceOpen()) {
            eResult = device.cutPaper();

        } else {
            return Common.ERROR_CODE.SUCCESS;
        }
        if (eResult != Common.ERROR_CODE.SUCCESS) {
            Log.e("dormerex", eResult.toString());
            return eResult;
        }

        return Common.ERROR_CODE.SUCCESS;
    }

    /**
     * Arrays.asList wraps the boxed array, and the Vector constructor copies it into a new Vector.
     */
    private Vector<Byte> byteArray2Vector(Byte[] bytes) {
        return new Vector<>(Arrays.asList(bytes));
    }

    /**
     * The primitive overload boxes each byte in turn, keeping the order.
     */
    private Vector<Byte> byteArray2Vector(byte[] srcbytes) {
        Vector<Byte> vector = new Vector<>();
        for (byte b : srcbytes) {
            vector.add(b);
        }
        return vector;
    }
}
