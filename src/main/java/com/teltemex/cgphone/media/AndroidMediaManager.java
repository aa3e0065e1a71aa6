/*
 * Speakerphone control for the VoIP engine on top of the system AudioManager. setSpeakerOn
 * switches audio to communication mode and applies the requested speaker state, while
 * teardownAudio returns to normal mode; the sound methods do nothing.
 */
package com.teltemex.cgphone.media;

import android.content.Context;
import android.media.AudioManager;

import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.MediaManager;

public class AndroidMediaManager implements MediaManager {
    private static final String TAG = AndroidMediaManager.class.getSimpleName();
    private final AudioManager audioManager;
    /**
     * Last value passed to setSpeakerOn; it is not read back from AudioManager, so changes made
     * elsewhere do not show here.
     */
    private boolean speakerOn = false;

    public AndroidMediaManager(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean isSpeakerOn() {
        return this.speakerOn;
    }

    @Override
    public void setSpeakerOn(boolean state) {
        Log2.debug(TAG, String.format("setSpeakerOn(%b)", state));
        this.speakerOn = state;
        // The mode is set on every call, so the first speaker toggle also moves the device into
        // in-communication audio routing.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(state);
    }

    @Override
    public void setupAudio() {
        Log2.debug(TAG, "MediaManager.setupAudio()");
    }

    @Override
    public void teardownAudio() {
        // Returns to normal mode and turns the speakerphone off. speakerOn is not changed here.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        Log2.debug(TAG, "MediaManager.teardownAudio()");
    }

    @Override
    public void playSound(String filename, int iterations, boolean isdirect) {
    }

    @Override
    public void stopSound(int streamId) {
    }
}
