package com.teltemex.cgphone.audio;

public final class NormalFocusState implements FocusState {
    private final AudioFocusManager manager;

    public NormalFocusState(AudioFocusManager manager) {
        this.manager = manager;
    }

    @Override
    public final void enter() {
        // Returning to normal undoes any ducking.
        manager.restoreVolume();
    }

    @Override
    public final void onFocusChanged(boolean canDuck) {
        // Focus loss leads to ducking when allowed; otherwise all calls are held.
        if (canDuck)
            manager.useDuckState();
        else
            manager.useHoldState();
    }

    @Override
    public final void exit() {
    }
}
