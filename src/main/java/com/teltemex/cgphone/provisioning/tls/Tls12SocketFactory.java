/*
 * Produces TLS sockets whose only enabled protocol is TLSv1.2. The constructor builds a TLS
 * SSLContext that verifies servers through LenientTrustManager and keeps that context's socket
 * factory as the delegate. Every createSocket overload forwards to the delegate and passes the
 * result through enableTls12, while cipher-suite queries are forwarded unchanged.
 */
package com.teltemex.cgphone.provisioning.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SocketFactory which enables only TLS v1.2.
 */
public final class Tls12SocketFactory extends SSLSocketFactory {
    /**
     * Shared by every socket this factory configures; setEnabledProtocols receives this same array
     * each time.
     */
    private static final String[] ENABLED_PROTOCOLS = new String[] {"TLSv1.2"};

    private SSLSocketFactory delegate;

    public Tls12SocketFactory()
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; the context is seeded
        // from a fresh SecureRandom.
        sslContext.init(null, new X509TrustManager[] {new LenientTrustManager()}, new SecureRandom());
        this.delegate = sslContext.getSocketFactory();
    }

    /**
     * Restricts an SSLSocket to TLSv1.2 and returns it; any other socket, or null, comes back
     * unchanged.
     */
    private static Socket enableTls12(final Socket socket) {
        if (socket != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(ENABLED_PROTOCOLS);
        }

        return socket;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(
            final Socket socket, final String host, final int port, final boolean autoClose)
            throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return enableTls12(this.delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public final Socket createSocket(final String host, final int port) throws IOException {
        return enableTls12(this.delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(
            final String host, final int port, final InetAddress localAddress, final int localPort)
            throws IOException {
        return enableTls12(this.delegate.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public final Socket createSocket(final InetAddress address, final int port)
            throws IOException {
        return enableTls12(this.delegate.createSocket(address, port));
    }

    @Override
    public final Socket createSocket(
            final InetAddress address, final int port,
            final InetAddress localAddress, final int localPort) throws IOException {
        return enableTls12(this.delegate.createSocket(address, port, localAddress, localPort));
    }
}
