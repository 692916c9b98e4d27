/*
 * Shared logic for mojos that talk to the package manager over HTTP: it works out credentials,
 * builds a client with preemptive authentication, an optional proxy and a connect timeout, posts a
 * request and checks the reply. There are two request paths. One is a multipart POST to targetURL
 * whose reply is parsed as XML. The other is a bodiless POST to serviceURL plus a package path
 * whose reply is parsed as JSON. Each reply type has its own checkStatus overload, and both treat
 * a null reply as a failure that was already logged. execute only changes the global https
 * registration, so it affects requests made after it has run.
 */
package com.day.jcr.vault.maven.mgr;

import com.day.jcr.vault.maven.mgr.ssl.EasySSLProtocolSocketFactory;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.codehaus.plexus.util.IOUtil;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcher;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcherException;

abstract class AbstractPackageManagerMojo extends AbstractMojo {

    /**
     * The current Maven settings.
     */
    @Parameter(property = "settings", required = true, readonly = true)
    private Settings settings;

    /**
     * The target packman URL.
     */
    @Parameter(property = "vault.targetURL", defaultValue = "http://localhost:4502/crx/packmgr/service.jsp", required = true)
    private String targetURL;

    /**
     * The target service URL.
     */
    @Parameter(property = "vault.serviceURL", defaultValue = "http://localhost:4502/crx/packmgr/service/.json", required = true)
    private String serviceURL;

    /**
     * The userid to authenticate with. Use {@link #serverId} to use a Maven
     * server configuration.
     */
    @Parameter(property = "vault.userId", defaultValue = "admin", required = true)
    private String userId;

    /**
     * The password to authenticate with. Use {@link #serverId} to use a Maven
     * server configuration.
     */
    @Parameter(property = "vault.password", defaultValue = "admin", required = true)
    private String password;

    /**
     * The server id in the Maven settings to use for authentication. If this is
     * set, {@link #userId} and {@link #password} are ignored.
     */
    @Parameter(property = "vault.serverId")
    private String serverId;

    /**
     * If set to {@code true}, more verbose output is printed during the build.
     */
    @Parameter(property = "vault.verbose", defaultValue = "false")
    private boolean verbose;

    /**
     * The timeout value in seconds to use when connecting to the
     * target server. This is only used for the initial connection, after that,
     * the server may take actions that go beyond the timeout value set here.
     */
    @Parameter(property = "vault.timeout", defaultValue = "5")
    private int timeout;

    /**
     * Flag whether this mojo should proxy http requests if proxies are
     * configured. Default is {@code true}.
     */
    @Parameter(property = "vault.useProxy", defaultValue = "true")
    private boolean useProxy;

    /**
     * If the target server uses a self-signed or invalid SSL Certificate, setting
     * this flag to true will accept the untrusted certificate.
     */
    @Parameter(property = "vault.relaxedSSLCheck", defaultValue = "false")
    private boolean relaxedSSLCheck;

    /**
     * The security dispatcher for decrypting passwords.
     */
    @Component(hint = "mojo")
    private SecDispatcher securityDispatcher;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // When enabled, the https scheme in HttpClient's global protocol registry is replaced by
        // one built on EasySSLProtocolSocketFactory with default port 443. This affects every
        // client created afterwards in the JVM. When disabled, nothing is registered and no
        // earlier registration is undone.
        if (relaxedSSLCheck) {
            Protocol.registerProtocol("https", new Protocol("https", new EasySSLProtocolSocketFactory(), 443));
        }
    }

    /**
     * @return the targetURL
     */
    public String getTargetURL() {
        return targetURL;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        // A configured serverId overrides userId. An id absent from settings.xml fails with
        // IllegalArgumentException instead of falling back to userId.
        if (serverId != null) {
            Server server = settings.getServer(serverId);
            if (server == null) {
                throw new IllegalArgumentException(String.format("Server ID %s does not exist in settings.xml.",
                        serverId));
            }
            return server.getUsername();
        }
        return userId;
    }

    /**
     * @return the password
     * @throws SecDispatcherException If the password decryption fails.
     */
    public String getPassword() throws SecDispatcherException {
        if (serverId != null) {
            Server server = settings.getServer(serverId);
            if (server == null) {
                throw new IllegalArgumentException(String.format("Server ID %s does not exist in settings.xml.",
                        serverId));
            }
            // The password from settings.xml goes through the security dispatcher so encrypted
            // entries are decrypted; the plain password parameter is returned unchanged.
            return securityDispatcher.decrypt(server.getPassword());
        }
        return password;
    }

    /**
     * @return the verbose
     */
    public boolean isVerbose() {
        return verbose;
    }

    /**
     * @return the timeout in ms.
     */
    public int getTimoutMs() {
        // Converts the timeout parameter from seconds to milliseconds, so the default 5 gives
        // 5000.
        return timeout * 1000;
    }

    /**
     * Sends a multipart POST to targetURL and returns the parsed XML reply. It returns null when
     * there is nothing to send or the status is not 200, and turns credential, transport and parse
     * errors into MojoExecutionException.
     */
    protected Xpp3Dom postRequest(String command, Collection<Part> parameters) throws MojoExecutionException {

        // A null collection is replaced, but a non-null one is changed in place because the cmd
        // part is added to the caller's collection.
        if (parameters == null) {
            parameters = new ArrayList<Part>();
        }

        if (command != null) {
            parameters.add(new StringPart("cmd", command));
        }

        // With no command and no parts nothing is sent and null is returned, which checkStatus
        // then reports as a failure.
        if (parameters.isEmpty()) {
            getLog().error("Not POSTing to " + getTargetURL() + ": Missing parameters");
            return null;
        }

        PostMethod filePost = new PostMethod(getTargetURL());

        // Expect: 100-continue lets the server refuse the request, for example on bad credentials,
        // before the multipart body is uploaded.
        filePost.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);
        filePost.setRequestHeader("referer", "about:blank");

        try {
            // set the parts
            Part[] parts = new Part[parameters.size()];
            parameters.toArray(parts);
            filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));

            // set the credentials
            HttpClient client = new HttpClient();
            // Preemptive authentication sends the credentials with the first request instead of
            // waiting for a 401 challenge, and AuthScope.ANY offers them for any host, port and
            // realm.
            client.getParams().setAuthenticationPreemptive(true);
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(getUserId(), getPassword());
            client.getState().setCredentials(AuthScope.ANY, credentials);
            setupProxy(client);

            // Only establishing the connection is bounded by this timeout; reading the response
            // has no limit set here.
            client.getHttpConnectionManager().getParams().setConnectionTimeout(getTimoutMs());

            int status = client.executeMethod(filePost);

            if (status == HttpStatus.SC_OK) {

                StringWriter out = new StringWriter();
                // The body is decoded with the charset the response declares and kept as one
                // string so it can be parsed a second time if needed.
                InputStreamReader in = new InputStreamReader(filePost.getResponseBodyAsStream(),
                        filePost.getResponseCharSet());
                IOUtil.copy(in, out);
                String ret = out.toString();

                // maybe the response is not valid XML (in case the <data> element
                // returns <log> with not text data)

                Xpp3Dom dom = null;
                try {
                    dom = Xpp3DomBuilder.build(new StringReader(ret));
                } catch (XmlPullParserException e) {
                    // The greedy DOTALL pattern spans from the first <log> to the last </log>, so
                    // everything in between, tags included, is wrapped in one CDATA section; for
                    // example "<log>a < b</log>" becomes "<log><![CDATA[a < b]]></log>". If the
                    // second parse also fails, the catch below wraps that error.
                    Matcher m = Pattern.compile("<log>(.*)</log>", Pattern.DOTALL).matcher(ret);
                    StringBuffer result = new StringBuffer();
                    while (m.find()) {
                        String log = "<log><![CDATA[" + m.group(1) + "]]></log>";
                        // quoteReplacement keeps $ and backslashes in the log text from being read
                        // as group references.
                        m.appendReplacement(result, Matcher.quoteReplacement(log));
                    }
                    m.appendTail(result);
                    ret = result.toString();
                    dom = Xpp3DomBuilder.build(new StringReader(ret));
                }
                return dom;
            } else {
                // A non-200 status is logged with its reason text and yields null rather than an
                // exception.
                getLog().error("Request to " + getTargetURL() + " failed, response=" + HttpStatus.getStatusText(status));
                return null;
            }
        } catch (Exception ex) {
            throw new MojoExecutionException(ex.getMessage(), ex);
        } finally {
            // Releasing in finally frees the connection even when reading or parsing failed.
            filePost.releaseConnection();
        }
    }

    /**
     * POSTs a request to the package manager
     *
     * @param command the command
     * @param path the package path
     * @return the JSON response
     * @throws MojoExecutionException - the execution exception
     */
    protected JSONObject postRequest(Command command, String path) throws MojoExecutionException {
        // This JSON variant sends no body, because the command travels as the cmd query parameter
        // on the URL. A null command or path is logged and yields null.
        if (command == null) {
            getLog().error("command was null. Not POSTing.");
            return null;
        }

        if (path == null) {
            getLog().error("path was null. Not POSTing.");
            return null;
        }

        String url = getTargetURL(path, command);

        getLog().info("POSTing to " + url);
        PostMethod post = new PostMethod(url);

        post.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);
        post.setRequestHeader("referer", "about:blank");

        try {
            // set the credentials
            HttpClient client = new HttpClient();
            client.getParams().setAuthenticationPreemptive(true);
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(getUserId(), getPassword());
            client.getState().setCredentials(AuthScope.ANY, credentials);
            setupProxy(client);

            client.getHttpConnectionManager().getParams().setConnectionTimeout(getTimoutMs());

            int status = client.executeMethod(post);

            if (status == HttpStatus.SC_OK) {

                StringWriter out = new StringWriter();
                InputStreamReader in = new InputStreamReader(post.getResponseBodyAsStream(),
                        post.getResponseCharSet());
                IOUtil.copy(in, out);

                // A 200 reply that is not valid JSON throws JSONException, which the catch below
                // turns into MojoExecutionException.
                return new JSONObject(out.toString());

            } else {
                getLog().error("Request to " + url + " failed, response=" + HttpStatus.getStatusText(status));
                return null;
            }
        } catch (Exception ex) {
            throw new MojoExecutionException(ex.getMessage(), ex);
        } finally {
            post.releaseConnection();
        }

    }

    /**
     * Get the target url for a command
     */

    protected String getTargetURL(String path, Command command) {
        return String.format("%s%s?cmd=%s", serviceURL, path, command.getQueryParamValue());
    }

    protected void setupProxy(HttpClient client) {
        List<Proxy> proxies = settings.getProxies();
        if (useProxy && proxies != null && !proxies.isEmpty()) {
            getLog().debug("Considering " + proxies.size() + " proxies");
            for (Iterator<Proxy> i = proxies.iterator(); i.hasNext();) {
                Proxy proxy = i.next();
                // Only the first active proxy in settings order is applied and the break skips the
                // rest. Inactive entries are ignored, so if none is active the client connects
                // directly.
                if (proxy.isActive()) {
                    getLog().debug("Using proxy " + proxy.getHost() + ":" + proxy.getPort());

                    client.getHostConfiguration().setProxy(proxy.getHost(), proxy.getPort());

                    // Proxy credentials are set only when a username exists, and the stored proxy
                    // password is used without going through the security dispatcher.
                    if (proxy.getUsername() != null) {
                        UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(
                                proxy.getUsername(), proxy.getPassword());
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
     * Walks one child per slash-separated segment and returns null as soon as a segment is
     * missing; for example, "response/status" from the root gives the status element under
     * response.
     */
    protected Xpp3Dom getNestedChild(Xpp3Dom element, String path) {
        String[] parts = path.split("/");
        Xpp3Dom current = element;
        for (int i = 0; i < parts.length && current != null; i++) {
            current = current.getChild(parts[i]);
        }
        return current;
    }

    protected String getText(Xpp3Dom parent, String childName) {
        // Lookup order: a null childName returns the parent's own text; otherwise the named
        // child's text is returned, or, when there is no such child, the parent's attribute of
        // that name, which may be null.
        Xpp3Dom child = childName == null ? parent : parent.getChild(childName);
        if (child != null) {
            return child.getValue();
        } else {
            return parent.getAttribute(childName);
        }
    }

    protected boolean checkStatus(Xpp3Dom result) {
        if (result == null) {
            // error has already been logged by postRequest()
            return false;
        }

        Xpp3Dom status = getNestedChild(result, "response/status");
        if (status == null) {
            getLog().error("Missing response status information in response: " + result);
            return false;
        }

        String code = getText(status, "code");
        // The code must be exactly "200", given either as a child element or as an attribute of
        // status through getText's fallback. Anything else, including a missing code, is logged
        // with the status element's own text.
        if ("200".equals(code)) {
            getLog().debug("Request succeeded");
            return true;
        }

        getLog().error("Request failed: " + getText(status, null) + " (" + getText(status, "code") + ")");
        return false;
    }

    protected boolean checkStatus(JSONObject result) throws MojoExecutionException {
        if (result == null) {
            // error has already been logged by postRequest()
            return false;
        }

        // The reply must carry a "success" key. getBoolean throws JSONException when its value
        // cannot be read as a boolean, and that is rethrown as MojoExecutionException.
        if (result.has("success")) {
            // can throw an exception
            try {
                boolean success = result.getBoolean("success");

                if (success) {
                    getLog().debug("Request succeeded");
                    return true;
                }
                String msg;
                if (result.has("msg")) {
                    msg = result.getString("msg");

                } else {
                    // Without a msg key, the whole reply is logged, indented two spaces per level.
                    msg = "Unknown error. Full JSON response: " + result.toString(2);
                }
                getLog().error("Request failed: " + msg);
                return false;
            } catch (JSONException e) {
                throw new MojoExecutionException("Usparsable JSON Object", e);
            }

        } else {
            getLog().error("Missing response status information in response: " + result);
            return false;
        }
    }

    /**
     * Logs one summary line per package; for example, group "my_packages", name "site", version
     * "1.0" and size "2048" give "my_packages:site, 1.0 (2048 bytes)".
     */
    protected void logPackage(Xpp3Dom pkg) {
        if (pkg == null) {
            return;
        }

        StringBuilder buf = new StringBuilder();
        buf.append(getText(pkg, "group"));
        buf.append(":");
        buf.append(getText(pkg, "name"));

        String version = getText(pkg, "version");
        // A missing or empty version drops its segment, giving "my_packages:site (2048 bytes)".
        if (version != null && version.length() > 0) {
            buf.append(", ");
            buf.append(version);
        }
        buf.append(" (");
        buf.append(getText(pkg, "size"));
        buf.append(" bytes)");
        getLog().info(buf);

        // Verbose mode adds one line each for created, modified and unpacked, then a blank
        // separator line.
        if (isVerbose()) {
            logPackageDate(pkg, "Created ", "created");
            logPackageDate(pkg, "Modified", "lastModified");
            logPackageDate(pkg, "Unpacked", "lastUnpacked");
            getLog().info("");
        }
    }

    private void logPackageDate(Xpp3Dom pkg, String label, String kind) {
        // The user comes from the attribute or child named kind plus "By", such as
        // "lastModifiedBy". When it is absent or the literal string "null", the line shows "-"
        // instead of the date.
        String user = getText(pkg, kind + "By");
        StringBuilder builder = new StringBuilder();
        builder.append("    ").append(label).append(": ");
        if (user != null && !"null".equals(user)) {
            builder.append(getText(pkg, kind)).append(" by ").append(user);
        } else {
            builder.append("-");
        }
        getLog().info(builder);
    }
}
