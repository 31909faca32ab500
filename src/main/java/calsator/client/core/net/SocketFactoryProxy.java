/*
 * Builds a TLS SSLSocketFactory whose certificate checks all go through the one X509TrustManager
 * passed in.
 */
package calsator.client.core.net;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketFactoryProxy {

    private static final Logger mLog = LoggerFactory.getLogger(SocketFactoryProxy.class);

    public static SSLSocketFactory newInstance(X509TrustManager trustManager) {
        SSLSocketFactory sslSocketFactory = null;

        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom let the installed provider supply its
            // defaults; only the trust manager is replaced.
            sslContext.init(null, new TrustManager[] { trustManager }, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any failure is only logged, so the method then returns null and callers must handle
            // a null factory.
            mLog.error("ERROR: " + e.getMessage());
        }
        return sslSocketFactory;
    }
}
