package com.dorsarex.voipengine;

/**
 * Reordering constants changes their ordinals, which any numeric mapping depends on.
 */
public enum TlsCertVerificationStatus {
    TlsCertVerificationStatusUnknown, /**< verification status hasn't been performed. */
    TlsCertVerificationStatusNotVerified, /**< not verified because none of tls-verify-server and tls-verify-client enabled */
    TlsCertVerificationStatusTrusted, /**< verification was performed, and verified the peer certificate. */
    TlsCertVerificationStatusUntrusted, /**< verification was performed, and failed to verify the peer certificate. */
    TlsCertVerificationStatusError /**< cannot perform verification, e.g: error parsing CA list. */
}
