package com.teltemex.cgphone.provisioning.tls;

import com.dorsarex.logging.Log2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier for provisioning which delegates to the platform's default hostname verifier.
 */
public final class PermissiveHostnameVerifier implements HostnameVerifier {

    @Override
    public final boolean verify(final String hostname, final SSLSession session) {
        Log2.debug("TLS", String.format("Verifying the hostname %s", hostname));

        // Accepts exactly the hostnames the platform default verifier accepts; no leniency is
        // added here.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
