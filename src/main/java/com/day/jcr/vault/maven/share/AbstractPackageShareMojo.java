/*
 * Holds the settings shared by mojos that talk to a package share server. It resolves credentials
 * from a settings.xml server entry or from plain parameters, and applies the first active Maven
 * proxy and a connection timeout to the client's HttpClient. It then logs in and returns a session
 * that callers must log out of. Subclasses call execute first so that client logging goes through
 * the Maven log.
 */
package com.day.jcr.vault.maven.share;

import com.day.packageshare.client.ClientContext;
import com.day.packageshare.client.PackageShareSession;
import com.day.packageshare.client.impl.PackageShareImpl;

import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.slf4j.impl.StaticLoggerBinder;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcher;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcherException;

/**
 * Common helper to package share mojos.
 */
abstract class AbstractPackageShareMojo extends AbstractMojo {

    @Parameter(defaultValue = "${settings}", required = true, readonly = true)
    private Settings settings;

    /**
     * The user id (synonymous to username) of the server.
     */
    @Parameter
    private String userId;

    /**
     * The password of the server, if there is no {@link #serverId} configured.
     * Otherwise the server's configured password is used.
     */
    @Parameter
    private String password;
    /**
     * The ID of the server in the settings.
     */
    @Parameter
    private String serverId;

    /**
     * If set to <code>true</code>, the upload
     * response message will be echoed.
     */
    @Parameter(defaultValue = "false")
    private boolean verbose;

    /**
     * The timeout in seconds to be used for the HTTP connections.
     */
    @Parameter(defaultValue = "30")
    private int timeout;

    /**
     * If set to <code>true</code>, the first active proxy from the settings
     * will be used. Otherwise this mojo will try to establish the
     * connection without proxying.
     */
    @Parameter(defaultValue = "true")
    private boolean useProxy;


    /**
     * The url of the package share server.
     */
    @Parameter
    private String serverURL;

    /**
     * Security dispatcher.
     */
    @Component
    private SecDispatcher securityDispatcher;

    /**
     * {@inheritDoc}
     */
    public void execute()
            throws MojoExecutionException, MojoFailureException {
        // Routes the SLF4J binding to this mojo's Maven log; subclasses call super.execute()
        // before any client work.
        StaticLoggerBinder.getSingleton().setMavenLog(getLog());
    }

    public String getUserId() {
        // A configured serverId takes precedence over userId, and a serverId missing from
        // settings.xml is an error rather than a fallback to userId.
        if (serverId != null) {
            Server server = settings.getServer(serverId);
            if (server == null) {
                throw new IllegalArgumentException(String.format("Server ID %s does not exist in settings.xml.", serverId));
            }
            return server.getUsername();
        } else if (userId != null) {
            return userId;
        } else {
            throw new IllegalArgumentException("Either serverId or userId needs to be specified.");
        }
    }

    public String getPassword() throws SecDispatcherException {
        if (serverId != null) {
            Server server = settings.getServer(serverId);
            if (server == null) {
                throw new IllegalArgumentException(String.format("Server ID %s does not exist in settings.xml.", serverId));
            }
            // Passwords from settings.xml may be encrypted, so they are run through the security
            // dispatcher; the plain password parameter is used as given.
            return securityDispatcher.decrypt(server.getPassword());
        } else if (password != null) {
            return password;
        } else {
            throw new IllegalArgumentException("Either serverId or password needs to be specified.");
        }
    }

    public boolean isVerbose() {
        return verbose;
    }

    /**
     * Converts the timeout parameter from seconds to milliseconds, e.g. the default 30 gives
     * 30000.
     */
    public int getTimoutMs() {
        return 1000 * timeout;
    }

    /**
     * Login to server and return session
     */
    public PackageShareSession login()
            throws MojoExecutionException {
        Properties props = new Properties();
        // The url property is set only when configured, so otherwise the client uses whatever
        // default PackageShareImpl applies.
        if (serverURL != null) {
            props.put("url", serverURL);
        }
        PackageShareImpl ps = new PackageShareImpl(props);
        setupProxy(ps.getHttpClient());
        // The timeout is applied only to opening connections, through the connection manager's
        // parameters.
        ps.getHttpClient().getHttpConnectionManager().getParams().setConnectionTimeout(
                getTimoutMs());

        ClientContext ctx = new ClientContextImpl();

        PackageShareSession s = null;
        try {
            // Any login failure, including bad credential configuration, is logged here, and the
            // null check below turns it into a single MojoExecutionException.
            s = ps.login(ctx, getUserId(), getPassword());
        } catch (Exception e) {
            getLog().error("Error during login.", e);
        }
        if (s == null) {
            throw new MojoExecutionException("Unable to login to package share server.");
        }

        return s;
    }

    private void setupProxy(HttpClient client) {
        List<Proxy> proxies = settings.getProxies();
        // With useProxy false, or no proxies in settings, the client connects directly.
        if (!useProxy || proxies == null || proxies.isEmpty()) {
            getLog().debug("Proxying disabled (useProxy=" + useProxy + ") or no proxies configured");
        } else {
            getLog().debug("Considering " + proxies.size() + " proxies");
            for (Proxy proxy : proxies) {
                // Only the first active proxy in settings order is used; the break stops after it.
                if (proxy.isActive()) {
                    getLog().debug("Using proxy " + proxy.getHost() + ":" + proxy.getPort());
                    client.getHostConfiguration().setProxy(proxy.getHost(), proxy.getPort());
                    // Proxy credentials are set only when a username is given, and they apply to
                    // any auth scope.
                    if (proxy.getUsername() != null) {
                        UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword());
                        client.getState().setProxyCredentials(AuthScope.ANY, proxyCredentials);
                    }
                    break;
                }
            }
        }
    }
}
