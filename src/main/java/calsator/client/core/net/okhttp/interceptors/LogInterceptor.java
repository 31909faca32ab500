package calsator.client.core.net.okhttp.interceptors;

import calsator.client.core.net.okhttp.BufferReader;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each request and its response, text bodies included, at debug level. It sits before
 * EncryptionInterceptor, so the bodies are logged in clear.
 */
public class LogInterceptor implements Interceptor {

    private static final Logger mLog = LoggerFactory.getLogger(LogInterceptor.class);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!mLog.isDebugEnabled()) {
            return chain.proceed(request);
        }

        mLog.debug("REQUEST " + request.method() + " " + request.url() + "\n" + request.headers() + BufferReader.string(request));

        long start = System.currentTimeMillis();
        Response response = chain.proceed(request);

        mLog.debug("RESPONSE " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + "ms)\n"
                + response.headers() + BufferReader.string(response));
        return response;
    }
}
