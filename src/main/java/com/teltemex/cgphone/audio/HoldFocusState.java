package com.teltemex.cgphone.audio;

public final class HoldFocusState implements FocusState {
    private final AudioFocusManager manager;

    public HoldFocusState(AudioFocusManager manager) {
        this.manager = manager;
    }

    @Override
    public final void enter() {
        // All calls stay held until a duckable change or exit().
        manager.voIpEngine.holdAllCalls();
    }

    @Override
    public final void onFocusChanged(boolean canDuck) {
        // Calls are unheld before ducking, so playback resumes at the lowered volume.
        if (canDuck) {
            manager.voIpEngine.unholdCalls();
            manager.useDuckState();
        }
    }

    @Override
    public final void exit() {
        // Calls are unheld before normal state restores the volume.
        manager.voIpEngine.unholdCalls();
        manager.useNormalState();
    }
}
