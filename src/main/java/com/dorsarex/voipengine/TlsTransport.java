package com.dorsarex.voipengine;

/**
 * Provide information about the currently used TLS transport.
 * This is a mutable structure, it's contents must be copied to be saved.
 */
public class TlsTransport {

    /** Mutable implementation of this structure. */
    private final TlsTransportInfo info;

    /** Initialize TlsTransport around an info structure. */
    public TlsTransport(final TlsTransportInfo tti) {
        // The info is kept by reference, not copied, so every getter reads the current field
        // values.
        this.info = tti;
        // Fails at construction so that no getter ever dereferences null.
        if(this.info == null){
            throw new IllegalStateException("Application error: TransportInfo can't be null");
        }
    }

    // Methods with corresponding fields.

    /** Get the last error message.
     * @return Last error message. */
    public String getLastError() { return this.info.errorMessage; }

    /** Get the security level of this transport. */
    public int getSecurityLevel() { return this.info.securityLevel; }

    /** Get the proposed master cipher suite.
     * @return Master cipher suite used for this transport. */
    public String getMasterCipher() { return this.info.masterCipherSuiteStr; }

    /** Check if the proposed TLS configuration is compliant with the Suite B requirements.
     * @return {@code true} if compliant. */
    public boolean isSuiteBCompliant() { return this.info.isSuiteBCompliant; }

    /** Check if the peers certificate are trusted.
     * @see #getSecurityLevel()
     * @return {@code true} if the peers certificate is trusted. */
    public boolean isTrusted() { return this.info.isTrusted; }

    /** Check if the TLS transport is connected.
     * @see #getSecurityLevel()
     * @return {@code false} if the transport is disconnected.*/
    public boolean isConnected() { return this.info.isConnected; }
}
