package com.teltemex.cgphone.audio;

import android.content.Context;
import android.media.AudioManager;

public final class StreamVolumeController implements VolumeController {
    private final AudioManager audioManager;
    private final int          streamType;
    private final int          duckVolume;

    private int savedVolume = -1;

    public StreamVolumeController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        streamType = AudioManager.STREAM_VOICE_CALL;
        // Multiplying before dividing keeps the result from truncating to zero. For example, a
        // maximum of 7 gives 20*7/100 = 1.
        duckVolume = 20 * audioManager.getStreamMaxVolume(streamType) / 100;
    }

    @Override
    public final void duck() {
        // The volume is saved on every duck, but it is lowered only when it is above the duck
        // level.
        savedVolume = audioManager.getStreamVolume(streamType);

        if (savedVolume > duckVolume)
            audioManager.setStreamVolume(streamType, duckVolume, 0);
    }

    @Override
    public final void restore() {
        // Only restore a volume duck() saved, while the volume is still at or below the ducked level
        if (savedVolume >= 0 && audioManager.getStreamVolume(streamType) <= duckVolume) {
            audioManager.setStreamVolume(streamType, savedVolume, 0);
        }
        // A saved volume is restored at most once; the next restore needs a new duck().
        savedVolume = -1;
    }
}
