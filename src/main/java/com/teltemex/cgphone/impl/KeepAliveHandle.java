package com.teltemex.cgphone.impl;

import com.teltemex.cgphone.App;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.StartupListener;

/**
 * Holds back a listener's onReady until startup has completed and the handle has been activated.
 */
public final class KeepAliveHandle implements StartupListener {
    public boolean ready = false;
    private boolean registered = false;
    boolean wantsActive = false;
    public Listener listener;
    AppBootstrap lastState;

    private KeepAliveHandle(Listener listener) {
        this.listener = listener;
    }

    /**
     * Once ready, registration is skipped because startup has already been delivered.
     */
    private void registerIfNeeded() {
        if (!this.ready && !this.registered) {
            App.getServices().addListener(this);
            this.registered = true;
        }
    }

    public static KeepAliveHandle create(Listener listener) {
        KeepAliveHandle handle = new KeepAliveHandle(listener);
        handle.registerIfNeeded();
        return handle;
    }

    @Override
    public final void onStartup(AppBootstrap appBootstrap) {
        this.lastState = appBootstrap;
        // The callback is posted, and wantsActive is checked when it runs, so a handle not
        // activated by then gets no onReady from here. ready is set only when it runs, so an
        // activate before then leaves onReady to it.
        this.listener.post(new Runnable() {
            @Override
            public final void run() {
                KeepAliveHandle.this.ready = true;
                if (KeepAliveHandle.this.wantsActive) {
                    KeepAliveHandle.this.listener.onReady(KeepAliveHandle.this.lastState);
                }
            }
        });
    }

    public final void activate() {
        this.wantsActive = true;
        registerIfNeeded();
        // When the posted startup callback has already run, onReady is called at once.
        if (this.ready) {
            this.listener.onReady(this.lastState);
        }
    }

    public final void deactivate() {
        this.wantsActive = false;
        if (this.registered) {
            App.getServices().removeListener(this);
            this.registered = false;
        }
        // onStopped is sent only once the posted startup callback has run.
        if (this.ready) {
            this.listener.onStopped();
        }
    }

    public interface Listener {
        void onReady(AppBootstrap appState);
        void post(Runnable action);
        void onStopped();
    }
}
