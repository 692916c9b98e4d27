package com.day.packageshare.client;

/**
 * What the package share client tells the server about itself, and the id of its session.
 */
public interface ClientContext {

    String getSessionId();

    void setSessionId(String sessionId);

    String getLicenseId();

    String getProductVersion();

    String getProductName();
}
