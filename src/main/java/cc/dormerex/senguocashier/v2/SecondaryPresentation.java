/*
 * Shows a second web page on an external display and feeds it updates from the main page. onCreate
 * registers with EventBus, configures the WebView like the main one and loads the second-screen
 * page. onUpdate then passes each UpdateSecondaryDisplayEvent into that page's JavaScript.
 */
package cc.dormerex.senguocashier.v2;

import android.annotation.SuppressLint;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class SecondaryPresentation extends Presentation
{
    public static final String URL = "https://i.acme.example/admin/secondScreen";
    private WebView webView;

    public SecondaryPresentation(Context outerContext, Display display)
    {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.secondary_display);

        // Registration happens here, so events arrive only after create() or show() has run
        // onCreate.
        EventBus.getDefault().register(this);

        webView = findViewById(R.id.webView);

        setupWebView();

        webView.loadUrl(URL);
        webView.setInitialScale(150);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView()
    {
        WebSettings webSettings = webView.getSettings();

        // Uses the same user-agent suffix as MainActivity, so both web views identify themselves
        // alike.
        String ua = webSettings.getUserAgentString() + "; HFWSH /\"+\"acme:cashierapp";
        webSettings.setUserAgentString(ua);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("GBK");

        webView.setWebViewClient(new WebViewClientImpl());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdate(UpdateSecondaryDisplayEvent event)
    {
        // JSONObject.quote wraps the parameter in double quotes and escapes quotes, backslashes
        // and control characters. Arbitrary text therefore reaches the page function as one string
        // literal instead of breaking the call.
        webView.loadUrl(String.format("javascript:updateSecondaryDisplay(%s)", JSONObject.quote(event.param)));
    }

    class WebViewClientImpl extends WebViewClient
    {
        /**
         * Every URL, including those on other hosts, is loaded in this same WebView and consumed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);
            return true;
        }
    }

    public static class UpdateSecondaryDisplayEvent
    {
        /**
         * The raw string from page JavaScript, passed through unchanged to onUpdate.
         */
        private final String param;

        public UpdateSecondaryDisplayEvent(String param)
        {
            this.param = param;
        }
    }
}
