/*
 * Callers stage credentials, session id, tracker, parameters and files first. Then doPost sends
 * them and returns the HTTP status, fetch reads the body, and close releases the request.
 */
package com.day.packageshare.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.httpclient.Credentials;

/**
 * Sends one request to the package share server and gives its response.
 */
public interface Proxy {

    void setCredentials(Credentials credentials);

    void setIdString(String id);

    void setTracker(ProxyTracker tracker);

    void addExtraParameter(String name, String value);

    void addExtraFile(String name, File file, String filename) throws FileNotFoundException;

    int doPost(String url) throws IOException;

    String fetch() throws IOException;

    void close();
}
