/*
 * Wraps a stream and, after each read that returns data, adds the bytes to a running total and
 * passes it to the tracker with the fixed length.
 */
package com.day.packageshare.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that reports the bytes read against the total to a tracker.
 */
public class TrackingInputStream extends FilterInputStream {

    private final long length;

    private final ProxyTracker tracker;

    private long read;

    public TrackingInputStream(InputStream in, long length, ProxyTracker tracker) {
        super(in);
        this.length = length;
        this.tracker = tracker;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream (-1) counts nothing.
        if (b >= 0) {
            progress(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        // A read returning 0 or -1 leaves the total alone; for example, reads of 4096 and 1000
        // bytes report 4096 and then 5096.
        if (count > 0) {
            progress(count);
        }
        return count;
    }

    private void progress(int count) {
        read += count;
        // tracker must be non-null; length goes out as given, so -1 still means unknown.
        tracker.onProgress(read, length);
    }
}
