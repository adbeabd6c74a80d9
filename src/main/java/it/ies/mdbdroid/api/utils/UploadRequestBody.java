/*
 * Decorates another RequestBody: type and length come from the delegate, and writeTo routes the
 * delegate's bytes through a counting sink that reports the running total to the listener.
 */
package it.ies.mdbdroid.api.utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * RequestBody che avvisa il listener dei byte scritti durante l'upload
 */
public class UploadRequestBody extends RequestBody {

    public interface Listener {
        void onRequestProgress(long bytesWritten, long contentLength);
    }

    private final RequestBody delegate;
    private final Listener listener;

    public UploadRequestBody(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once per write. It can be -1 when the delegate does not know its length, so
        // listeners must handle that before computing a percentage.
        final long total = contentLength();
        // A new counter is made on each writeTo, so a repeated write, as on a retry, restarts from
        // zero.
        Sink counting = new ForwardingSink(sink) {
            private long written = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                // Called on the thread writing the request, once per chunk passed down.
                listener.onRequestProgress(written, total);
            }
        };
        BufferedSink buffered = Okio.buffer(counting);
        delegate.writeTo(buffered);
        // Flushing pushes the last buffered bytes through the counter, so the final report covers
        // every byte before writeTo returns.
        buffered.flush();
    }
}
