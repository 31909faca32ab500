/*
 * Reads OkHttp request and response bodies as text or bytes. The response readers load the whole
 * body into the source's buffer and read from a clone of it, so the body can still be consumed
 * afterwards. Text is returned only for JSON, HTML or XML content types whose first bytes look
 * like plain text; every other case yields null.
 */
package calsator.client.core.net.okhttp;

import android.text.TextUtils;

import calsator.client.core.net.Network;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferReader {

    private static final Logger mLog = LoggerFactory.getLogger(BufferReader.class);

    public static String string(Request request) throws IOException {
        final RequestBody requestBody = request.body();
        if (requestBody == null || requestBody.contentType() == null) {
            return null;
        } else {
            final String contentTypeString = requestBody.contentType().toString();
            // Only JSON and HTML request bodies are read, always decoded as UTF-8 whatever charset
            // the content type declares.
            if (contentTypeString.startsWith("application/json") || contentTypeString.startsWith("text/html")) {
                final Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);
                return buffer.readString(Network.UTF8);
            } else {
                return null;
            }
        }
    }

    public static String string(Response response) throws IOException {
        // The decision uses the response's Content-Type header, not the body's media type.
        if (!isText(response)) {
            return null;
        }
        final ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return null;
        }
        final BufferedSource source = responseBody.source();
        // Asking for Long.MAX_VALUE bytes buffers the entire body in memory.
        source.request(Long.MAX_VALUE);
        final Buffer buffer = source.buffer();
        Charset charset = Network.UTF8;
        MediaType mediaType = responseBody.contentType();
        if (mediaType != null) {
            try {
                // A media type without a charset falls back to UTF-8; an unknown charset name ends
                // the read with null.
                charset = mediaType.charset(Network.UTF8);
            } catch (UnsupportedCharsetException e) {
                mLog.error("ERROR: " + e.getMessage());
                return null;
            }
        }
        if (!isPlaintext(buffer)) {
            return null;
        }
        final long length = responseBody.contentLength();
        final String transferEncoding = response.header("Transfer-Encoding");
        // A body of unknown length that is not chunked gives null, as does a Content-Length of 0.
        if (length > 0 || "chunked".equals(transferEncoding)) {
            return buffer.clone().readString(charset);
        } else {
            return null;
        }
    }

    public static byte[] bytes(Request request) throws IOException {
        final RequestBody requestBody = request.body();
        if (requestBody == null) {
            return null;
        } else {
            final Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            // The buffer is new and private to this call, so it can be consumed without a clone.
            return buffer.readByteArray();
        }
    }

    public static byte[] bytes(Response response) throws IOException {
        final ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return null;
        } else {
            final BufferedSource source = responseBody.source();
            source.request(Long.MAX_VALUE);
            final Buffer buffer = source.buffer();
            // The clone is read so the source's buffer keeps its bytes for the real consumer.
            return buffer.clone().readByteArray();
        }
    }

    // Inspects at most the first 16 code points of the first 64 bytes for control characters
    private static boolean isPlaintext(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            // Example: a 10-byte body copies 10 bytes, a 200-byte body copies 64.
            long byteCount = buffer.size() < 64L ? buffer.size() : 64L;
            buffer.copyTo(prefix, 0L, byteCount);

            for(int i = 0; i < 16 && !prefix.exhausted(); ++i) {
                // Tabs, newlines and other whitespace controls are allowed; a body that ends mid
                // UTF-8 sequence within the prefix throws EOFException and counts as not plain
                // text.
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }

            return true;
        } catch (EOFException e) {
            return false;
        }
    }

    private static boolean isText(Response response) {
        String contentType = response.header("Content-Type", null);
        // JSON and HTML match by prefix, so parameters such as a charset are accepted, but the XML
        // types must match exactly: "text/xml; charset=utf-8" is not treated as text.
        return !TextUtils.isEmpty(contentType) && (contentType.startsWith("application/json") || contentType.startsWith("text/html") || contentType.equals("text/xml") || contentType.equals("application/xml"));
    }
}
