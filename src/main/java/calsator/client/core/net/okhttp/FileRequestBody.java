/*
 * Streams a file as an OkHttp request body in reads of up to 8192 bytes and reports cumulative
 * progress to an optional listener. The byte counter and total length are static, so every
 * instance adds to the same counter; setRead and setTotalContentLength set the shared state
 * against which the percentage is measured.
 */
package calsator.client.core.net.okhttp;

import calsator.client.core.listener.OnUpdateListener;
import calsator.client.util.FileSystemUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

class FileRequestBody extends RequestBody {

    private File mFile;
    private MediaType mMediaType;
    private OnUpdateListener mListener;
    private static long mTotalContentLength;
    private static long mRead;

    static FileRequestBody newInstance(File file, OnUpdateListener listener) {
        return new FileRequestBody(file, listener);
    }

    static void setTotalContentLength(long contentLength) {
        mTotalContentLength = contentLength;
    }

    public static void setRead(long read) {
        mRead = read;
    }

    private FileRequestBody(File file, OnUpdateListener listener) {
        mFile = file;
        mListener = listener;
        // no MIME type for a name without a known extension: contentType() falls back
        String mimeType = FileSystemUtils.getFileMimeType(file.getName());
        mMediaType = mimeType == null ? null : MediaType.parse(mimeType);
    }

    @Override
    public MediaType contentType() {
        // Files without a known MIME type are sent as application/octet-stream.
        return mMediaType == null ? MediaType.parse("application/octet-stream") : mMediaType;
    }

    @Override
    public long contentLength() throws IOException {
        // Without a file the superclass reports -1, meaning the length is unknown.
        return mFile == null ? super.contentLength() : mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(mFile);
            long read;
            while ((read = source.read(sink.buffer(), 8192)) != -1) {
                mRead += read;
                // Flushing after each read pushes the bytes on before progress is reported.
                sink.flush();
                if (mListener != null) {
                    // Example: 8192 bytes read of a 32768-byte total gives 25. A total of 0 makes
                    // this long division throw ArithmeticException, so the total must be set
                    // first.
                    mListener.onProgress(mRead, mTotalContentLength, (int)(100 * mRead / mTotalContentLength));
                }
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}
