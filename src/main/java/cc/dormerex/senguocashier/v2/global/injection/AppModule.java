package cc.dormerex.senguocashier.v2.global.injection;

import cc.dormerex.senguocashier.v2.global.Application;
import cc.dormerex.senguocashier.v2.global.WebViewCookieHandler;
import cc.dormerex.senguocashier.v2.global.interceptor.UserAgentInterceptor;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import okhttp3.OkHttpClient;

/**
 * The application, and the one HTTP client that shares the WebView's cookies and marks the user
 * agent.
 */
@Module
public class AppModule {

    private final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    @Provides
    @Singleton
    Application provideApplication() {
        return application;
    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient() {
        // A network interceptor sees the User-Agent that OkHttp sets, and adds the app marker.
        return new OkHttpClient.Builder()
                .cookieJar(new WebViewCookieHandler())
                .addNetworkInterceptor(new UserAgentInterceptor())
                .build();
    }
}
