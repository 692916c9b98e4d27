package com.day.packageshare.client;

import com.day.packageshare.client.impl.proxy.ProxyImpl;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session on the package share server. Every request carries the session id as {@code daypsid}.
 */
public class PackageShareSession {

    private static final Logger log = LoggerFactory.getLogger(PackageShareSession.class);

    private final String url;

    private final HttpClient httpClient;

    private final ClientContext context;

    public PackageShareSession(String url, HttpClient httpClient, ClientContext context) {
        this.url = url;
        this.httpClient = httpClient;
        this.context = context;
    }

    /**
     * Uploads a package file.
     *
     * @param file the package file
     * @param name the file name the server receives
     * @param tracker gets the upload progress, or {@code null}
     * @param parameters further request parameters, or {@code null}
     * @return the server's response, or {@code null} if the server refused the upload
     * @throws IOException if the request fails or the answer is no JSON
     */
    public JSONResponse uploadPackage(File file, String name, ProxyTracker tracker, Map<String, String> parameters)
            throws IOException {
        Proxy proxy = newProxy();
        try {
            proxy.addExtraFile("file", file, name);
            if (parameters != null) {
                for (Map.Entry<String, String> e : parameters.entrySet()) {
                    proxy.addExtraParameter(e.getKey(), e.getValue());
                }
            }
            proxy.setTracker(tracker);
            if (tracker != null) {
                tracker.onStatus("Uploading " + name + " to " + url);
            }
            int status = proxy.doPost(url + "/upload.json");
            JSONResponse response = new JSONResponse(proxy.fetch());
            if (status != HttpStatus.SC_OK) {
                log.error("Upload of {} refused ({}): {}", name, status, response.getMessage());
                return null;
            }
            return response;
        } finally {
            proxy.close();
        }
    }

    /**
     * Ends the session.
     */
    public void logout() {
        Proxy proxy = newProxy();
        try {
            proxy.doPost(url + "/logout.json");
        } catch (IOException e) {
            log.warn("Error during logout: {}", e.toString());
        } finally {
            proxy.close();
            context.setSessionId(null);
        }
    }

    private Proxy newProxy() {
        Proxy proxy = new ProxyImpl(httpClient);
        proxy.setIdString(context.getSessionId());
        return proxy;
    }
}
