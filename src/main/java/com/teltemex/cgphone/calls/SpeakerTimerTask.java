/*
 * Switches the given call's speaker on or off on the Timer's thread.
 */
package com.teltemex.cgphone.calls;

import com.dorsarex.voipengine.Call;

import java.util.TimerTask;

final class SpeakerTimerTask extends TimerTask {
    final CallService service;
    final Call call;
    final boolean speaker;

    SpeakerTimerTask(final CallService s, final Call lcall, final boolean isSpeakerOn) {
        service = s;
        call = lcall;
        speaker = isSpeakerOn;
    }

    @Override
    public final void run() {
        call.useSpeaker(speaker);
    }
}
