/*
 * Looks up the compression settings for the target named in the X-CalsaTor-Target header. When
 * compression is on, it rewrites the request: Accept-Encoding is taken from responseCompression,
 * and a non-empty body is read whole into memory and compressed with the request algorithm. On the
 * way back, the response body is wrapped in a gzip or inflate source when Content-Encoding names
 * one of the two. Any other response is returned untouched.
 */
package calsator.client.core.net.okhttp.interceptors;

import calsator.client.Constants;
import calsator.client.configuration.child.NetworkCompressionConfig;
import calsator.client.core.net.okhttp.BufferReader;
import calsator.client.util.HttpHeaderUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.GzipSource;
import okio.InflaterSource;
import okio.Okio;

/**
 * Network interceptor: for a target whose networkCompression is enabled, compresses the request
 * body with requestCompression and asks for responseCompression, then expands a response sent so.
 * "gzip" and "deflate" are known.
 */
public class CompressInterceptor implements Interceptor {

    private static final String GZIP = "gzip";
    private static final String DEFLATE = "deflate";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        NetworkCompressionConfig config = HttpHeaderUtils.getCompressConfig(request.header(Constants.X_CALSATOR_TARGET));
        if (config == null || !config.isEnabled() || !config.hasCompression()) {
            return chain.proceed(request);
        }

        Request.Builder builder = request.newBuilder().header("Accept-Encoding", config.getResponseCompression());
        RequestBody body = request.body();
        // A contentLength of 0 means an empty body and is sent as is. A length of -1 (unknown) is
        // still compressed.
        if (body != null && body.contentLength() != 0) {
            byte[] compressed = compress(config.getRequestCompression(), BufferReader.bytes(request));
            // The new body has a known size, so Content-Length is set to it and Transfer-Encoding
            // is removed. For example, 1000 bytes that gzip to 300 are sent with Content-Length
            // 300.
            builder.header("Content-Encoding", config.getRequestCompression())
                    .header("Content-Length", String.valueOf(compressed.length))
                    .removeHeader("Transfer-Encoding")
                    .method(request.method(), RequestBody.create(body.contentType(), compressed));
        }

        Response response = chain.proceed(builder.build());
        String encoding = response.header("Content-Encoding");
        // Encodings are compared case-insensitively. An absent or other Content-Encoding leaves
        // the body as the server sent it.
        if (response.body() == null || !(GZIP.equalsIgnoreCase(encoding) || DEFLATE.equalsIgnoreCase(encoding))) {
            return response;
        }

        // Decompression is lazy: the source inflates bytes only as the caller reads them.
        BufferedSource source = GZIP.equalsIgnoreCase(encoding)
                ? Okio.buffer(new GzipSource(response.body().source()))
                : Okio.buffer(new InflaterSource(response.body().source(), new Inflater()));
        // The expanded size is unknown until the body is read, so the length is given as -1 and
        // the old encoding and length headers are dropped.
        return response.newBuilder()
                .removeHeader("Content-Encoding")
                .removeHeader("Content-Length")
                .body(ResponseBody.create(response.body().contentType(), -1L, source))
                .build();
    }

    private static byte[] compress(String name, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Any name other than gzip produces deflate output in zlib format.
        OutputStream out = GZIP.equalsIgnoreCase(name) ? new GZIPOutputStream(bytes) : new DeflaterOutputStream(bytes);
        out.write(data);
        // Closing finishes the compressor and writes its trailer, which must happen before the
        // bytes are taken out.
        out.close();
        return bytes.toByteArray();
    }
}
