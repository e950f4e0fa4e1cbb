/*
 * Hosts the cashier web app in a full-screen WebView and connects it to local scale and printer
 * hardware. onCreate configures the WebView with two JavaScript bridges and loads the home page.
 * When Sunmi2Utils.isSunmi is true, it binds the scale and print services; otherwise it restores
 * the saved Bluetooth printer and starts pushing balance weight into the page every 200 ms. Data
 * goes back to the page by calling global JavaScript functions through loadUrl, both from that
 * timer and from EventBus events posted by the polling services. Bluetooth device pickers report
 * back through onActivityResult, and onDestroy undoes the registrations, services and bindings
 * made here.
 */
package cc.dormerex.senguocashier.v2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.dormerex.senguocashier.v2.device.BalanceManager;
import cc.dormerex.senguocashier.v2.device.balance.BluetoothServiceBalance;
import cc.dormerex.senguocashier.v2.device.balance.Sunmi2ScaleManager;
import cc.dormerex.senguocashier.v2.device.printer.BluetoothPrinter;
import cc.dormerex.senguocashier.v2.device.printer.Sunmi2Printer;
import cc.dormerex.senguocashier.v2.global.Application;
import cc.dormerex.senguocashier.v2.global.Constants;
import cc.dormerex.senguocashier.v2.service.NetworkStatePollingService;
import cc.dormerex.senguocashier.v2.service.WeighingOrderPollingService;
import cc.dormerex.senguocashier.v2.util.Sunmi2Utils;
import cc.dormerex.senguocashier.v2.util.Updater;

import chihane.utils.Dev;
import chihane.utils.Prefs;
import chihane.utils.T;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class MainActivity extends AppCompatActivity
{
    /**
     * isAppUrl compares links against the scheme, host and port of this base to decide which links
     * stay in this WebView. onBackPressed compares webView.getUrl() with URL_HOME and URL_LOGIN by
     * exact string equality, so those constants must match the loaded URL character for character.
     */
    public static final String URL_BASE = "https://i.acme.example";
    public static final String URL_LOGIN = URL_BASE + "/customer/login?next=%2Fadmin%2Fcashier";
    public static final String URL_HOME = URL_BASE + "/admin/cashier";
    public static final String URL_LOGOUT = URL_BASE + "/admin/logout";

    /**
     * Request codes that onActivityResult matches to tell a balance scan result from a printer
     * scan result.
     */
    public static final int REQUEST_CODE_SCAN_BALANCE = 400;
    public static final int REQUEST_CODE_SCAN_PRINTER = 500;

    /**
     * Static, so these references outlive any single activity instance. sunmi2Printer stays null
     * until onServiceConnected runs after the asynchronous bind completes.
     */
    public static Sunmi2Printer sunmi2Printer;
    public static Sunmi2ScaleManager mSunmi2ScaleManager;

    private WebView webView;
    private IWoyouService woyouService;
    /**
     * Stays null on the branch that never starts the timer, which is why onDestroy checks it
     * before disposing.
     */
    private Disposable weightPublishing;
    /**
     * Callbacks for the print service bound in connectPrintService; Android invokes them on the
     * main thread.
     */
    private ServiceConnection connService = new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Wraps the raw binder in the AIDL proxy, and builds a fresh printer around it on
            // every connection, including reconnections.
            woyouService = IWoyouService.Stub.asInterface(service);
            sunmi2Printer = new Sunmi2Printer(MainActivity.this, woyouService);
            Log.e("SUNMI", "sunmi2Printer : " + sunmi2Printer.toString() + "woyouService:" + woyouService);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView adds content, or the window
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Registers the two @Subscribe handlers below; onDestroy unregisters them.
        EventBus.getDefault().register(this);

        webView = findViewById(R.id.webView);

        // Settings, bridges and clients are applied before the first loadUrl, so the home page
        // loads with JavaScript enabled and the bridges already present.
        setupWebView();

        webView.loadUrl(URL_HOME);

        // On these terminals the scale and printer come from bound services. On any other device,
        // the printer is Bluetooth and weight is polled from BalanceManager.
        if (Sunmi2Utils.isSunmi(this))
        {
            connectScaleService();
            connectPrintService();

            Sunmi2Utils.setSunmiUA(webView);
        } else
        {
            connectBluetoothPrinter();
            startPublishingWeight();
        }

        //app升级代码
        Updater updater = new Updater(this);
        updater.checkUpdate(false);
    }

    private void connectScaleService()
    {
        // Kept in a static field and recreated each time onCreate takes this branch.
        mSunmi2ScaleManager = new Sunmi2ScaleManager(this, webView);
        mSunmi2ScaleManager.connectScaleService();
    }

    private void connectPrintService()
    {
        // Setting both the package and the action gives bindService an explicit intent. Binding
        // through the application context means onDestroy must unbind on that same context, which
        // it does.
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    private void startPublishingWeight()
    {
        // Runs on RxJava's shared single background thread, first immediately and then every 200
        // ms. Only the loadUrl call is posted to the UI thread, because WebView must be used
        // there. For example, a weight of 1.25 runs getRealtimeWeighBack('1.25').
        weightPublishing = Schedulers.single().schedulePeriodicallyDirect(
                () -> {
                    // While no balance is set, the tick sends nothing to the page.
                    if (BalanceManager.instance().balance() != null)
                    {
                        float weight = BalanceManager.instance().balance().getWeight();
                        runOnUiThread(() -> webView.loadUrl("javascript:getRealtimeWeighBack('" + weight + "')"));
                    }
                }, 0, 200, TimeUnit.MILLISECONDS
        );
    }

    private void connectBluetoothPrinter()
    {
        // An empty default means no printer was saved. onActivityResult stores the MAC only after
        // a successful connection.
        String mac = Prefs.get(this, Constants.PREFS_KEY_PRINTER_MAC, "");
        if (!TextUtils.isEmpty(mac))
        {
            BluetoothPrinter.instance().init(mac);
        }
    }

    /**
     * Decides which navigations stay in the main WebView and which open in WebViewActivity.
     */
    class WebViewClientImpl extends WebViewClient
    {
        /**
         * API 24+ overload. Listed URLs and links to other hosts open WebViewActivity. Redirects
         * on the app's host are reissued with loadUrl and consumed. Other app-host navigations
         * return false, so the WebView loads them itself.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            String url = request.getUrl().toString();
            if (shouldOpenInNewActivity(view, url) || !isAppUrl(url))
            {
                openInNewActivity(url);
                return true;
            } else if (request.isRedirect())
            {
                view.loadUrl(request.getUrl().toString());
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (!isAppUrl(url))
            {
                openInNewActivity(url);
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        private void openInNewActivity(String url)
        {
            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_URL, url);
            startActivity(intent);
        }

        /**
         * Scheme and host are compared case-insensitively and the port exactly. Uri.getPort
         * returns -1 when no port is written, so an explicit default port does not match an
         * omitted one. A null URL, or one without a host, fails the check and is treated as
         * foreign.
         */
        private boolean isAppUrl(String url)
        {
            if (url == null) return false;
            Uri uri = Uri.parse(url);
            Uri base = Uri.parse(URL_BASE);
            return base.getScheme().equalsIgnoreCase(uri.getScheme())
                    && base.getHost().equalsIgnoreCase(uri.getHost())
                    && base.getPort() == uri.getPort();
        }

        /**
         * This is an exact string match against a fixed list, so the same address with an extra
         * path or query does not match.
         */
        private boolean shouldOpenInNewActivity(WebView view, String url)
        {
            if (Arrays.asList(
                    "https://www.acme.example/"
            ).contains(url))
            {
                return true;
            }
            return false;
        }
    }

    class WebChromeClientImpl extends WebChromeClient
    {
        /**
         * Returning true tells WebView that the alert is handled. The page's script stays blocked
         * until result.confirm() is called from the button, and the dialog cannot be cancelled any
         * other way.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            new AlertDialog.Builder(MainActivity.this)
                    .setCancelable(false)
                    .setTitle("温馨提示")
                    .setMessage(message)
                    .setPositiveButton("确认", (dialog, which) -> result.confirm())
                    .show();
            return true;
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView()
    {
        WebSettings webSettings = webView.getSettings();

        // SecondaryPresentation appends the same suffix, so both web views send the same extended
        // user agent.
        String ua = webSettings.getUserAgentString() + "; HFWSH /\"+\"acme:cashierapp";
        webSettings.setUserAgentString(ua);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
        webSettings.setJavaScriptEnabled(true);
        // This encoding applies when a page declares no charset.
        webSettings.setDefaultTextEncodingName("GBK");

        // The listener consumes long presses, so the WebView's own long-press handling does not
        // run.
        webView.setOnLongClickListener(v -> true);
        webView.setLongClickable(false);

        // Page JavaScript reaches these bridges as window.AndroidCashier and
        // window.SecondaryDisplay. On current Android versions, only methods annotated
        // @JavascriptInterface can be called.
        webView.addJavascriptInterface(new WebAppInterface(this, webView), "AndroidCashier");
        webView.addJavascriptInterface(new SecondaryDisplayWebAppInterface(this), "SecondaryDisplay");

        webView.setWebChromeClient(new WebChromeClientImpl());
        webView.setWebViewClient(new WebViewClientImpl());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Worked example: a width of 1280 with density 1.5 gives about 853, which is under 1025,
        // so the initial scale becomes (int)(185 / 1.5) = 123. A width of 1920 with density 1.0
        // keeps the default scale.
        float screenWidth = Dev.screenWidth(this) / metrics.density;
        if (screenWidth < 1025)
        {
            webView.setInitialScale((int) (185 / metrics.density));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkStateEvent(NetworkStatePollingService.NetworkStateEvent networkStateEvent)
    {
        // The handler ignores the event when the view is missing or the event is null. connected
        // is inserted unquoted with %s, so it must render as a valid JavaScript literal.
        if (webView == null || networkStateEvent == null) return;
        webView.loadUrl(String.format("javascript:isOnlineForAndroid(%s)", networkStateEvent.connected));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeighOrderEvent(WeighingOrderPollingService.WeighOrderEvent weighOrderEvent)
    {
        if (webView == null || weighOrderEvent == null) return;
        // count is inserted unquoted; a count of 3 runs autoWorderBack(3).
        webView.loadUrl(String.format("javascript:autoWorderBack(%s)", weighOrderEvent.count));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both branches require RESULT_OK and non-null data, so a cancelled scan changes nothing.
        // The chosen balance is initialised, saved under PREFS_KEY_BALANCE_MAC and handed to
        // Application.changeBalance.
        if (requestCode == REQUEST_CODE_SCAN_BALANCE && resultCode == RESULT_OK && data != null)
        {
            String device = data.getStringExtra(BluetoothBalanceScannerActivity.EXTRAS_DEVICE_ADDRESS);
            BluetoothServiceBalance bluetoothServiceBalance = new BluetoothServiceBalance();
            bluetoothServiceBalance.init(this, device);
            Prefs.put(this, Constants.PREFS_KEY_BALANCE_MAC, device);
            Application.changeBalance(bluetoothServiceBalance);
        }
        if (requestCode == REQUEST_CODE_SCAN_PRINTER && resultCode == RESULT_OK && data != null)
        {
            String device = data.getStringExtra(BluetoothPrinterScannerActivity.EXTRA_DEVICE_ADDRESS);
            // The address is saved only when init reports success. On the next start,
            // connectBluetoothPrinter therefore retries only a printer that has connected at least
            // once.
            if (BluetoothPrinter.instance().init(device))
            {
                Prefs.put(this, Constants.PREFS_KEY_PRINTER_MAC, device);
                T.showShort(this, "连接蓝牙打印机成功！");
            } else
            {
                T.showShort(this, "连接蓝牙打印机失败，请检查蓝牙打印机设备是否正常！");
            }
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }

        // Stops the polling services whose events this activity consumes.
        stopService(new Intent(this, NetworkStatePollingService.class));
        stopService(new Intent(this, WeighingOrderPollingService.class));

        if (weightPublishing != null)
        {
            weightPublishing.dispose();
        }
        // This uses the same condition as onCreate, so unbindService runs only for the connection
        // that connectPrintService made.
        if (Sunmi2Utils.isSunmi(this))
        {
            getApplicationContext().unbindService(connService);
        }
    }

    @Override
    public void onBackPressed()
    {
        // On the home page, back asks for confirmation before System.exit. On the login page, a
        // second press within 2000 ms exits. On any other page, back moves one step in the WebView
        // history.
        if (webView.getUrl().equals(URL_HOME))
        {
            new AlertDialog.Builder(this)
                    .setTitle("退出提示")
                    .setMessage("你确定退出Acme平板收银吗?")
                    .setPositiveButton("确定", (dialog, which) -> System.exit(0))//退出按钮
                    .setNegativeButton("取消", null)
                    .show();//显示对话框
        } else if (webView.getUrl().equals(URL_LOGIN))
        {
            // Example: a first press at t=10000 stores exitTime. A press at 11500 is 1500 ms later
            // and exits; a press at 12500 shows the hint again and restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 2000)
            {
                T.showShort(this, "再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else
            {
                System.exit(0);
            }
        } else
        {
            webView.goBack();
        }
    }

    /**
     * Holds the time of the last back press on the login page. Its initial 0 makes the first press
     * always take the hint branch.
     */
    private long exitTime = 0;
}
