/*
 * Ties a list fragment's lifecycle to a KeepAliveHandle built in onCreate from this object: each
 * resume activates it, each pause deactivates it, and onDestroy detaches and drops it. post
 * forwards work to the host activity's runOnUiThread. The handle is private here, so subclasses
 * can only react through onReady and onStopped, which are empty by default.
 */
package com.teltemex.cgphone.core;

import android.app.ListFragment;
import android.os.Bundle;

import com.teltemex.cgphone.impl.KeepAliveHandle;

/**
 * Base ListFragment class that implements {@link UiDispatcher}.
 * 
 */
public abstract class BaseListFragment extends ListFragment implements KeepAliveHandle.Listener {
    private KeepAliveHandle controller;
    
    /* (non-Javadoc)
     * @see com.teltemex.cgphone.core.UiDispatcher#post(java.lang.Runnable)
     */
    public final void post(final Runnable runnable) {
        // getActivity() returns null while the fragment is not attached, so calling post then
        // throws NullPointerException.
        this.getActivity().runOnUiThread(runnable);
    }
    
    /* (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The other lifecycle methods use this field with no null check, so it must be set here
        // first.
        this.controller = KeepAliveHandle.create(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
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
        // The listener field is cleared before the handle is released, and any later lifecycle
        // call would hit a null field.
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
