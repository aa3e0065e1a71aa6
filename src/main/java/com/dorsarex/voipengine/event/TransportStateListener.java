/*
 * Callback for a state change of a TLS transport.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.TlsTransport;

public interface TransportStateListener {
    public void onTransportState(TlsTransport tlsTransport);
}
