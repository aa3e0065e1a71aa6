/*
 * Default transport name and connection-state codes; EngineConfig treats any code above NONE as an
 * active network.
 */
package com.dorsarex.voipengine;

public class EngineKeys {
    public static final String DEFAULT_TRANSPORT = "tls";

    public static final int CONNECTION_STATE_NONE = 0x00;

    public static final int CONNECTION_STATE_WIFI = 0x01;

    public static final int CONNECTION_STATE_MOBILE = 0x02;

    public static final int CONNECTION_STATE_WIMAX = 0x03;
}
