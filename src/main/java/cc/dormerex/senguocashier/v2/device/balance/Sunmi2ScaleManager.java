/*
 * Bridges the scale service to a WebView. connectScaleService binds through ScaleManager and, once
 * connected, registers a callback that receives net, gross and stable readings. Each reading is
 * moved to the UI thread, filtered for small stable jitter, formatted and pushed to the page by
 * calling the JavaScript function getRealtimeWeighBack, and the last formatted weight is kept for
 * getLastWeightData. tare and zero forward to the service and need connectScaleService to have run
 * first.
 */
package cc.dormerex.senguocashier.v2.device.balance;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.webkit.WebView;

import cc.dormerex.senguocashier.v2.MainActivity;

import com.sunmi.electronicscaleservice.ScaleCallback;
import com.sunmi.scalelibrary.ScaleManager;

import java.text.DecimalFormat;

public class Sunmi2ScaleManager {

    /**
     * Its negation, 10, is the jitter threshold in unShake, and as the value of lastNet it marks
     * that no stable reading is held.
     */
    private static int defaultNet = -10;
    private ScaleManager mScaleManager;
    private Context context;
    private String weight;
    private int lastNet = defaultNet;
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public Sunmi2ScaleManager(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    private final WebView webView;

    static public Sunmi2ScaleManager instance() {
        return MainActivity.mSunmi2ScaleManager;
    }

    public void connectScaleService() {
        mScaleManager = ScaleManager.getInstance(context);
        mScaleManager.connectService(new ScaleManager.ScaleServiceConnection() {
            @Override
            public void onServiceConnected() {
                getScaleData();
            }

            @Override
            public void onServiceDisconnect() {
            }
        });
    }

    private void getScaleData() {
        try {
            // The callback can arrive off the UI thread, so each reading is posted with
            // runOnUiThread before the WebView is touched; this needs context to be an Activity.
            // The gross value is ignored.
            mScaleManager.getData(new ScaleCallback.Stub() {
                @Override
                public void getData(int net, int gross, int stable) {
                    ((Activity) context).runOnUiThread(() -> update(stable, net));
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void update(int stable, int net) {
        // Stable positive readings pass only when they differ from the last one passed by 10 or
        // more; any other reading resets lastNet, so the next stable reading always passes. For
        // example, after 500 a stable 505 is dropped and 512 is sent.
        if (stable == 1 && net > 0) {
            if (!unShake(net)) return;
        } else {
            lastNet = defaultNet;
        }
        // net is divided by 1000 and shown with two decimals, so 1234 becomes "1.23".
        weight = decimalFormat.format(net * 1.0f / 1000);
        if (webView != null) {
            webView.loadUrl("javascript:getRealtimeWeighBack('" + weight + "')");
        }
    }

    private boolean unShake(int net) {
        if (Math.abs(net - lastNet) < -defaultNet) {
            return false;
        }
        lastNet = net;
        return true;
    }

    public String getLastWeightData() {
        return weight;
    }

    public void tare() {
        try {
            mScaleManager.tare();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void zero() {
        try {
            mScaleManager.zero();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
