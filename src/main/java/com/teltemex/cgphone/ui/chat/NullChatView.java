/*
 * Provides a ChatView in which every method does nothing, so lifecycle, input and dial calls can
 * be made on it without any chat behind it.
 */
package com.teltemex.cgphone.ui.chat;

import android.content.Intent;

import com.dorsarex.voipengine.util.DisplayNameResolver;

public final class NullChatView implements ChatView {

    @Override
    public void onStart() {
    }

    @Override
    public void onResume(Intent intent) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void sendInput(String input) {
    }

    @Override
    public void dialPeer() {
    }

    @Override
    public void setNameResolver(DisplayNameResolver nameResolver) {
    }

}
