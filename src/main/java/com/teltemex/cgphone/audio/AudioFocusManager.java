package com.teltemex.cgphone.audio;

import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.VoIpEngine;

/**
 * Handles reactions to the Audio focus change events. Depending on the type of change correctly manages app's stream volume, makes possible to recover
 * from the sudden focus loss, and conserves app's state until requested audio channel will become available again.
 */
public final class AudioFocusManager {

    final VolumeController volumeController;
    final VoIpEngine voIpEngine;


    /**
     * Starts in the normal state without calling enter(), so nothing is restored at construction.
     */
    public FocusState currentState;

    private final NormalFocusState normalState;
    private final DuckFocusState duckState;
    private final HoldFocusState holdState;

    public AudioFocusManager(VolumeController volumeController, VoIpEngine voIpEngine) {
        if (voIpEngine == null)
            throw new NullPointerException("StreamVolumeManager or VoIpEngine parameters CAN NOT be null!");

        this.volumeController = volumeController;
        this.voIpEngine = voIpEngine;

        normalState = new NormalFocusState(this);
        duckState = new DuckFocusState(this);
        holdState = new HoldFocusState(this);

        currentState = normalState;
    }

    private void setState(FocusState newState) {
        // The state is assigned before enter() runs, so any transition made from enter() is the
        // one that sticks. exit() of the previous state is never called here.
        currentState = newState;
        currentState.enter();
    }

    public final void useNormalState() {
        setState(normalState);
    }

    public final void useDuckState() {
        setState(duckState);
    }

    public final void useHoldState() {
        setState(holdState);
    }

    /**
     * Called on focus loss. canDuck chooses between lowering the volume and holding all calls.
     */
    public final void onAudioFocusChanged(boolean canDuck) {
        Log2.info("Audio", "Lost audio focus. Can DUCK:" + (canDuck ? "YES" : "NO"));
        currentState.onFocusChanged(canDuck);
    }

    public final void restoreVolume() {
        volumeController.restore();
    }
}
