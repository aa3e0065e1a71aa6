package com.teltemex.cgphone.provisioning.payload;

/**
 * Server fingerprint carried by the provisioning payload.
 */
public class ServerFingerprint {
    private String serverFingerprint = "";

    /**
     * Surrounding whitespace is trimmed on every read; the stored value keeps it.
     */
    public String getFingerPrint() {
        return serverFingerprint.trim();
    }
}
