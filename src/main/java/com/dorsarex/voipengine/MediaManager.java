package com.dorsarex.voipengine;

/**
 * A sound started with playSound is stopped by passing the same tag to stopSound.
 */
public interface MediaManager {
    /** Sets up the media for the call. */
    public void setupAudio();


    /** Tears down the call audio. */
    public void teardownAudio();


    /** Sets the state of the speaker for the phone. */
    public void setSpeakerOn(final boolean on);


    /** Plays the given sound on the phone. */
    public void playSound(final String url, final int tag, final boolean loop);


    /** Stops the sound playing on the given tag. */
    public void stopSound(final int tag);


    /** Returns the current state of the speaker for the phone. */
    public boolean isSpeakerOn();
}
