package cc.dormerex.senguocashier.v2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Plays the host's part in a test: starts the launcher activity and waits, running the main
 * thread, until what the app does in the background has happened.
 */
public class Host {

    public static MainActivity start() {
        PageShadow.loaded.clear();
        return Robolectric.setupActivity(MainActivity.class);
    }

    public static WebAppInterface page(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidCashier");
    }

    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
