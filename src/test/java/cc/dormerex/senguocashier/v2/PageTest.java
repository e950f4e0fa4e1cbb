/*
 * Drives MainActivity's WebView through Robolectric shadows to check what the activity installs on
 * it: link routing, JavaScript alerts, the back key, speech and toasts, cookie removal and the
 * secondary display. Each test works on an activity built in the field initialisers and reaches
 * the page bridge by the name "AndroidCashier" and the display bridge by "SecondaryDisplay".
 * Results are read back from shadow state, such as the last loaded URL, started intents, the
 * latest dialog or the latest toast. Where the code posts work to the main looper, the test idles
 * the looper before reading.
 */
package cc.dormerex.senguocashier.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * JUnit makes a new instance for each test method, so these initialisers give every test its
     * own activity and WebView.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private final WebView webView = activity.findViewById(R.id.webView);
    private final WebAppInterface page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidCashier");

    /**
     * Builds a main-frame GET request with a gesture and no headers; only the URL and the redirect
     * flag vary, the two inputs the routing asserts depend on.
     */
    private static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void linkRouting() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A logout link that is not a redirect is left for the WebView to load itself (false). A
        // redirect to the login URL is taken over and loaded into this same WebView, and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(MainActivity.URL_LOGOUT, false)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request(MainActivity.URL_LOGIN, true)));
        assertEquals(MainActivity.URL_LOGIN, shadowOf(webView).getLastLoadedUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Each of these two other URLs is taken over and opens WebViewActivity with the URL in the
        // extra named extra_url; getNextStartedActivity consumes one intent per round.
        for (String url : new String[]{"https://other.example/pay", "https://www.acme.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url, false)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(url, started.getStringExtra("extra_url"));
        }
        // The String overload of shouldOverrideUrlLoading also routes this http URL to
        // WebViewActivity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://i.acme.example/admin"));
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // WebViewActivity, started with the extra, puts its WebView as the first child of the
        // content view and loads the URL it was given.
        Intent intent = new Intent(activity, WebViewActivity.class).putExtra("extra_url", "https://other.example/pay");
        ViewGroup content = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(android.R.id.content);
        assertEquals("https://other.example/pay", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void alertBecomesDialog() {
        boolean[] confirmed = {false};
        // The receiver stores r.getResult(), so confirmed turns true only if the dialog confirms
        // the JsResult.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // Returning true means the client handles the alert itself, here by showing an AlertDialog
        // whose message is the alert text.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, MainActivity.URL_HOME, "已保存", result));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("已保存", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main looper before confirmed is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void backKey() {
        // On the home URL, back opens a dialog, and its negative button closes it while the
        // activity stays.
        webView.loadUrl(MainActivity.URL_HOME);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // On the login URL, back shows a toast asking for a second press instead of a dialog.
        webView.loadUrl(MainActivity.URL_LOGIN);
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

        // Once the WebView has history to go back through, back navigates to the previous entry,
        // here from the logout URL to the home URL.
        shadowOf(webView).pushEntryToHistory(MainActivity.URL_HOME);
        shadowOf(webView).pushEntryToHistory(MainActivity.URL_LOGOUT);
        activity.onBackPressed();
        assertEquals(MainActivity.URL_HOME, webView.getUrl());
    }

    @Test
    public void speakSynthesizeAndToast() {
        // Text spoken before the engine reports success is queued, not dropped: nothing is spoken
        // yet, and onInit(SUCCESS) speaks it ahead of the later call, giving the order [first,
        // second].
        page.speak("收款十元");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(null, shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page.speak("谢谢");
        assertEquals("[收款十元, 谢谢]", shadowOf(tts).getSpokenTextList().toString());
        // The engine language is set to Locale.CHINESE.
        assertEquals(Locale.CHINESE, shadowOf(tts).getCurrentLanguage());

        // synthesize creates a second TextToSpeech instance, here named baidu, which speaks its
        // text once its own init succeeds.
        page.synthesize("欢迎光临");
        TextToSpeech baidu = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(baidu).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("欢迎光临", shadowOf(baidu).getLastSpokenText());

        page.showToast("已打印");
        assertEquals("已打印", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeCookie() {
        // Two cookies share the domain; removing sid leaves cart as it is and overwrites sid with
        // an empty quoted value instead of deleting it, so the header reads "cart=7; sid=''".
        CookieManager.getInstance().setCookie(".shop.example", "sid=abc");
        CookieManager.getInstance().setCookie(".shop.example", "cart=7");
        page.removeCookie("sid");
        assertEquals("cart=7; sid=''", CookieManager.getInstance().getCookie(".shop.example"));
    }

    @Test
    public void secondaryDisplay() {
        // Robolectric adds an external display; mode 1 shows a SecondaryPresentation on it after
        // the main looper is idled, and mode 0 dismisses it.
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        SecondaryDisplayWebAppInterface second = (SecondaryDisplayWebAppInterface) shadowOf(webView).getJavascriptInterface("SecondaryDisplay");
        second.setSecondaryDisplayMode(1);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog presentation = ShadowDialog.getLatestDialog();
        assertTrue(presentation instanceof SecondaryPresentation && presentation.isShowing());
        assertEquals(id, ((SecondaryPresentation) presentation).getDisplay().getDisplayId());
        WebView secondPage = presentation.findViewById(R.id.webView);
        assertEquals(SecondaryPresentation.URL, shadowOf(secondPage).getLastLoadedUrl());
        // updateSecondaryDisplay wraps the text in a double-quoted JavaScript string and calls the
        // function of the same name in the presentation's own WebView.
        second.updateSecondaryDisplay("合计 12.00");
        assertEquals("javascript:updateSecondaryDisplay(\"合计 12.00\")", shadowOf(secondPage).getLastLoadedUrl());
        // Quotes and backslashes are escaped: the input {"a":"1\2"} reaches the page as
        // {\"a\":\"1\\2\"} inside the quoted argument.
        second.updateSecondaryDisplay("{\"a\":\"1\\2\"}");
        assertEquals("javascript:updateSecondaryDisplay(\"{\\\"a\\\":\\\"1\\\\2\\\"}\")", shadowOf(secondPage).getLastLoadedUrl());
        second.setSecondaryDisplayMode(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(presentation.isShowing());
    }
}
