package cc.dormerex.senguocashier.v2;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.*;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import cc.dormerex.senguocashier.v2.device.BalanceManager;
import cc.dormerex.senguocashier.v2.device.balance.BluetoothServiceBalance;
import cc.dormerex.senguocashier.v2.device.printer.BluetoothPrinter;
import cc.dormerex.senguocashier.v2.global.Application;
import cc.dormerex.senguocashier.v2.service.BluetoothBalanceServiceV18;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
    private final BluetoothGattCharacteristic ffe1 = new BluetoothGattCharacteristic(
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), PROPERTY_READ | PROPERTY_NOTIFY, PERMISSION_READ);
    private MainActivity main = Robolectric.setupActivity(MainActivity.class);
    private WebView webView = main.findViewById(R.id.webView);

    // Robolectric binds services as Android does with this: it creates the service and hands the
    // app's own intent to its onBind.
    @Before
    public void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void reset() {
        System.clearProperty("robolectric.bindRealServices");
        BalanceManager.instance().setBalance(null);
        BluetoothPrinter.instance().disconnect();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebAppInterface page() {
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidCashier");
    }

    // Runs the main thread's tasks one by one until the page has loaded url, as the 200 ms weight
    // publisher also loads into the page.
    private void await(String url) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !url.equals(webView.getUrl()) && System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(url, webView.getUrl());
    }

    // The page's BluetoothSet menu, the scanner it starts (the device paired or only found, and
    // listed once) and the pick, joined to MainActivity.
    @SuppressWarnings("unchecked")
    private void pick(boolean bonded, int... items) throws Exception {
        shadowOf(device).setName("BT");
        if (bonded) shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        page().BluetoothSet();
        for (int item : items) {
            idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        }
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Activity scanner = Robolectric.buildActivity((Class<Activity>) Class.forName(started.intent.getComponent().getClassName()), started.intent).setup().get();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        ListView list = (ListView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getCount());
        assertEquals("BT\n" + MAC, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        idle();
    }

    // The host's part: the GATT link that the bound service opened offers ffe1 in service ffe0.
    private BluetoothGatt scale(String frame) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService ffe0 = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0);
        ffe0.addCharacteristic(ffe1);
        shadowOf(gatt).addDiscoverableService(ffe0);
        ffe1.setValue(frame);
        shadowOf(gatt).notifyConnection(MAC);
        idle();
        return gatt;
    }

    @Test
    public void bluetoothScaleFramesReachThePageAndComeBackAfterRestart() throws Exception {
        pick(false, 0, 1);
        BluetoothGatt gatt = scale("\n\r 1250");
        assertEquals("蓝牙连接成功.....", ShadowToast.getTextOfLatestToast());
        page().BeginGetWeight();
        await("javascript:getweightback('1.25')");
        ffe1.setValue("\n\r 2500");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ffe1, ffe1.getValue());
        await("javascript:getRealtimeWeighBack('2.5')");
        shadowOf(gatt).notifyDisconnection(MAC);
        idle();
        assertEquals("蓝牙连接失败，请检查串口称是否正常工作！", ShadowToast.getTextOfLatestToast());

        app.onCreate();
        main = Robolectric.setupActivity(MainActivity.class);
        webView = main.findViewById(R.id.webView);
        idle();
        scale("\n\r 3000");
        page().BeginGetWeight();
        await("javascript:getweightback('3.0')");
    }

    // The same scale binds again after a disconnect; a bind without a MAC gets no binder.
    @Test
    public void bluetoothScaleReconnects() {
        BluetoothServiceBalance balance = new BluetoothServiceBalance();
        for (int i = 0; i < 2; i++) {
            balance.init(app, MAC);
            balance.connect();
            idle();
            assertTrue(balance.isConnected());
            balance.disconnect();
        }
        assertNull(Robolectric.buildService(BluetoothBalanceServiceV18.class).create().get().onBind(new Intent()));
    }

    @Test
    public void bluetoothPrinterPrintsTheOrderAndItsQrCodeAndComesBackAfterRestart() throws Exception {
        pick(true, 1);
        assertEquals("连接蓝牙打印机成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("success", page().PrintOrder("合计 12.5\n<QR>单abc</QR>\n"));
        ((Thread) ReflectionHelpers.getField(BluetoothPrinter.instance(), "printingThread")).join(5000);
        InputStream printer = shadowOf((BluetoothSocket) ReflectionHelpers.getField(BluetoothPrinter.instance(), "socket")).getOutputStreamSink();
        byte[] printed = new byte[printer.available()];
        assertEquals(printed.length, printer.read(printed));
        assertArrayEquals(("\u001b@\u001da\u00000合计 12.5\n\n\u001da\u00011\u001d(k\u0003\u00001E0"
                + "\u001d(k\b\u00001P0单abc\u001d(k\u0003\u00001Q0\u001dV0").getBytes("cp936"), printed);

        BluetoothPrinter.instance().disconnect();
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(BluetoothPrinter.instance().isAvailable());
    }
}
