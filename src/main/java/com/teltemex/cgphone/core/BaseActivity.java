/*
 * Ties the activity's lifecycle to a KeepAliveHandle built in onCreate from this object: each
 * resume activates it, each pause deactivates it, and onDestroy detaches and drops it. post hands
 * work to runOnUiThread, which runs it at once on the UI thread and queues it otherwise. onReady
 * and onStopped are empty so subclasses override only what they need.
 */
package com.teltemex.cgphone.core;

import android.app.Activity;
import android.os.Bundle;

import com.teltemex.cgphone.impl.KeepAliveHandle;

/**
 * Base Activity class that implements {@link UiDispatcher}.
 * 
 */
public abstract class BaseActivity extends Activity implements KeepAliveHandle.Listener {
    public KeepAliveHandle controller;
    
    /* (non-Javadoc)
     * @see com.teltemex.cgphone.core.UiDispatcher#post(java.lang.Runnable)
     */
    public final void post(final Runnable runnable) {
        this.runOnUiThread(runnable);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onPause, onResume and onDestroy use this field with no null check, so it must be set
        // here before any of them runs.
        this.controller = KeepAliveHandle.create(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        this.controller.deactivate();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.controller.activate();
    }
    
    @Override
    public void onDestroy() {
        // The listener field is cleared before the handle is released; any lifecycle call after
        // this would hit a null field.
        this.controller.listener = null;
        this.controller = null;
        super.onDestroy();
    }
    
    /* (non-Javadoc)
     * @see com.teltemex.cgphone.impl.KeepAliveHandle.Listener#onReady(com.teltemex.cgphone.core.AppBootstrap)
     */
    public void onReady(AppBootstrap system) {
    }
    
    /* (non-Javadoc)
     * @see com.teltemex.cgphone.impl.KeepAliveHandle.Listener#onStopped()
     */
    public void onStopped() {
    }
}
