/*
 * The constructor builds one socket factory from a TLS SSLContext, and every createSocket overload
 * and both cipher-suite queries forward to that single delegate. All sockets made here therefore
 * share its protocol and trust settings.
 */
package com.teltavio.jarvis.home.common.feedback.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every socket on to a TLS context that checks the server's certificate with the platform's trust managers.
 */
public class PlatformTrustSslSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;
    public PlatformTrustSslSocketFactory () {
        try {
            // The context is asked for by protocol name, so the installed providers pick the TLS
            // versions it offers.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and null trust managers
            // make the context use the default trust managers of the installed providers; the
            // SecureRandom feeds the handshakes.
            sslContext.init( null, null, new SecureRandom());
            // The single factory that every method below forwards to.
            delegate = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
