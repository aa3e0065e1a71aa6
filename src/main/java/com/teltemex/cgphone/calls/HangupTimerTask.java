/*
 * Delayed cleanup after a deflected call: if the call has not terminated, it shows the END_CALL
 * page and stops sounds, vibration and audio.
 */
package com.teltemex.cgphone.calls;

import android.content.Intent;

import com.teltemex.cgphone.media.SoundPlayer;
import com.teltemex.cgphone.ui.CallActivity;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.Call;

import java.util.TimerTask;

final class HangupTimerTask extends TimerTask {
    final CallService service;
    final Call call;
    final int callId;

    HangupTimerTask(final CallService s, final Call c, final int id) {
        service = s;
        call = c;
        callId = id;
    }

    @Override
    public final void run() {
        // If the call terminated during the 2000 ms delay, nothing is done.
        if (!call.isTerminated()) {
            Intent intent;
            Log2.debug(CallService.TAG, "+ acquire intentSemaphore 4"); //NON-NLS
            service.callLock.lock();
            try {
                intent = service.getCallIntent(callId);
                intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, callId);
                intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.END_CALL.key);
                service.broadcastIntent(intent);
            } finally {
                Log2.debug(CallService.TAG, "- release intentSemaphore 4"); //NON-NLS
                service.callLock.unlock();
            }
            SoundPlayer.getInstance().stopAll();
            service.incomingHandler.resetFeedback();
            service.engine.getMediaManager().teardownAudio();
            // Focus is released while at most one call is counted active, which can include the
            // call being deflected.
            if (service.engine.numActiveCalls() <= 1) {
                service.audioFocus.abandonFocus();
            }
        }
    }
}
