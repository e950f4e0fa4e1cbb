/*
 * OkHttp interceptor that rewrites each outgoing request's User-Agent by appending a fixed app tag
 * to the existing value. The old header is removed before the new one is added, so the request
 * carries one User-Agent rather than two.
 */
package cc.dormerex.senguocashier.v2.global.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        String rebuildUa = original.header("User-Agent") + "; HFWSH /\"+\"dormerex:cashierapp";
        Request request = original.newBuilder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", rebuildUa)
                .build();
        return chain.proceed(request);
    }
}
