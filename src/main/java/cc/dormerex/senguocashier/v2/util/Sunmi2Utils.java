package cc.dormerex.senguocashier.v2.util;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cc.dormerex.senguocashier.v2.device.printer.Sunmi2Printer;

/**
 * Tells a Sunmi device apart from others.
 */
public class Sunmi2Utils {

    public static boolean isSunmi(Context context) {
        return "SUNMI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True once the Sunmi printer service is bound, so that Sunmi2Printer.instance() can print.
     */
    public static boolean hasPrinter(Context context) {
        return isSunmi(context) && Sunmi2Printer.instance() != null;
    }

    /**
     * Marks the user agent so that the page knows it runs on a Sunmi device.
     */
    public static void setSunmiUA(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(webSettings.getUserAgentString() + "; SUNMI");
    }
}
