package com.dorsarex.voipengine;

/**
 * Fields are written in place and read through TlsTransport. Defaults are disconnected, untrusted
 * and not Suite B compliant.
 */
public class TlsTransportInfo {
    public boolean isConnected = false;
    /* Internals with some coherence to tls_info.
     * Use the getter methods to read information from these values. */
    public String masterCipherSuiteStr;
    public String errorMessage;
    public int securityLevel;
    public boolean isSuiteBCompliant = false;
    public boolean isTrusted = false;
}
