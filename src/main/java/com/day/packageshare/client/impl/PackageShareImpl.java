package com.day.packageshare.client.impl;

import com.day.packageshare.client.ClientContext;
import com.day.packageshare.client.PackageShareSession;
import com.day.packageshare.client.Proxy;
import com.day.packageshare.client.impl.proxy.ProxyImpl;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The package share client: logs in to the server named by the property {@code url}.
 */
public class PackageShareImpl {

    /**
     * The server used when the properties name none: the package share stand-in's default address.
     */
    public static final String DEFAULT_URL = "http://localhost:4505";

    private static final Logger log = LoggerFactory.getLogger(PackageShareImpl.class);

    private final String url;

    private final HttpClient httpClient = new HttpClient();

    public PackageShareImpl(Properties properties) {
        String u = properties.getProperty("url", DEFAULT_URL);
        url = u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    /**
     * @return the client that carries every request of this client's sessions
     */
    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Logs in with the client's license, product name and version.
     *
     * @return the session, or {@code null} if the server refuses the login
     * @throws IOException if the request fails or the answer is invalid
     */
    public PackageShareSession login(ClientContext context, String userId, String password) throws IOException {
        Proxy proxy = new ProxyImpl(httpClient);
        try {
            proxy.setCredentials(new UsernamePasswordCredentials(userId, password));
            proxy.addExtraParameter("licenseId", context.getLicenseId());
            proxy.addExtraParameter("productName", context.getProductName());
            proxy.addExtraParameter("productVersion", context.getProductVersion());
            int status = proxy.doPost(url + "/login.json");
            String body = proxy.fetch();
            if (status != HttpStatus.SC_OK) {
                log.error("Login to {} refused ({}): {}", url, status, body);
                return null;
            }
            context.setSessionId(new JSONObject(body).getString("sessionId"));
            return new PackageShareSession(url, httpClient, context);
        } catch (JSONException e) {
            throw new IOException("Invalid login response: " + e.getMessage(), e);
        } finally {
            proxy.close();
        }
    }
}
