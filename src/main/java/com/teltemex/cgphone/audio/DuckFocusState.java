package com.teltemex.cgphone.audio;

public final class DuckFocusState implements FocusState {
    private final AudioFocusManager manager;

    public DuckFocusState(AudioFocusManager manager) {
        this.manager = manager;
    }

    @Override
    public final void enter() {
        // Lowers the call stream to the duck level.
        manager.volumeController.duck();
    }

    @Override
    public final void onFocusChanged(boolean canDuck) {
        // A repeated duckable loss is ignored. A non-duckable loss restores the volume before
        // holding.
        if (!canDuck) {
            manager.restoreVolume();
            manager.useHoldState();
        }
    }

    @Override
    public final void exit() {
        manager.restoreVolume();
        manager.useNormalState();
    }
}
