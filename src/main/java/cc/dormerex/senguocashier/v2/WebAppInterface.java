/*
 * Bridges the page loaded in the WebView to the cashier hardware: each @JavascriptInterface method
 * can be called from page script and routes to the scale, cash drawer, printer, speech, cookie or
 * logging helpers. Android runs these bridge methods on a background thread, so work that touches
 * the WebView or shows dialogs is first scheduled onto the main thread. Weights go back to the
 * page by loading a javascript: URL. Device setup is a chain of dialogs: BluetoothSet opens
 * chooseDevice, which leads to chooseBalance or choosePrinter, and the Bluetooth branches start
 * scanner activities for a result on the hosting activity.
 */
package cc.dormerex.senguocashier.v2;

import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import cc.dormerex.senguocashier.v2.device.BalanceManager;
import cc.dormerex.senguocashier.v2.device.balance.AclasSerialPortBalance;
import cc.dormerex.senguocashier.v2.device.balance.DahuaSerialPortBalance;
import cc.dormerex.senguocashier.v2.device.balance.Sunmi2ScaleManager;
import cc.dormerex.senguocashier.v2.device.printer.BluetoothPrinter;
import cc.dormerex.senguocashier.v2.device.printer.Sunmi2Printer;
import cc.dormerex.senguocashier.v2.device.printer.UsbPrinter;
import cc.dormerex.senguocashier.v2.global.Application;
import cc.dormerex.senguocashier.v2.util.BaiduSpeaker;
import cc.dormerex.senguocashier.v2.util.CashierLogger;
import cc.dormerex.senguocashier.v2.util.Speaker;
import cc.dormerex.senguocashier.v2.util.Sunmi2Utils;
import cc.dormerex.senguocashier.v2.util.Updater;

import chihane.utils.T;

import hdx.HdxUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class WebAppInterface {


    /**
     * Weight results are pushed back into this view, so calls on it must run on the main thread.
     */
    private final WebView webView;
    private final AppCompatActivity activity;

    public WebAppInterface(AppCompatActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void checkUpdate() {
        new Updater(activity).checkUpdate(true);
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Created on the first speak call and reused afterwards.
     */
    private Speaker speaker;

    @JavascriptInterface
    public void speak(String words) {
        if (speaker == null) {
            speaker = new Speaker(activity);
        }
        speaker.speak(words);
    }

    /**
     * Created on the first synthesize call and reused; it is separate from speaker.
     */
    private BaiduSpeaker baiduSpeaker;

    @JavascriptInterface
    public void synthesize(String words) {
        if (baiduSpeaker == null) {
            baiduSpeaker = new BaiduSpeaker(activity);
        }
        baiduSpeaker.speak(words);
    }


    @JavascriptInterface
    public boolean BeginGetWeight() {
        // Returns true at once; the reading reaches the page later through the script function
        // getweightback, scheduled on the main thread because loadUrl must be called there.
        AndroidSchedulers.mainThread().createWorker().schedule(() -> {
            // The configured balance is used when connected, and Sunmi2ScaleManager only when it
            // is not; if neither branch applies, the page gets no callback at all.
            if (BalanceManager.instance().balance().isConnected()) {
                float weight = BalanceManager.instance().balance().getWeight();
                // The float is placed inside a quoted argument, e.g. 1.25f becomes
                // javascript:getweightback('1.25').
                webView.loadUrl("javascript:getweightback('" + weight + "')");
            } else if (Sunmi2Utils.isSunmi(activity)) {
                Log.e("SUNMI", "BeginGetWeight");
                String weight = Sunmi2ScaleManager.instance().getLastWeightData();
                webView.loadUrl("javascript:getweightback('" + weight + "')");
            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean OpenCashbox() {
        // Drawer control runs on the main thread; the method returns true before the drawer is
        // tried.
        AndroidSchedulers.mainThread().createWorker().schedule(() -> {
            try {
                // The Sunmi2Printer drawer is used when Sunmi2Utils.hasPrinter is true, otherwise
                // the HdxUtil power call.
                if (Sunmi2Utils.hasPrinter(activity)) {
                    Sunmi2Printer.instance().openDrawer();
                } else {
                    HdxUtil.SetV12Power(1);
                }
                T.showShort(activity, "成功打开钱箱！");
            } catch (RemoteException | UnsatisfiedLinkError | KeyCharacterMap.UnavailableException | NoClassDefFoundError e) {
                // Reached for any listed error, including a missing native library or class on
                // hardware without that support, so it does not escape the scheduled task.
                T.showShort(activity, "没有发现钱箱设备！");
            }
        });
        return true;
    }

    // 打印进行中时拒绝新的打印请求
    private boolean debouncing = false;

    @JavascriptInterface
    public String PrintOrder(String data) {
        // A call that arrives while the flag is set gets "failed" without printing; otherwise the
        // result is "success", even when the USB print fails and only a message is shown.
        if (debouncing) {
            return "failed";
        }
        debouncing = true;
        // Printer order: the Sunmi2Printer path first, then an available Bluetooth printer, then
        // USB, which is initialised on demand when not yet available.
        if (Sunmi2Utils.hasPrinter(activity)) {
            Log.e("SUNMI", "PrintOrder");
            Sunmi2Printer.instance().print(data);
        } else if (BluetoothPrinter.instance().isAvailable()) {
            BluetoothPrinter.instance().print(data);
        } else {
            if (!UsbPrinter.instance().isAvailable()) {
                UsbPrinter.instance().init(activity);
            }
            if (!UsbPrinter.instance().print(data)) {
                T.showShort(activity, "打印失败，请检查打印机！");
            }
        }
        // Cleared only after the chosen print call returns.
        debouncing = false;
        return "success";
    }

    @JavascriptInterface
    public boolean BluetoothSet() {
        // Dialogs need the main thread, so the chooser is posted there and true is returned at
        // once.
        AndroidSchedulers.mainThread().createWorker().schedule(this::chooseDevice);
        return true;
    }

    private void chooseDevice() {
        String[] multiChoiceItems = {"设置称重设备", "设置打印设备"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Index 0 opens scale setup and index 1 opens printer setup.
        builder.setTitle("设置").setItems(multiChoiceItems, (dialog, which) -> {
            switch (which) {
                case 0:
                    chooseBalance();
                    break;
                case 1:
                    choosePrinter();
                    break;
                default:
                    break;
            }
        });
        builder.show();
    }

    public void chooseBalance() {
        String[] multiChoiceItems = {"连接串口设备", "连接蓝牙设备"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Index 0 picks a serial-port scale model from a list; index 1 opens the Bluetooth scale
        // scanner.
        builder.setTitle("设置").setItems(multiChoiceItems, (dialog, which) -> {
            switch (which) {
                case 0:
                    chooseSerialPortBalance();
                    break;
                case 1:
                    connectBluetoothBalance();
                    break;
                default:
                    break;
            }
        });
        builder.show();
    }

    private void chooseSerialPortBalance() {
        String[] multiChoiceItems = {"大华", "顶尖", "商米"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("请选择称重设备型号").setItems(multiChoiceItems, (dialog, which) -> {
            switch (which) {
                case 0:
                    Application.changeBalance(DahuaSerialPortBalance.instance());
                    break;
                case 1:
                    Application.changeBalance(AclasSerialPortBalance.instance());
                    break;
                default:
                    break;
            }
        });
        builder.show();
    }

    private void connectBluetoothBalance() {
        Intent intent = new Intent(activity, BluetoothBalanceScannerActivity.class);
        // The scan result comes back through the activity's onActivityResult, tagged with
        // REQUEST_CODE_SCAN_BALANCE.
        activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_SCAN_BALANCE);
    }

    private void choosePrinter() {
        // A connected Bluetooth printer is disconnected before scanning, so the newly picked
        // device replaces it.
        if (BluetoothPrinter.instance().isAvailable()) {
            BluetoothPrinter.instance().disconnect();
        }
        Intent intent = new Intent(activity, BluetoothPrinterScannerActivity.class);
        activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_SCAN_PRINTER);
    }

    @JavascriptInterface
    public void removeCookie(String param) {
        // API 22 and above can flush the cookie store directly; older releases need
        // CookieSyncManager started around the write and synced afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The cookie is overwritten, not deleted: for param "token" the value written is
            // token='' (two quote characters).
            CookieManager.getInstance().setCookie(".shop.example", param + "=''");
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
            cookieSyncManager.startSync();
            CookieManager.getInstance().setCookie(".shop.example", param + "=''");
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    @JavascriptInterface
    public void LogFromWeb(String event, String message) {
        // Logging is moved to the io scheduler so the bridge call returns without waiting for
        // CashierLogger.
        Schedulers.io().scheduleDirect(() -> CashierLogger.log(activity, event, message));
    }

    @JavascriptInterface
    public void clearTare() {
        Log.e("SUNMI", "clearTare");
        // Goes straight to Sunmi2ScaleManager, whichever balance is configured.
        Sunmi2ScaleManager.instance().tare();
    }

    @JavascriptInterface
    public void clearZero() {
        Log.e("SUNMI", "clearZero");
        Sunmi2ScaleManager.instance().zero();
    }

    @JavascriptInterface
    public String clearCstDisplay() {
        return "success";
    }

    @JavascriptInterface
    public String showTotalPrice(String receipt) {
        return "success";
    }


}
