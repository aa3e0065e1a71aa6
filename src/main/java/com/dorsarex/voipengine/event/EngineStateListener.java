/*
 * Callbacks marking the engine's start-up and shutdown, each before and after the transition.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.VoIpEngine;

public interface EngineStateListener {
    /* Engine - related events. */
    public void onEngineStarting(VoIpEngine engine);
    public void onEngineStart(VoIpEngine engine);
    public void onEngineShuttingDown(VoIpEngine engine);
    public void onEngineShutdown(VoIpEngine engine);
}
