package com.teltemex.cgphone.audio;

/**
 * Lowers a stream and later puts back the saved level.
 */
public interface VolumeController {
    void duck();

    void restore();
}
