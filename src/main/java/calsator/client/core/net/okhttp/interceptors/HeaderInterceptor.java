/*
 * Copies NetworkHeader's map onto each request and passes the rebuilt request on. It uses header()
 * rather than addHeader, so an existing header of the same name is replaced, not duplicated.
 */
package calsator.client.core.net.okhttp.interceptors;

import calsator.client.Constants;
import calsator.client.core.net.NetworkHeader;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers of NetworkHeader, with the auth token of the request's target.
 */
public class HeaderInterceptor implements Interceptor {

    private final NetworkHeader mNetworkHeader;

    public HeaderInterceptor(NetworkHeader networkHeader) {
        mNetworkHeader = networkHeader;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        // The target comes from X-CalsaTor-Target. A request without that header passes null, so
        // it carries no auth token.
        Map<String, String> headers = mNetworkHeader.headers(request.header(Constants.X_CALSATOR_TARGET));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        return chain.proceed(builder.build());
    }
}
