/*
 * Hands the HTTP client TLS sockets, all drawn from one SSL context that is built on first use and
 * then cached. Each createSocket variant asks getSSLContext for that context's socket factory. The
 * variant that takes connection parameters binds and connects the socket itself so it can apply a
 * connect timeout, and falls back to the plain variant when no timeout is set.
 */
package com.day.jcr.vault.maven.mgr.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Secure socket factory that accepts a server whose certificate is self-signed
 * or not trusted. Used when the package manager goals run with
 * {@code vault.relaxedSSLCheck=true}.
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    private SSLContext sslContext;

    /**
     * Synchronized, so concurrent first calls build and store only one context; every later call
     * returns the cached one.
     */
    private synchronized SSLContext getSSLContext() throws IOException {
        if (sslContext == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers means no client certificate is offered, and a null
                // SecureRandom lets the platform choose its default source.
                context.init(null, new TrustManager[] {new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
                sslContext = context;
            } catch (GeneralSecurityException e) {
                // The socket methods may only throw IOException, so the security failure is
                // wrapped; sslContext stays null, and the next call tries again.
                throw new IOException("Unable to create the SSL context: " + e.getMessage(), e);
            }
        }
        return sslContext;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        // Missing params and a configured zero both give 0, meaning no connect timeout, so the
        // call goes to the four-argument variant.
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        SocketFactory factory = getSSLContext().getSocketFactory();
        // An unconnected socket lets binding and connecting be separate steps, so connect can take
        // the timeout in milliseconds.
        Socket socket = factory.createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(host, port);
    }

    /**
     * Layers TLS over an already open socket; autoClose decides whether closing the TLS socket
     * also closes the one beneath it.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
