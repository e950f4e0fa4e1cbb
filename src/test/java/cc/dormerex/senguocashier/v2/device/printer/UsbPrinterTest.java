/*
 * Checks that PrintOrder sends a receipt as bytes to a USB printer when one is attached, and shows
 * a failure toast when none is. The UsbPrinter singleton's device field is cleared first, so a
 * device from an earlier test can't carry over. A printer-class interface with one bulk endpoint
 * is then registered with the shadow UsbManager. The bytes written to the connection UsbPrinter
 * opened are compared with an expected stream built in the test.
 */
package cc.dormerex.senguocashier.v2.device.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.webkit.WebView;

import cc.dormerex.senguocashier.v2.MainActivity;
import cc.dormerex.senguocashier.v2.R;
import cc.dormerex.senguocashier.v2.WebAppInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbPrinterTest {
    @Test
    public void printOrderGoesToUsbPrinterElseToastsFailure() throws Exception {
        ReflectionHelpers.setField(UsbPrinter.instance(), "device", null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidCashier");

        // With no device, PrintOrder still returns "success"; the failure shows only in the toast.
        assertEquals("success", bridge.PrintOrder("x\n"));
        assertEquals("打印失败，请检查打印机！", ShadowToast.getTextOfLatestToast());

        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{config}, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The true argument grants permission for the device, so UsbPrinter can open it with no
        // permission request.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

        String qr = "https://shop.example/o/17";
        assertEquals("success", bridge.PrintOrder("合计 9.50\n<QR>" + qr + "</QR>\n"));

        // The expected stream wraps the receipt text, encoded in cp936, with fixed byte sequences.
        // The QR payload's length enters one byte as qr.length() + 3, which is 25 + 3 = 28 for
        // this URL.
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        want.write(new byte[]{0x1D, 0x61, 0x6F, 0x1B, 0x40, 0x1B, 0x61, 0});
        want.write("合计 9.50\n".getBytes("cp936"));
        want.write(new byte[]{0x1B, 0x61, 1, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x30,
                0x1D, 0x28, 0x6B, (byte) (qr.length() + 3), 0, 0x31, 0x50, 0x30});
        want.write(qr.getBytes("cp936"));
        want.write(new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30, 0x1D, 0x56, 0x30});
        // Reaches through the private fields device, port and connection to the connection
        // UsbPrinter opened, so renaming any of them breaks this lookup.
        UsbDeviceConnection connection = getField(getField(getField(UsbPrinter.instance(), "device"), "port"), "connection");
        InputStream out = shadowOf(connection).getOutgoingDataStream();
        // available() gives every byte written so far, so a single read takes the whole print job.
        byte[] got = new byte[out.available()];
        out.read(got);
        assertArrayEquals(want.toByteArray(), got);
    }
}
