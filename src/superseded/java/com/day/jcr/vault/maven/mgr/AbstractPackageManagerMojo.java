/*
 * Base for Maven goals that talk to a package manager servlet over HTTP. Subclasses build
 * multipart parts and call postRequest, which POSTs them with preemptive credentials, an optional
 * Maven proxy and a connect timeout, then parses a 200 response into an Xpp3Dom tree. The
 * remaining helpers read that tree: getNestedChild walks slash-separated paths, getText reads an
 * element value or falls back to an attribute, checkStatus tests response/status/code, and
 * logPackage prints a package element.
 */
package com.day.jcr.vault.maven.mgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Settings;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;

abstract class AbstractPackageManagerMojo extends AbstractMojo {

    /**
     * @parameter expression="${settings}"
     * @required
     * @readonly
     */
    private Settings settings;

    /**
     * Full URL to CRXDE package manager servlet, required for package
     * uploads
     *
     * @parameter expression="${crx.url}"
     */
    private String targetURL;

    /**
     * User Id for CRX server, mandatory for uploads
     *
     * @parameter expression="${crx.username}"
     */
    private String userId;

    /**
     * Password for CRX server, mandatory for uploads
     *
     * @parameter expression="${crx.password}"
     */
    private String password;

    /**
     * Verbose output.
     *
     * @parameter
     */
    private boolean verbose;

    /**
     * Connect timeout in seconds
     *
     * @parameter default-value="120"
     */
    private int timeout;

    /**
     * Use proxy configuration (if configured) to access CRX server
     *
     * @parameter default-value="true"
     */
    private boolean useProxy;

    public String getTargetURL() {
        return targetURL;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public boolean isVerbose() {
        return verbose;
    }

    /**
     * Converts the timeout parameter from seconds to milliseconds for HttpClient; the default 120
     * gives 120000.
     */
    public int getTimoutMs() {
        return 1000 * timeout;
    }

    @SuppressWarnings({ "unchecked" })
    protected Xpp3Dom postRequest(String command, Collection<Part> parameters)
            throws MojoExecutionException {
        // A null collection becomes a new list; a non-null one is changed in place, because the
        // cmd part is appended to the caller's collection.
        if (parameters == null) {
            parameters = new ArrayList<Part>();
        }
        if (command != null) {
            parameters.add(new StringPart("cmd", command));
        }

        // With no command and no caller parts there is nothing to send, so null is returned, which
        // checkStatus treats as failure.
        if (parameters.isEmpty()) {
            getLog().error("Not POSTing to " + getTargetURL() + ": Missing parameters");
            return null;
        }
        PostMethod filePost = new PostMethod(getTargetURL());
        // Expect: 100-continue lets the server reject the request, for example on bad credentials,
        // before a large multipart body is streamed.
        filePost.getParams().setBooleanParameter(
                HttpMethodParams.USE_EXPECT_CONTINUE, true);

        try {
            Part[] parts = new Part[parameters.size()];
            parameters.toArray(parts);

            filePost.setRequestEntity(new MultipartRequestEntity(parts,
                    filePost.getParams()));

            HttpClient client = new HttpClient();

            // supply credentials
            client.getParams().setAuthenticationPreemptive(true);
            // Preemptive mode sends these credentials with the first request instead of waiting
            // for a 401 challenge, and AuthScope.ANY applies them to any host and realm.
            Credentials defaultcreds = new UsernamePasswordCredentials(
                    getUserId(), getPassword());
            client.getState().setCredentials(AuthScope.ANY, defaultcreds);

            // proxy
            setupProxy(client);

            // timeout
            client.getHttpConnectionManager().getParams().setConnectionTimeout(getTimoutMs());

            // Only HTTP 200 yields a parsed tree, and any other status is logged and returns null.
            // The body is parsed here, before the finally block releases the connection that the
            // stream belongs to.
            int status = client.executeMethod(filePost);
            if (status == HttpStatus.SC_OK) {
                return Xpp3DomBuilder.build(filePost.getResponseBodyAsStream(),
                        filePost.getResponseCharSet());
            } else {
                getLog().error(
                        "Request to " + getTargetURL() + " failed, response="
                                + HttpStatus.getStatusText(status));
                return null;
            }

        } catch (Exception ex) {
            // Network, I/O and XML parse errors all become a MojoExecutionException, which fails
            // the build.
            throw new MojoExecutionException(ex.getMessage(), ex);
        } finally {
            // Runs after a non-200 status and after exceptions alike, so the connection is always
            // handed back.
            filePost.releaseConnection();
        }
    }

    /**
     * Only the first active proxy in settings order is applied, because the loop breaks after it.
     * Proxy credentials are set only when that proxy has a username. If useProxy is false or there
     * are no proxies, the client connects directly.
     */
    private void setupProxy(HttpClient client) {
        List proxies = settings.getProxies();
        if (useProxy && !(proxies == null || proxies.isEmpty())) {
            getLog().debug("Considering " + proxies.size() + " proxies");
            Iterator proxyIterator = proxies.iterator();
            while (proxyIterator.hasNext()) {
                Proxy proxy = (Proxy)proxyIterator.next();
                if (proxy.isActive()) {
                    getLog().debug("Using proxy " + proxy.getHost() + ":" + proxy.getPort());
                    client.getHostConfiguration().setProxy(proxy.getHost(), proxy.getPort());
                    if (proxy.getUsername() != null) {
                        UsernamePasswordCredentials proxyCredentials =
                            new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword());
                        client.getState().setProxyCredentials(AuthScope.ANY, proxyCredentials);
                    }
                    break;
                }
            }
        } else {
            getLog().debug("Proxying disabled (useProxy=" + useProxy + ") or no proxies configured");
        }
    }

    /**
     * Each slash-separated name is one getChild step, so "response/status" goes root, then
     * response, then status. A missing step sets element to null, which ends the loop and returns
     * null.
     */
    protected Xpp3Dom getNestedChild(Xpp3Dom element, String path) {
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length && element != null; i++) {
            element = element.getChild(parts[i]);
        }
        return element;
    }

    /**
     * A null childName reads the parent's own value. If the named child is missing, the parent's
     * attribute of that name is returned instead, or null when neither exists.
     */
    protected String getText(Xpp3Dom parent, String childName) {
        Xpp3Dom child = childName == null ? parent : parent.getChild(childName);
        if (child != null) {
            return child.getValue();
        } else {
            return parent.getAttribute(childName);
        }
    }

    /**
     * Returns true only when response/status/code is the string "200". A null result, a missing
     * status or any other code is logged and returns false.
     */
    protected boolean checkStatus(Xpp3Dom result) {
        if (result == null) {
            return false;
        }
        Xpp3Dom status = getNestedChild(result, "response/status");
        if (status == null) {
            getLog().error("Missing response status information in response: " + result);
            return false;
        }
        String code = getText(status, "code");
        if ("200".equals(code)) {
            getLog().debug("Request succeeded");
            return true;
        } else {
            getLog().error("Request failed: "
                    + getText(status, null) + " ("
                    + getText(status, "code") + ")");
            return false;
        }
    }

    /**
     * Logs a line like "name, version (size bytes)", and a missing field prints as null. Verbose
     * mode adds created, modified and unpacked lines plus a blank line.
     */
    protected void logPackage(Xpp3Dom pkg) {
        if (pkg != null) {
            StringBuilder buf = new StringBuilder();
            buf.append(getText(pkg, "name"));
            buf.append(", ");
            buf.append(getText(pkg, "version"));
            buf.append(" (");
            buf.append(getText(pkg, "size"));
            buf.append(" bytes)");
            getLog().info(buf);
            if (isVerbose()) {
                logPackageDate(pkg, "Created ", "created");
                logPackageDate(pkg, "Modified", "lastModified");
                logPackageDate(pkg, "Unpacked", "lastUnpacked");
                getLog().info("");
            }
        }
    }

    /**
     * For kind "created", the user comes from "createdBy" and the date from "created". A missing
     * user, or the literal text "null", prints "-" and omits the date.
     */
    private void logPackageDate(Xpp3Dom pkg, String label, String kind) {
        String user = getText(pkg, kind + "By");
        StringBuilder b = new StringBuilder();
        b.append("    ").append(label).append(": ");
        if (user == null || user.equals("null")) {
            b.append("-");
        } else {
            b.append(getText(pkg, kind)).append(" by ").append(user);
        }
        getLog().info(b);
    }
}
