/*
 * Forwards upload status and progress callbacks from the package share client to the Maven log at
 * info level.
 */
package com.day.jcr.vault.maven.share;

import com.day.packageshare.client.ProxyTracker;

import org.apache.maven.plugin.logging.Log;

/**
 * Proxies to the maven log.
 */
public class ProxyTrackerImpl implements ProxyTracker {

    private final Log log;

    public ProxyTrackerImpl(Log log) {
        this.log = log;
    }

    public void onStatus(String s) {
        log.info(s);
    }

    /**
     * Logs the raw counts, e.g. "uploading 512/2048", with no percentage.
     */
    public void onProgress(long progress, long max) {
        log.info("uploading " + progress + "/" + max);
    }
}
