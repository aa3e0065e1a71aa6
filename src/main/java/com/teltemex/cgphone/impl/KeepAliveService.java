/*
 * Android service that starts the VoIP engine once the app's startup completes, and listens for
 * startup only while the service exists.
 */
package com.teltemex.cgphone.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.teltemex.cgphone.App;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.StartupListener;

public class KeepAliveService extends Service implements StartupListener {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.getServices().addListener(this);
    }

    @Override
    public void onDestroy() {
        // Unregistered before the superclass teardown so no startup callback arrives for a
        // destroyed service.
        App.getServices().removeListener(this);
        super.onDestroy();
    }

    @Override
    public final void onStartup(AppBootstrap appBootstrap) {
        appBootstrap.engine.start();
    }
}
