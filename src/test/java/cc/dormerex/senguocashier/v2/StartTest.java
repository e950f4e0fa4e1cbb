package cc.dormerex.senguocashier.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("URL " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("UA " + webView.getSettings().getUserAgentString());
        System.out.println("JS " + shadowOf(webView).getJavascriptInterface("AndroidCashier"));
        assertEquals(MainActivity.URL_HOME, shadowOf(webView).getLastLoadedUrl());
    }
}
