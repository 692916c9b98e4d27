package com.day.packageshare.client;

/**
 * Receives the status and the progress of a transfer.
 */
public interface ProxyTracker {

    void onStatus(String status);

    /**
     * @param progress the bytes transferred so far
     * @param max the total, or -1 if unknown
     */
    void onProgress(long progress, long max);
}
