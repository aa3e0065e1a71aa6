package com.teltemex.cgphone.audio;

/**
 * One state of AudioFocusManager. enter() runs on each switch into the state.
 */
public interface FocusState {
    void enter();

    void onFocusChanged(boolean canDuck);

    void exit();
}
