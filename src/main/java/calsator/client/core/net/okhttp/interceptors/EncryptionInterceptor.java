package calsator.client.core.net.okhttp.interceptors;

import calsator.client.Constants;
import calsator.client.configuration.child.config.EncryptionConfig;
import calsator.client.core.CalsaTor;
import calsator.client.core.net.okhttp.BufferReader;
import calsator.client.security.interfaces.IEncryptionProvider;
import calsator.client.service.EncryptionService;
import calsator.client.util.HttpHeaderUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * For a target whose networkEncryption is enabled, encrypts the request body and decrypts the
 * response body with the target's encryption and key providers, for the content types the target
 * lists. An encrypted body is marked by the header X-CalsaTor-Encrypted, both ways, so a reply
 * the server could not encrypt (such as an error before the key exchange) passes as it is.
 */
public class EncryptionInterceptor implements Interceptor {

    public static final String X_CALSATOR_ENCRYPTED = "X-CalsaTor-Encrypted";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        EncryptionConfig config = HttpHeaderUtils.getEncryptionConfig(request.header(Constants.X_CALSATOR_TARGET));
        if (config == null || !config.isEnabled()) {
            return chain.proceed(request);
        }

        EncryptionService encryption = CalsaTor.get().encryption();
        IEncryptionProvider provider = encryption.getEncryptionProvider(config.getEncryptionProviderName());
        byte[] key = encryption.getKeyProvider(config.getKeyProviderName()).getKey();

        RequestBody body = request.body();
        if (body != null && isSupported(body.contentType(), config.getSupportedRequestTypes())) {
            byte[] encrypted = provider.encrypt(key, BufferReader.bytes(request));
            if (encrypted == null) {
                throw new IOException("request encryption failed");
            }
            request = request.newBuilder()
                    .header(X_CALSATOR_ENCRYPTED, "true")
                    .method(request.method(), RequestBody.create(body.contentType(), encrypted))
                    .build();
        }

        Response response = chain.proceed(request);
        ResponseBody responseBody = response.body();
        if (response.header(X_CALSATOR_ENCRYPTED) == null || responseBody == null
                || !isSupported(responseBody.contentType(), config.getSupportedResponseTypes())) {
            return response;
        }

        byte[] decrypted = provider.decrypt(key, responseBody.bytes());
        if (decrypted == null) {
            throw new IOException("response decryption failed");
        }
        return response.newBuilder()
                .removeHeader(X_CALSATOR_ENCRYPTED)
                .removeHeader("Content-Length")
                .body(ResponseBody.create(responseBody.contentType(), decrypted))
                .build();
    }

    /**
     * Matches "type/subtype" against the listed types, parameters such as the charset aside.
     */
    private static boolean isSupported(MediaType mediaType, List<String> types) {
        return mediaType != null && types != null && types.contains(mediaType.type() + "/" + mediaType.subtype());
    }
}
