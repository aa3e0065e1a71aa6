/*
 * Checks server certificate chains against the platform's default X.509 trust manager and
 * remembers the last chain it was given. The constructor takes that default manager from a
 * TrustManagerFactory set up with the system key store. checkServerTrusted then forwards each
 * chain to it and reports a rejection as IllegalArgumentException, and getAcceptedIssuers returns
 * the remembered chain.
 */
package com.teltemex.cgphone.provisioning.tls;

import com.dorsarex.logging.Log2;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager which delegates server verification to the platform's default trust manager (that is, it accepts
 * exactly what would work normally).
 */
public final class LenientTrustManager implements X509TrustManager {
    private X509Certificate[] serverChain;
    private X509TrustManager  defaultTrustManager;

    public LenientTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        final TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the platform's default trust anchors.
        trustManagerFactory.init((KeyStore) null);

        // Keeps the first X509TrustManager the factory offers and ignores any others.
        for (final TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                this.defaultTrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
    }

    @Override
    public final void checkClientTrusted(final X509Certificate[] chain, final String authType) {}

    @Override
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType) {
        // The chain is stored before the argument check, so even a chain that is then rejected is
        // what getAcceptedIssuers returns afterwards.
        this.serverChain = chain;
        if (chain == null || chain.length == 0 || authType == null || "".equals(authType)) {
            throw new IllegalArgumentException();
        }

        try {
            this.defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (final CertificateException e) {
            Log2.debug("TLS", "Rejecting the server certificate");
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return this.serverChain;
    }
}
