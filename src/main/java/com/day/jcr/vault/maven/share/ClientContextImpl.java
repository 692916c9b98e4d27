/*
 * Supplies the fixed client identity that the package share client sends at login, and stores the
 * session id it assigns.
 */
package com.day.jcr.vault.maven.share;

import com.day.packageshare.client.ClientContext;

/**
 * Client context implementation
 */
public class ClientContextImpl implements ClientContext {

    /**
     * Starts out null and is set through setSessionId by the client.
     */
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String s) {
        sessionId = s;
    }

    public String getLicenseId() {
        return "unknown";
    }

    public String getProductVersion() {
        return "2.0";
    }

    public String getProductName() {
        return "MVLT";
    }
}
