/*
 * Connects the call screen with the VoIP engine in both directions. UI commands arrive as service
 * intents and are dispatched by their EVENT string. Engine events arrive through two handler
 * objects, one per call direction, which onStartup creates and registers after onCreate has
 * subscribed the service to startup. Each handler keeps one stored Intent per call id, adds extras
 * to it under the shared callLock, and sends it to CallActivity as a local broadcast, so every
 * broadcast carries all the state collected so far. Timers delay the end pages, audio teardown and
 * listener removal, and repeat the call clock and attention sounds.
 */
package com.teltemex.cgphone.calls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.teltemex.cgphone.AccountStatusMonitor;
import com.teltemex.cgphone.App;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.audio.AudioFocusManager;
import com.teltemex.cgphone.audio.StreamVolumeController;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.StartupListener;
import com.teltemex.cgphone.support.VibrationHelper;
import com.teltemex.cgphone.media.SoundPlayer;
import com.teltemex.cgphone.ui.CallActivity;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.Call;
import com.dorsarex.voipengine.VoIpEngine;
import com.dorsarex.voipengine.ZrtpInfoProvider;
import com.dorsarex.voipengine.event.CallMediaStateEvent;
import com.dorsarex.voipengine.event.CallMediaStateEventListener;
import com.dorsarex.voipengine.event.CallStateChangeListener;
import com.dorsarex.voipengine.event.IncomingCallListener;
import com.dorsarex.voipengine.event.OutgoingCallListener;
import com.dorsarex.voipengine.event.ZrtpProtocolEvent;
import com.dorsarex.voipengine.event.ZrtpProtocolEventListener;
import com.dorsarex.voipengine.event.ZrtpSecurityEvent;
import com.dorsarex.voipengine.event.ZrtpSecurityEventListener;

import java.text.DateFormat;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Started service that turns UI requests and VoIP engine events into view updates for
 * CallActivity. Every command comes through onStartCommand, keyed by a ServiceAction string, and
 * view state goes out as local broadcasts of per-call intents. It cannot be bound. engine,
 * accountController, audioFocus and both handlers stay null until onStartup runs.
 */
public class CallService extends Service implements StartupListener {

    /**
     * Also used as the log tag by the nested handler classes and by HangupTimerTask, which is why
     * it is package-visible.
     */
    static final String TAG = "CallService"; //NON-NLS
    /**
     * Every ExtraKey and ServiceAction string is built from this prefix, so changing it changes
     * every key and action that senders of service intents must use.
     */
    private static final String KEY_PREFIX = "com.teltemex.cgphone.calls.CallService"; //NON-NLS
    /**
     * Fair lock shared with both call handlers. It guards the per-call intents they keep, which
     * are changed and broadcast from engine callbacks, Timer threads and onStartCommand. Engine
     * callbacks take it while the call holds its listener set, so no call is closed under it: the
     * USER_SAS_NOMATCH case lets it go for hangUp.
     */
    final Lock callLock = new ReentrantLock(true);
    /**
     * Maps a call id to the repeating attention Timer that onZrtpSecurityEvent starts for risky
     * peers. Both handlers get this same map, so a timer started by either one can be cancelled by
     * SAS match, SAS no-match or handleDisconnect. A concurrent map is used because engine
     * callbacks, Timer threads and onStartCommand all reach it.
     */
    private final Map<Integer, Timer> callTimers = new ConcurrentHashMap<Integer, Timer>();
    /**
     * Assigned in onStartup and read only by the USER_DIAL command.
     */
    private AccountStatusMonitor accountController;
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    VoIpEngine engine;
    /**
     * One helper is shared by both handlers and by the hangup paths, so its focused flag covers
     * incoming and outgoing calls together.
     */
    AudioFocusHelper audioFocus;
    /**
     * Registered with the engine as the outgoing-call listener in onStartup, and removed from it
     * in onDestroy.
     */
    private OutgoingCallHandler outgoingHandler;
    /**
     * Package-visible so HangupTimerTask can call resetFeedback on it. hangUp and getCallIntent
     * check it for null because it is only set once onStartup has run.
     */
    IncomingCallHandler incomingHandler;
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // We don't have a bound service here
        return null;
    }

    /**
     * Maps the EVENT extra to a ServiceAction and runs one branch. Branches that change a call's
     * view read the stored intent through getCallIntent, add extras while holding callLock, and
     * broadcast it. Engine calls such as answer, close, mute or hold run outside the lock, except
     * in the mute branch. Because that intent is usually the stored one, extras written here
     * remain part of every later broadcast for the call. The result is START_NOT_STICKY, so a
     * killed service is not recreated just to receive a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log2.debug(TAG, "Received null intent");
            return START_NOT_STICKY; // this service will just be shut down by the system
        }
        Log2.debug(TAG, String.format("Received intent %s for call ID %d",
                intent.getStringExtra(ExtraKey.EVENT.key), intent.getIntExtra(ExtraKey.CALL_ID.key, -1)));
        // fromAction returns NONE for a missing or unknown string, so such intents reach the NONE
        // case and do nothing.
        final ServiceAction action = ServiceAction.fromAction(intent.getStringExtra(ExtraKey.EVENT.key));
        switch (action) {
            /* user interface events */
            case USER_HANGUP:
                // hangUp does nothing until onStartup has created both handlers.
                hangUp(intent);
                break;
            case USER_ACCEPT:
                // The view switches to the MAIN page with CONFIRMED status and all in-call buttons
                // enabled before the engine answers. The CONFIRMED state event later writes these
                // same extras into the stored intent.
                final int callId = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
                Intent accept_intent;
                Log2.debug(TAG, "+ acquire intentSemaphore 1"); //NON-NLS
                callLock.lock();
                try {
                    accept_intent = getCallIntent(callId);
                    accept_intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, callId);
                    accept_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                    accept_intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, Call.State.CONFIRMED.getName());
                    accept_intent.putExtra(CallActivity.IntentExtra.ENABLED_MUTE.key, true);
                    accept_intent.putExtra(CallActivity.IntentExtra.ENABLED_SPEAKER.key, true);
                    accept_intent.putExtra(CallActivity.IntentExtra.ENABLED_HOLD.key, true);
                    accept_intent.putExtra(CallActivity.IntentExtra.ENABLED_DTMF.key, true);
                    accept_intent.putExtra(CallActivity.IntentExtra.ENABLED_HANGUP.key, true);
                    broadcastIntent(accept_intent);
                } finally {
                    callLock.unlock();
                    Log2.debug(TAG, "- release intentSemaphore 1"); //NON-NLS
                }
                // The answer happens after callLock is released. If the id no longer names a call,
                // the view has already been updated but nothing is answered.
                final Call acceptCall = Call.getCallById(callId);
                if (acceptCall != null) {
                    Log2.debug(TAG, String.format("User wants to accept call %d from %s",
                            acceptCall.getId(), acceptCall.getRemoteUri()));
                    acceptCall.answer();
                }
                break;
            case REQUEST_UPDATE:
                // Sends the stored state again so a screen that was just created or resumed can
                // show the current page. For an id that neither handler holds, getCallIntent
                // returns a new UPDATE_VIEW_ACTION intent with no extras, and that intent is
                // broadcast.
                final int update_call_id = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
                Log2.debug(TAG, "+ acquire intentSemaphore 16");
                callLock.lock();
                try {
                    Intent updateIntent = getCallIntent(update_call_id);
                    if (updateIntent != null) {
                        broadcastIntent(updateIntent);
                    } else {
                        // FORCE_FINISH is sent on a separate intent, so the stored state of the
                        // call is not changed.
                        Intent forceFinish = new Intent(CallActivity.UPDATE_VIEW_ACTION, null, getApplicationContext(), CallActivity.class);
                        forceFinish.putExtra(CallActivity.IntentExtra.CALL_ID.key, update_call_id);
                        forceFinish.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.FORCE_FINISH.key);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(forceFinish);
                    }
                } finally {
                    callLock.unlock();
                    Log2.debug(TAG, "- release intentSemaphore 16");
                }
                break;
            // Deflect closes the call without first switching the page. The END_CALL page and the
            // teardown come only from HangupTimerTask, 2000 ms later and only when close returned
            // 0.
            case USER_DEFLECT:
                final int deflect_call_id = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
                final Call deflectCall = Call.getCallById(deflect_call_id);
                if (deflectCall == null) {
                    Log2.error(TAG, String.format("Tried to deflect non-existing call with call id %d", deflect_call_id));
                } else {
                    Log2.debug(TAG, String.format("User wants to deflect call %d", deflect_call_id));
                    final int deflectVal = deflectCall.close();
                    Log2.debug(TAG, String.format(
                            "onUserDeflect: Call close for call %d with result %d", deflect_call_id, deflectVal));
                    if (deflectVal == 0) {
                        // For example, if close returns 0 at time T, the task runs at T + 2000 ms
                        // and does its work only if the call has not terminated by then. A nonzero
                        // result schedules nothing.
                        new Timer().schedule(new HangupTimerTask(CallService.this, deflectCall, deflect_call_id), 2000);
                    }
                }
                break;
            case USER_DIAL:
                final String dialString = intent.getStringExtra(ExtraKey.DIAL_STRING.key);
                if (dialString != null) {
                    if (!dialString.isEmpty()) {
                        // A missing or empty dial string is ignored. accountController is set only once
                        // onStartup has run.
                        accountController.dialNumber(dialString);
                    }
                }
                break;
            case USER_SAS_NOMATCH:
                Intent no_match_intent;
                Log2.debug(TAG, "+ acquire intentSemaphore 5"); //NON-NLS
                callLock.lock();
                try {
                    // These steps run in this order. First the current view is shown. Then the
                    // attention timer stops and the page switches to MAIN. Then the call is hung
                    // up, with callLock let go meanwhile. Finally the ALARM page asks
                    // the user to check the SAS. Because the intent may be the stored one, every
                    // extra put here persists into later broadcasts for this call.
                    no_match_intent = getCallIntent(intent.getIntExtra(ExtraKey.CALL_ID.key, -1));
                    if (no_match_intent != null) {
                        broadcastIntent(no_match_intent);
                        final int noMatchCallId = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
                        final Call noMatchCall = Call.getCallById(noMatchCallId);
                        if (noMatchCall != null) {
                            Log2.debug(TAG, String.format("User doesn't trust %s in call %d", noMatchCall.getRemoteUri(), noMatchCall.getId()));
                            // Stops the ZRTP_WARNING sound that repeats every 20000 ms for risky
                            // peers. Calling cancel on a Timer that is already cancelled has no
                            // effect.
                            final Timer timer = callTimers.get(noMatchCallId);
                            if (timer != null) {
                                timer.cancel();
                            }

                            no_match_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                            broadcastIntent(no_match_intent);

                            callLock.unlock();
                            // hangUp broadcasts MAIN, closes the call and, if close returns 0,
                            // schedules END_CALL 2000 ms later. As a result, the ALARM page
                            // written below reaches the screen between those two updates.
                            hangUp(intent);
                            callLock.lock();

                            // These extras are written after hangUp's own changes to the same
                            // stored intent, so ALARM is the page shown until the END_CALL timer
                            // fires.
                            no_match_intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, noMatchCall.getId());
                            no_match_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.ALARM.key);
                            no_match_intent.putExtra(CallActivity.IntentExtra.ALERT_TITLE.key, getString(R.string.call_alert_check_sas));
                            no_match_intent.putExtra(CallActivity.IntentExtra.ALERT_MESSAGE.key, "");
                            broadcastIntent(no_match_intent);
                        }
                    }
                } finally {
                    callLock.unlock();
                    Log2.debug(TAG, "- release intentSemaphore 5"); //NON-NLS
                }
                break;
            // The SAS is marked verified and the attention timer stopped before the view changes.
            // The timer is looked up by the engine's id for the call, and the view by the id in
            // the intent.
            case USER_SAS_MATCH:
                final Call matchCall = Call.getCallById(intent.getIntExtra(ExtraKey.CALL_ID.key, -1));
                if (matchCall != null) {
                    Log2.debug(TAG, String.format("User trusts %s in call %d", matchCall.getRemoteUri(), matchCall.getId()));
                    matchCall.verifySAS();
                    final Timer timer = callTimers.get(matchCall.getId());
                    if (timer != null) {
                        timer.cancel();
                    }
                }
                Intent match_intent;
                Log2.debug(TAG, "+ acquire intentSemaphore 7"); //NON-NLS
                callLock.lock();
                try {
                    // Because getCallIntent always supplies an intent, the secure icon, green SAS
                    // and enabled call-info button are broadcast even when the call id no longer
                    // exists.
                    match_intent = getCallIntent(intent.getIntExtra(ExtraKey.CALL_ID.key, -1));
                    if (match_intent != null) {
                        match_intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_ICON.key, CallActivity.CallStatusIcon.CALL_SECURE.key);
                        match_intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, ZrtpProtocolEvent.SECURE.getName());
                        match_intent.putExtra(CallActivity.IntentExtra.SAS_ICON.key, CallActivity.SasStatus.GREEN.key);

                        match_intent.putExtra(CallActivity.IntentExtra.ENABLED_CALLINFO.key, true);
                        match_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                        broadcastIntent(match_intent);
                    }
                } finally {
                    callLock.unlock();
                    Log2.debug(TAG, "- release intentSemaphore 7"); //NON-NLS
                }
                break;
            case USER_ZRTP_INFO:
                // Reads the ZRTP details from the engine's Call into the stored intent and opens
                // the ZRTP page. The values remain in the stored intent, so the next view of the
                // call carries them too.
                final int info_call_id = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
                final Call infoCall = Call.getCallById(info_call_id);
                if (infoCall == null) {
                    Log2.error(TAG, String.format("Tried to get information non-existing call with call id %d", info_call_id));
                } else {
                    // DateFormat uses medium style for the date and short style for the time, in
                    // the default locale.
                    final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                    Intent info_intent;
                    Log2.debug(TAG, "+ acquire intentSemaphore 8"); //NON-NLS
                    callLock.lock();
                    try {
                        info_intent = getCallIntent(intent.getIntExtra(ExtraKey.CALL_ID.key, -1));
                        info_intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, info_call_id);
                        info_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.ZRTP.key);
                        info_intent.putExtra(CallActivity.IntentExtra.PEER_ENDPOINT.key, infoCall.getPeerClientId());
                        info_intent.putExtra(CallActivity.IntentExtra.SAS_TYPE.key, infoCall.getSASName());
                        info_intent.putExtra(CallActivity.IntentExtra.CIPHER.key, infoCall.getCipherName());
                        info_intent.putExtra(CallActivity.IntentExtra.HASH.key, infoCall.getHashName());
                        info_intent.putExtra(CallActivity.IntentExtra.KEY_EXCHANGE.key, infoCall.getKeyExchangeName());
                        info_intent.putExtra(CallActivity.IntentExtra.SECURE_SINCE.key, df.format(infoCall.getSecureSince()));
                        info_intent.putExtra(CallActivity.IntentExtra.SAS_VERIFIED.key, infoCall.isSasVerified());
                        info_intent.putExtra(CallActivity.IntentExtra.AB_VERIFIED.key, infoCall.isZrtpAbVerified());
                        info_intent.putExtra(CallActivity.IntentExtra.SIGN_VERIFIED.key, infoCall.isSasSignatureOk());
                        broadcastIntent(info_intent);
                    } finally {
                        callLock.unlock();
                        Log2.debug(TAG, "- release intentSemaphore 8"); //NON-NLS
                    }
                }
                break;
            case USER_SAS_UNVERIFY:
                Intent no_verify_intent;
                Log2.debug(TAG, "+ acquire intentSemaphore 6"); //NON-NLS
                callLock.lock();
                try {
                    // The current view is broadcast unchanged before the peer is unverified. The
                    // following hangUp then sends MAIN and, 2000 ms later, END_CALL.
                    no_verify_intent = getCallIntent(intent.getIntExtra(ExtraKey.CALL_ID.key, -1));
                    if (no_verify_intent != null) {
                        broadcastIntent(no_verify_intent);
                    }
                } finally {
                    callLock.unlock();
                    Log2.debug(TAG, "- release intentSemaphore 6"); //NON-NLS
                }

                final int unverify_id = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
                final Call unverifyCall = Call.getCallById(unverify_id);
                if (unverifyCall == null) {
                    Log2.error(TAG, String.format("Tried to unverify peer in non-existing call with call id %d", unverify_id));
                } else {
                    // Logged at error level even though the user chose this action.
                    Log2.error(TAG, String.format("User unverified peer %s", unverifyCall.getRemoteUri()));
                    unverifyCall.unverify();
                    // hangUp looks up the call again by the same CALL_ID extra, so both lookups
                    // refer to the same call.
                    hangUp(intent);
                }
                break;
            case USER_TOGGLE_MUTE:
                // Asks the engine for the opposite of the current mute state. When mute returns
                // false, the alarm text is chosen from the state after the attempt. For example,
                // if an unmuted call fails mute(true), isMuted stays false and call_error_mute is
                // shown. If a muted call fails mute(false), it stays muted and call_error_unmute
                // is shown. On success, PRESSED_MUTE is set to the new state.
                final int mute_call_id = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
                final Call muteCall = Call.getCallById(mute_call_id);
                if (muteCall == null) {
                    Log2.error(TAG, "Tried to mute non-existing call with call id " + mute_call_id);
                } else {
                    Log2.debug(TAG, String.format("New mute state for call %d is %b", mute_call_id, !muteCall.isMuted()));
                    final boolean result = muteCall.mute(!muteCall.isMuted());
                    Intent mute_intent;
                    Log2.debug(TAG, "+ acquire intentSemaphore 10"); //NON-NLS
                    // Unlike the other branches, this one holds callLock for the intent work only
                    // after the engine call has returned.
                    callLock.lock();
                    try {
                        mute_intent = getCallIntent(mute_call_id);
                        if (!result) {
                            mute_intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, muteCall.getId());
                            mute_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.ALARM.key);
                            mute_intent.putExtra(CallActivity.IntentExtra.ALERT_TITLE.key, getString(R.string.call_error_etapjsip));
                            if (muteCall.isMuted()) {
                                mute_intent.putExtra(CallActivity.IntentExtra.ALERT_MESSAGE.key, getString(R.string.call_error_unmute));
                            } else {
                                mute_intent.putExtra(CallActivity.IntentExtra.ALERT_MESSAGE.key, getString(R.string.call_error_mute));
                            }
                            broadcastIntent(mute_intent);
                        } else {
                            mute_intent.putExtra(CallActivity.IntentExtra.PRESSED_MUTE.key, muteCall.isMuted());
                            broadcastIntent(mute_intent);
                        }
                    } finally {
                        callLock.unlock();
                        Log2.debug(TAG, "- release intentSemaphore 10"); //NON-NLS
                    }
                }
                break;
            case USER_TOGGLE_HOLD:
                // Only the engine is asked to change the hold state. The button and SAS area are
                // updated when the engine sends LOCAL_HOLD, REMOTE_HOLD or ACTIVE to
                // callMediaStateChanged.
                final int hold_call_id = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
                final Call holdCall = Call.getCallById(hold_call_id);
                if (holdCall == null) {
                    Log2.error(TAG, String.format("Tried to hold non-existing call with call id %d", hold_call_id));
                } else {
                    Log2.debug(TAG, String.format("New hold state for call %d is %b", hold_call_id, !holdCall.isHeld()));
                    holdCall.hold(!holdCall.isHeld());
                }
                break;
            case USER_TOGGLE_SPEAKER:
                final int speaker_call_id = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
                final Call speakerCall = Call.getCallById(speaker_call_id);
                if (speakerCall == null) {
                    Log2.error(TAG,
                            String.format("Tried to toggle speaker non-existing call with call id %d",
                                    speaker_call_id));
                } else {
                    // The new state is computed from the current one before the change, which runs
                    // on a Timer thread, and is also recorded for the view.
                    final boolean speakerIsOn = !speakerCall.isSpeaker();
                    Log2.debug(TAG,
                            String.format("New speaker state for call %d is %b", speaker_call_id,
                                    speakerIsOn));
                    // SpeakerTimerTask runs at once on a new Timer thread, so the engine call does
                    // not block this command.
                    new Timer().schedule(new SpeakerTimerTask(CallService.this, speakerCall, speakerIsOn), 0);
                    Intent speaker_intent;
                    Log2.debug(TAG, "+ acquire intentSemaphore 11"); //NON-NLS
                    callLock.lock();
                    try {
                        speaker_intent = getCallIntent(speaker_call_id);
                        if (speaker_intent != null) {
                            // PRESSED_SPEAKER is only stored here, not broadcast. It appears with
                            // the next broadcast of the call's intent, and GOING_SECURE reads it
                            // to switch the speaker on again.
                            speaker_intent.putExtra(CallActivity.IntentExtra.PRESSED_SPEAKER.key, speakerIsOn);
                        }
                    } finally {
                        callLock.unlock();
                        Log2.debug(TAG, "- release intentSemaphore 11"); //NON-NLS
                    }
                }
                break;
            case USER_DTMF:
                final int dtmf_call_id = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
                // A missing CALL_ID gives -1, and the command is ignored. The same check is used
                // by USER_BACK_TO_MAIN and GENERATE_DTMF.
                if (dtmf_call_id != -1) {
                    Intent dtmf_intent;
                    Log2.debug(TAG, "+ acquire intentSemaphore 13"); //NON-NLS
                    callLock.lock();
                    try {
                        dtmf_intent = getCallIntent(dtmf_call_id);
                        // Only the page changes, and that page stays stored until another branch
                        // sets PAGE again.
                        dtmf_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.DTMF.key);
                        broadcastIntent(dtmf_intent);
                    } finally {
                        callLock.unlock();
                        Log2.debug(TAG, "- release intentSemaphore 13"); //NON-NLS
                    }
                }
                break;
            case USER_BACK_TO_MAIN:
                final int main_call_id = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
                if (main_call_id != -1) {
                    Intent main_intent;
                    Log2.debug(TAG, "+ acquire intentSemaphore 12"); //NON-NLS
                    callLock.lock();
                    try {
                        main_intent = getCallIntent(main_call_id);
                        // Returns the view from DTMF, ZRTP or another sub-page to MAIN. The other
                        // stored extras are left as they are.
                        main_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                        broadcastIntent(main_intent);
                    } finally {
                        callLock.unlock();
                        Log2.debug(TAG, "- release intentSemaphore 12"); //NON-NLS
                    }
                }
                break;
            case GENERATE_DTMF:
                final int generate_call_id = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
                if (generate_call_id != -1) {
                    final String dtmfDigitString = intent.getStringExtra(ExtraKey.DTMF_DIGIT.key);
                    // fromDigit accepts either the digit or the constant's name, so both "5" and
                    // "DTMF_5" give DTMF_5. A null or unknown string gives NONE, which is skipped.
                    final DtmfDigit digit = DtmfDigit.fromDigit(dtmfDigitString);
                    if (!DtmfDigit.NONE.equals(digit)) {
                        // Plays the local key tone once, without looping. The digits A to D have
                        // no sound effect and fall to the default case, but they are still dialed
                        // below.
                        switch (digit) {
                            case DTMF_0:
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.DTMF_0, false);
                                break;
                            case DTMF_1:
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.DTMF_1, false);
                                break;
                            case DTMF_2:
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.DTMF_2, false);
                                break;
                            case DTMF_3:
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.DTMF_3, false);
                                break;
                            case DTMF_4:
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.DTMF_4, false);
                                break;
                            case DTMF_5:
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.DTMF_5, false);
                                break;
                            case DTMF_6:
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.DTMF_6, false);
                                break;
                            case DTMF_7:
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.DTMF_7, false);
                                break;
                            case DTMF_8:
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.DTMF_8, false);
                                break;
                            case DTMF_9:
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.DTMF_9, false);
                                break;
                            case DTMF_ASTERISK:
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.DTMF_ASTERISK, false);
                                break;
                            case DTMF_HASH:
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.DTMF_HASH, false);
                                break;
                            default:
                                break;
                        }
                        // The tone has already played even if the call no longer exists. Only the
                        // dialing depends on the lookup.
                        final Call dtmfCall = Call.getCallById(generate_call_id);
                        if (dtmfCall != null) {
                            Log2.debug(TAG,
                                    String.format("Generating DTMF digit %s in call %d", digit.digit, dtmfCall.getId()));
                            dtmfCall.dialDtmf(digit.digit);
                        }
                    }
                }
                break;
            /* VoIP Engine events */
            case INCOMING_CALL:
                // Reached through the startService loopback from
                // IncomingCallHandler.onIncomingCall. That service intent copies all extras of the
                // stored intent, so the CallActivity CALL_ID read here is present, along with the
                // ExtraKey values.
                Intent incoming_intent;
                Log2.debug(TAG, "+ acquire intentSemaphore 14"); //NON-NLS
                callLock.lock();
                try {
                    incoming_intent = getCallIntent(intent.getIntExtra(CallActivity.IntentExtra.CALL_ID.key, -1));
                    incoming_intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, intent.getIntExtra(ExtraKey.CALL_ID.key, -1));
                    incoming_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.INCOMING.key);
                    incoming_intent.putExtra(CallActivity.IntentExtra.CALLERID_NAME.key, intent.getStringExtra(ExtraKey.CALLERID_NAME.key));
                    // A plus sign is prefixed to the remote number, so for example 4930123 is
                    // shown as +4930123.
                    incoming_intent.putExtra(CallActivity.IntentExtra.CALLERID_NUMBER.key, String.format("+%s", intent.getStringExtra(ExtraKey.CALLERID_NUMBER.key)));
                    incoming_intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, intent.getStringExtra(ExtraKey.CALL_STATUS_TEXT.key));
                    incoming_intent.putExtra(CallActivity.IntentExtra.ENABLED_ACCEPT.key, true);
                    incoming_intent.putExtra(CallActivity.IntentExtra.ENABLED_HANGUP.key, true);
                    // AUTO_CLOSE true lets handleDisconnect show the closing pages when this call
                    // ends.
                    incoming_intent.putExtra(CallActivity.IntentExtra.AUTO_CLOSE.key, true);

                    /* open the call screen for the incoming call */
                    final Intent i = new Intent(CallService.this, CallActivity.class);
                    // The activity receives a copy of the extras at this moment. Later changes
                    // reach it through broadcasts.
                    i.putExtras(incoming_intent.getExtras());
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // Service context rather than from an Activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } finally {
                    callLock.unlock();
                    Log2.debug(TAG, "- release intentSemaphore 14"); //NON-NLS
                }
                break;
            // Both actions are accepted and ignored.
            case CALLERID_UPDATE:
            case NONE:
                break;
            case CHECK_FOR_ACTIVE_CALL:
                // There is no break, so control continues into default, which also does nothing.
                notifyActiveCall();
            default:
                break;
        }
        return START_NOT_STICKY; // this service will just be shut down by the system
    }

    /**
     * Ends the call named by the intent's CALL_ID extra, and does nothing until onStartup has
     * created both handlers. Setting hangupToneDone on both handlers suppresses the HANGUP tone that
     * handleDisconnect would otherwise play for this disconnect.
     */
    private void hangUp(final Intent intent) {
        // Setting the flags before close means the DISCONNECTING or DISCONNECTED event that the
        // close may trigger finds hangupToneDone already set on whichever handler owns the call.
        if (incomingHandler != null && outgoingHandler != null) {
            incomingHandler.hangupToneDone = true;
            outgoingHandler.hangupToneDone = true;
            final int hangup_call_id = intent.getIntExtra(ExtraKey.CALL_ID.key, -1);
            final Call hangupCall = Call.getCallById(hangup_call_id);
            if (hangupCall == null) {
                Log2.error(TAG, String.format("Tried to hangup non-existing call with call id %d", hangup_call_id));
            } else {
                Intent hangup_intent;
                Log2.debug(TAG, "+ acquire intentSemaphore 2"); //NON-NLS
                callLock.lock();
                try {
                    // MAIN is broadcast before the call is closed, so the screen leaves alarm,
                    // verification or DTMF pages while the call is still ending.
                    hangup_intent = getCallIntent(hangup_call_id);
                    hangup_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                    broadcastIntent(hangup_intent);
                } finally {
                    callLock.unlock();
                    Log2.debug(TAG, "- release intentSemaphore 2"); //NON-NLS
                }
                Log2.debug(TAG, String.format("User wants to hang up call %d", hangup_call_id));
                // A nonzero result means no delayed cleanup is scheduled here. The engine's
                // disconnect events are then the only teardown path.
                final int hangupVal = hangupCall.close();
                Log2.debug(TAG, String.format("onUserHangup: Call hangup result for call %d with result %d",
                        hangup_call_id, hangupVal));
                if (hangupVal == 0) {
                    // Runs 2000 ms later on a Timer thread. It shows the end page, stops all
                    // sounds and vibration, and tears down audio. Focus is released once no call
                    // is counted active (the ended one no longer is). close() is then called a
                    // second time, and the listeners come off for both handlers because either
                    // may have been registered on this call.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent hangup_intent;
                            Log2.debug(TAG, "+ acquire intentSemaphore 3"); //NON-NLS
                            callLock.lock();
                            try {
                                hangup_intent = getCallIntent(hangup_call_id);
                                hangup_intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, hangup_call_id);
                                hangup_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.END_CALL.key);
                                broadcastIntent(hangup_intent);
                            } finally {
                                Log2.debug(TAG, "- release intentSemaphore 3"); //NON-NLS
                                callLock.unlock();
                            }
                            SoundPlayer.getInstance().stopAll();
                            // Only the incoming handler's vibration is cancelled, because
                            // vibration in this file is started only by the incoming handler, for
                            // ringing.
                            incomingHandler.resetFeedback();
                            engine.getMediaManager().teardownAudio();
                            // Focus is released only when the engine counts no active calls, so a
                            // second call that is still running keeps the audio focus.
                            if (engine.numActiveCalls() == 0) {
                                audioFocus.abandonFocus();
                            }
                            final int closeVal = hangupCall.close();
                            Log2.debug(TAG, String.format(
                                    "onUserHangup timerTask: Call close for call %d with result %d",
                                    hangup_call_id, closeVal));

                            hangupCall.removeCallStateChangeListener(incomingHandler);
                            hangupCall.removeZrtpProtocolEventListener(incomingHandler);
                            hangupCall.removeZrtpSecurityEventListener(incomingHandler);
                            hangupCall.removeCallMediaStateListener(incomingHandler);
                            hangupCall.removeCallStateChangeListener(outgoingHandler);
                            hangupCall.removeZrtpProtocolEventListener(outgoingHandler);
                            hangupCall.removeZrtpSecurityEventListener(outgoingHandler);
                            hangupCall.removeCallMediaStateListener(outgoingHandler);
                            // The Timer was made for this single run, and cancelling it ends its
                            // thread.
                            timer.cancel();
                        }
                    }, 2000);
                }
            }
        }
    }


    /**
     * Brings the call screen to the front for the first call, in engine.getCalls() order, that is
     * not terminated. The activity gets only CALL_ID and UPDATE_VIEW_ACTION and has to ask for the
     * rest, for example with REQUEST_UPDATE. This does nothing before onStartup or when every call
     * has terminated.
     */
    private void notifyActiveCall() {

        if (engine != null) {
            int activeCallId = -1;
            for (Call call : engine.getCalls()) {

                if (!call.isTerminated()) {
                    activeCallId = call.getId();
                    break;
                }
            }
            if (-1 != activeCallId) {
                /* bring the call screen of the first active call to the front */
                final Intent i = new Intent(CallActivity.UPDATE_VIEW_ACTION, null, getApplicationContext(), CallActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(CallActivity.IntentExtra.CALL_ID.key, activeCallId);
                startActivity(i);
            }
        }

    }
    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */

    @Override
    public void onCreate() {
        super.onCreate();
        Log2.debug(TAG, TAG + " created"); //NON-NLS
        // Registers for startup. engine, the handlers and audioFocus are only set once onStartup
        // is called, so commands that arrive earlier find them null.
        App.getServices().addListener(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        Log2.debug(TAG, TAG + " destroyed"); //NON-NLS
        // Removes the two engine listeners that onStartup added, then unsubscribes from startup.
        engine.removeOutgoingCallListener(outgoingHandler);
        engine.removeIncomingCallListener(incomingHandler);
        App.getServices().removeListener(this);
        super.onDestroy();
    }

    /**
     * Returns the stored intent of the handler that already knows the call, checking incoming
     * before outgoing. Otherwise it returns a new intent that is not stored, so extras put on it
     * are lost after one broadcast. For example, for call 7 held by the outgoing handler, this
     * returns that handler's intent 7. For an unknown id 99, it returns a new empty intent.
     * Callers change the result only while they hold callLock.
     */
    Intent getCallIntent(final int callId) {
        Intent intent = null;
        if (incomingHandler != null && incomingHandler.hasIntent(callId)) {
            intent = incomingHandler.getOrCreateIntent(callId);
        } else if (outgoingHandler != null && outgoingHandler.hasIntent(callId)) {
            intent = outgoingHandler.getOrCreateIntent(callId);
        } else {
            intent = new Intent(CallActivity.UPDATE_VIEW_ACTION, null, getApplicationContext(), CallActivity.class);
        }
        return intent;
    }

    /**
     * Local broadcasts stay inside the app process. HangupTimerTask also uses this method.
     */
    final void broadcastIntent(final Intent intent) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public final void onStartup(AppBootstrap init) {
        // Order matters here. engine must be set before the focus helper is built, and the helper
        // before the handlers that receive it. Each handler is registered with the engine only
        // after its constructor has run. Both handlers get the same callLock and callTimers.
        engine = init.engine;
        accountController = init.accountController;
        audioFocus = new AudioFocusHelper(getApplicationContext(), engine);
        outgoingHandler = new OutgoingCallHandler(getApplicationContext(), engine, audioFocus, callLock, callTimers);
        engine.addOutgoingCallListener(outgoingHandler);
        incomingHandler = new IncomingCallHandler(getApplicationContext(), engine, audioFocus, callLock, callTimers );
        engine.addIncomingCallListener(incomingHandler);
    }

    /**
     * Tracks whether this app holds the voice-call audio focus and forwards focus changes from the
     * system to AudioFocusManager.
     */
    static final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final Context context;
        // --------------------------------------------------------------------
        private final AudioFocusManager focusManager;
        /**
         * Cached result of the last request. It is set by requestFocus and cleared by abandonFocus
         * and by a permanent loss. A transient loss leaves it true, so requestFocus then returns
         * true without asking the system again.
         */
        private boolean focused;

        public AudioFocusHelper(final Context c, final VoIpEngine voIpEngine) {
            context = c;
            // Focus changes are handed to this manager through onAudioFocusChanged and to its
            // current state through exit.
            focusManager = new AudioFocusManager(new StreamVolumeController(c), voIpEngine);
        }

        // --------------------------------------------------------------------

        /*
         * (non-Javadoc)
         * @see
         * android.media.AudioManager.OnAudioFocusChangeListener#onAudioFocusChange(int)
         */
        @Override
        public final void onAudioFocusChange(final int focusChange) {
            switch (focusChange) {
                // GAIN leaves the current focus state (restoring the volume, resuming held calls).
                // Permanent and transient loss both pass false. Only the can-duck loss passes
                // true, and other values are ignored.
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log2.info("Audio", "Got audio focus");
                    focusManager.currentState.exit();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss ends the focus, so the next call asks for it again.
                    focused = false;
                    focusManager.onAudioFocusChanged(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focusManager.onAudioFocusChanged(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusManager.onAudioFocusChanged(true);
                    break;
            }
        }

        // --------------------------------------------------------------------

        public final boolean requestFocus() {
            // The system is asked only when focus is not already held. Repeated calls while
            // focused return true without a system call.
            if (!focused) {
                final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                final int result = audio.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL , AudioManager.AUDIOFOCUS_GAIN);
                // Any result other than REQUEST_GRANTED leaves focused false, and the call
                // handlers only log that outcome and carry on with the call.
                focused = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            }
            return focused;
        }

        // --------------------------------------------------------------------

        public final void abandonFocus() {
            // Abandoning when focus is not held does nothing, so the several hangup and disconnect
            // paths can each call this.
            if (focused) {
                final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audio.abandonAudioFocus(this);
                focused = false;
            }
        }

        // --------------------------------------------------------------------

    }

    /**
     * Handles new incoming calls. The order of steps is: close any open call screen, take audio
     * focus, set communication mode, fill the stored intent, ask the service to open the screen,
     * attach listeners, then ring.
     */
    static final class IncomingCallHandler extends BaseCallHandler implements IncomingCallListener {

        private IncomingCallHandler(final Context context, final VoIpEngine engine, final AudioFocusHelper audioFocus, final Lock lock, final Map<Integer, Timer> timers) {
            super(context, engine, audioFocus, lock, timers);
        }

        @Override
        public final void onIncomingCall(final Call call) {
            /*
             * stop also the current active Activity in order to not receive unwelcome events
             */
            final Intent intent = new Intent(CallActivity.UPDATE_VIEW_ACTION, null, context, CallActivity.class);
            // The FORCE_FINISH broadcast has no CALL_ID, so it is sent to any open call screen.
            intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.FORCE_FINISH.key);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            Log2.debug(TAG, String.format("New incoming call #%d from %s",
                    call.getId(), call.getRemoteUri()));
            // The flag is shared by every call of this handler and set by hangUp. It is cleared
            // here so that the end of this new call can play the HANGUP tone.
            hangupToneDone = false;
            // The ringing call starts on the speaker. The CONFIRMED state later switches it back
            // to the earpiece through useSpeakerLater(call, false).
            boolean isSpeakerPhone = true;
            final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A failed focus request is only logged, and the call still goes ahead.
            if (!audioFocus.requestFocus()) {
                Log2.debug(TAG, "Unable to gain audio focus!");
            } else {
                Log2.debug(TAG, "Got audio focus!");
            }
            SoundPlayer.getInstance().stop(SoundPlayer.SoundEffect.RINGTONE);
            SoundPlayer.getInstance().stop(SoundPlayer.SoundEffect.RINGBACK);
            // MODE_IN_COMMUNICATION is the AudioManager mode for VoIP calls.
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            useSpeakerLater(call, isSpeakerPhone);
            Log2.debug(TAG, "+ acquire intentSemaphore 23"); //NON-NLS
            callLock.lock();
            try {
                // The stored intent gets both CallActivity keys for the view and ExtraKey keys for
                // the loopback command. Because the ExtraKey values stay stored, later broadcasts
                // of this call also carry them.
                final Intent incoming_intent = getOrCreateIntent(call.getId());
                incoming_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                incoming_intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                incoming_intent.putExtra(ExtraKey.EVENT.key, ServiceAction.INCOMING_CALL.action);
                incoming_intent.putExtra(ExtraKey.CALL_ID.key, call.getId());
                if (call.isRemoteNameResolved()) {
                    incoming_intent.putExtra(ExtraKey.CALLERID_NAME.key, call.getRemoteName());
                }
                incoming_intent.putExtra(ExtraKey.CALLERID_NUMBER.key, call.getRemoteNumber());
                incoming_intent.putExtra(ExtraKey.CALL_STATUS_TEXT.key, Call.State.INCOMING.getName());

                final Intent serviceIntent = new Intent(context, CallService.class);
                serviceIntent.putExtras(incoming_intent.getExtras());
                // startService returns immediately, and the service's onStartCommand handles
                // INCOMING_CALL later, taking callLock itself.
                context.getApplicationContext().startService(serviceIntent);
            } finally {
                Log2.debug(TAG, "- release intentSemaphore 23"); //NON-NLS
                callLock.unlock();
            }
            // Listeners are attached after the loopback has been queued and outside the lock. The
            // outgoing handler attaches them first, while it holds the lock.
            call.addCallStateChangeListener(this);
            call.addZrtpProtocolEventListener(this);
            call.addZrtpSecurityEventListener(this);
            call.addCallMediaStateListener(this);
            // The ringtone loops until CONFIRMED, a disconnect, another new call, or a stopAll on
            // hangup stops it.
            SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.RINGTONE, true);
            feedback.vibrate(VibrationHelper.VibrationPattern.RING);
        }

    }

    /**
     * Handles calls the engine starts on request, for example through the accountController when
     * dialing. It opens the call screen directly instead of going through the service loopback.
     */
    private static final class OutgoingCallHandler extends BaseCallHandler implements OutgoingCallListener {

        private OutgoingCallHandler(final Context context, final VoIpEngine engine, final AudioFocusHelper audioFocus, final Lock lock, final Map<Integer, Timer> timers) {
            super(context, engine, audioFocus, lock, timers);
        }

        /**
         * The whole setup runs under callLock, including startActivity. Unlike incoming calls,
         * this path sends no FORCE_FINISH to an open screen first.
         */
        @Override
        public final void onOutgoingCall(final Call call) {
            Log2.debug(TAG, "+ acquire intentSemaphore 22"); //NON-NLS
            callLock.lock();
            try {
                Log2.debug(TAG, String.format("New outgoing call #%d to %s", call.getId(), call.getRemoteUri()));

                call.addCallStateChangeListener(this);
                call.addZrtpProtocolEventListener(this);
                call.addZrtpSecurityEventListener(this);
                call.addCallMediaStateListener(this);
                hangupToneDone = false;
                final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (!audioFocus.requestFocus()) {
                    Log2.debug(TAG, "Unable to gain audio focus!");
                } else {
                    Log2.debug(TAG, "Got audio focus!");
                }
                SoundPlayer.getInstance().stop(SoundPlayer.SoundEffect.RINGTONE);
                SoundPlayer.getInstance().stop(SoundPlayer.SoundEffect.RINGBACK);
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // Outgoing calls start on the earpiece. USER_TOGGLE_SPEAKER can change that later.
                boolean isSpeakerPhone = false;
                useSpeakerLater(call, isSpeakerPhone);
                final Intent outgoing_intent = getOrCreateIntent(call.getId());
                outgoing_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                outgoing_intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                if (call.isRemoteNameResolved()) {
                    outgoing_intent.putExtra(CallActivity.IntentExtra.CALLERID_NAME.key, call.getRemoteName());
                }
                outgoing_intent.putExtra(CallActivity.IntentExtra.CALLERID_NUMBER.key, call.getRemoteNumber());
                outgoing_intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, Call.State.CALLING.getName());
                outgoing_intent.putExtra(CallActivity.IntentExtra.ENABLED_HANGUP.key, true);
                outgoing_intent.putExtra(CallActivity.IntentExtra.ENABLED_SPEAKER.key, true);
                // AUTO_CLOSE true lets handleDisconnect show the closing pages.
                outgoing_intent.putExtra(CallActivity.IntentExtra.AUTO_CLOSE.key, true);
                final Intent activityIntent = new Intent(context, CallActivity.class);
                activityIntent.putExtras(outgoing_intent.getExtras());
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
                // Ringback loops until CONFIRMED or a disconnect stops it.
                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.RINGBACK, true);
            } finally {
                Log2.debug(TAG, "- release intentSemaphore 22"); //NON-NLS
                callLock.unlock();
            }
        }

    }

    /***********************************************************************************************
     ***********************************************************************************************
     ***                                                                                         ***
     *** Call Event Handlers                                                                     ***
     ***                                                                                         ***
     ***********************************************************************************************
     **********************************************************************************************/

    private static abstract class BaseCallHandler implements CallMediaStateEventListener,
            CallStateChangeListener, ZrtpProtocolEventListener, ZrtpSecurityEventListener {
        /**
         * One stored Intent per call id, created on first use and removed 2000 ms after
         * handleDisconnect shows its pages. Each handler has its own map, which is why
         * getCallIntent checks both handlers.
         */
        private final Map<Integer, Intent> callIntents = new ConcurrentHashMap<Integer, Intent>();
        /**
         * The same map instance the service holds. The handler adds attention timers to it and
         * cancels them.
         */
        private final Map<Integer, Timer> callTimers;
        /**
         * last_call_state, hangupToneDone, held_by_remote and disconnectHandled belong to the handler, not to a
         * call, so concurrent calls of the same direction share them.
         */
        private Call.State last_call_state = Call.State.UNKNOWN;
        protected final Context context;
        protected final VoIpEngine engine;
        protected final AudioFocusHelper audioFocus;
        protected final VibrationHelper feedback;
        protected final Lock callLock;
        /**
         * Set by hangUp on both handlers and by handleDisconnect once the HANGUP tone has played.
         * Cleared when this handler starts a new call.
         */
        protected boolean hangupToneDone = false;
        // --------------------------------------------------------------------
        private boolean held_by_remote = false;
        /**
         * Lets DISCONNECTED skip the work when DISCONNECTING has already done it. DISCONNECTED and
         * CONFIRMED clear it again.
         */
        private boolean disconnectHandled = false;

        private BaseCallHandler(final Context c, final VoIpEngine voIpEngine, final AudioFocusHelper audiofocus,
                                final Lock l, final Map<Integer, Timer> timers) {
            context = c;
            engine = voIpEngine;
            audioFocus = audiofocus;
            callLock = l;
            callTimers = timers;
            // Each handler has its own VibrationHelper, so resetFeedback on one handler does not
            // cancel vibration started by the other.
            feedback = new VibrationHelper(c);
        }

        // --------------------------------------------------------------------

        protected final void useSpeakerLater(final Call call, final boolean isSpeakerPhone) {
            // Each call creates a new Timer and runs useSpeaker on that Timer's thread with no
            // delay; the Timer is then cancelled so its thread ends.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    call.useSpeaker(isSpeakerPhone);
                    timer.cancel();
                }

            }, 0);
        }

        // -------------------------------------------------------------------------------------
        private void sendBroadcast(final Intent intent) {
            // Local broadcast inside the app process, the same as the service's broadcastIntent.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        // --------------------------------------------------------------------

        protected final boolean hasIntent(final int callId) {
            // Used by getCallIntent to decide which handler owns a call.
            return callIntents.containsKey(callId);
        }

        // --------------------------------------------------------------------

        protected final Intent getOrCreateIntent(final int callId) {
            Intent result = null;
            // -1 means no CALL_ID was supplied. null is returned and nothing is stored.
            if (callId == -1) {
                Log2.debug(TAG, "Can't get data for a non-existing call");
            } else {
                // The check and the insert are two separate map steps, and callers run them while
                // holding callLock. For example, the first request for id 7 stores a new intent,
                // and later requests return that same object, so its extras build up.
                if (!callIntents.containsKey(callId)) {
                    callIntents.put(callId, new Intent(CallActivity.UPDATE_VIEW_ACTION, null, context, CallActivity.class));
                }
                result = callIntents.get(callId);
            }
            return result;
        }

        // --------------------------------------------------------------------

        /**
         * Handle events according to the current state of the call.
         */
        @Override
        public void callStateChanged(final Call call) {
            // The Call object is available
            if (call != null) {
                Log2.debug(TAG, "+ acquire intentSemaphore 17"); //NON-NLS
                callLock.lock();
                try {
                    // The stored intent is created here at the first state event, so state changes
                    // of any call this handler listens to have an intent to write into.
                    final Intent csc_intent = getOrCreateIntent(call.getId());
                    Log2.debug(TAG, String.format("Call %d in state %s (%s), SIP status %s (%d)",
                            call.getId(), call.getState().getName(), call.getStateText(),
                            call.getSIPStatusText(), call.getSIPStatus().getCode()));
                    switch (call.getState()) {
                        case CALLING:
                            csc_intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                            csc_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                            if (call.isRemoteNameResolved()) {
                                csc_intent.putExtra(CallActivity.IntentExtra.CALLERID_NAME.key, call.getRemoteName());
                            }
                            csc_intent.putExtra(CallActivity.IntentExtra.CALLERID_NUMBER.key, call.getRemoteNumber());
                            csc_intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, call.getState().getName());
                            // CALLING is broadcast with the remote number and name, but no buttons
                            // are enabled by this branch.
                            sendBroadcast(csc_intent);
                            break;
                        case CONFIRMED:
                            SoundPlayer.getInstance().stop(SoundPlayer.SoundEffect.RINGTONE);
                            SoundPlayer.getInstance().stop(SoundPlayer.SoundEffect.RINGBACK);

                            // Clears any flag left from an earlier disconnect of the same handler.
                            // Ringing and vibration stop when the call connects, and audio moves
                            // to the earpiece.
                            disconnectHandled = false;
                            feedback.cancelVibration();
                            useSpeakerLater(call, false);
                            // PICKUP plays only when this handler's previous event was in a
                            // different state. For example, CALLING then CONFIRMED plays it, and a
                            // repeated CONFIRMED does not.
                            if (!call.getState().equals(last_call_state)) {
                                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.PICKUP, false);
                            }
                            csc_intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                            csc_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                            // The name is sent only when it differs from the number, so a call
                            // whose name is just the number shows no separate name.
                            if (!call.getRemoteNumber().equals(call.getRemoteName())) {
                                csc_intent.putExtra(CallActivity.IntentExtra.CALLERID_NAME.key, call.getRemoteName());
                            }
                            csc_intent.putExtra(CallActivity.IntentExtra.CALLERID_NUMBER.key, call.getRemoteNumber());
                            csc_intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, call.getState().getName());
                            csc_intent.putExtra(CallActivity.IntentExtra.ENABLED_MUTE.key, true);
                            csc_intent.putExtra(CallActivity.IntentExtra.ENABLED_SPEAKER.key, true);
                            csc_intent.putExtra(CallActivity.IntentExtra.ENABLED_HOLD.key, true);
                            csc_intent.putExtra(CallActivity.IntentExtra.ENABLED_DTMF.key, true);
                            sendBroadcast(csc_intent);
                            break;
                        case DISCONNECTING:
                            // Handling DISCONNECTING sets the flag so the DISCONNECTED event that
                            // follows does not repeat the tone, the pages or the teardown.
                            handleDisconnect(call, csc_intent);
                            disconnectHandled = true;
                            break;
                        case DISCONNECTED:
                            // Reached directly when DISCONNECTED arrives without an earlier
                            // DISCONNECTING for this handler.
                            if (!disconnectHandled)
                                handleDisconnect(call, csc_intent);
                            disconnectHandled = false;
                            break;
                        default:
                            break;
                    }
                } finally {
                    Log2.debug(TAG, "- release intentSemaphore 17"); //NON-NLS
                    callLock.unlock();
                }
                // Recorded after the lock is released and after handling. This way, the PICKUP and
                // HANGUP checks above compare the current state with the previous event's state.
                last_call_state = call.getState();
            }
        }

        /**
         * Stops ringing, the attention timer and vibration, plays HANGUP if allowed, releases
         * focus when no call is active, and later detaches the listeners. Only when AUTO_CLOSE is
         * absent or true does it also choose status text and pages. Pages that stay open show
         * CLOSING_CALL, then END_CALL after 2000 ms. Other pages get CLOSING_CALL with AUTO_CLOSE
         * false and are then dropped.
         */
        private void handleDisconnect(final Call call, final Intent csc_intent) {
            final int callId = call.getId();
            SoundPlayer.getInstance().stop(SoundPlayer.SoundEffect.RINGTONE);
            SoundPlayer.getInstance().stop(SoundPlayer.SoundEffect.RINGBACK);
            // The attention timer is cancelled but left in the shared map.
            final Timer attentionTimer = callTimers.get(callId);
            if (attentionTimer != null) {
                attentionTimer.cancel();
            }

            feedback.cancelVibration();
            // HANGUP plays only on a change of state and while hangupToneDone is false. It then sets
            // hangupToneDone, so a second disconnect event of the same handler stays silent.
            if (!call.getState().equals(last_call_state) && !hangupToneDone) {
                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.HANGUP, false);
                hangupToneDone = true;
            }

            // When another call is still counted active, focus is kept for that call.
            if (engine.numActiveCalls() == 0) {
                audioFocus.abandonFocus();
            }
            // Listeners are removed 5000 ms later instead of now. This lets a DISCONNECTED event
            // that arrives within that time after DISCONNECTING still reach the handler, which
            // then clears disconnectHandled.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    call.removeCallStateChangeListener(BaseCallHandler.this);
                    call.removeZrtpProtocolEventListener(BaseCallHandler.this);
                    call.removeZrtpSecurityEventListener(BaseCallHandler.this);
                    call.removeCallMediaStateListener(BaseCallHandler.this);
                }
            }, 5000);
            Log2.debug(TAG, String.format("Hangup cause: %s (%d)",
                    call.getSIPStatusText(), call.getSIPStatus().getCode()));
            // The default is true, so an intent without AUTO_CLOSE shows the pages. NO_ZRTP,
            // NO_ROUTE and the branch below set it false, and after that a later disconnect of the
            // same stored intent skips this block.
            if (csc_intent.getBooleanExtra(CallActivity.IntentExtra.AUTO_CLOSE.key, true)) {
                boolean stay_open = false;
                String status;
                // Maps the SIP status to localized text. OK, DECLINE and REQUEST_TERMINATED keep
                // the screen open. Any status not listed shows its text followed by its numeric
                // code in parentheses.
                switch (call.getSIPStatus()) {
                    case OK:
                        status = context.getString(R.string.call_sip_code200);
                        stay_open = true;
                        break;
                    case DECLINE:
                        status = context.getString(R.string.call_sip_code603);
                        stay_open = true;
                        break;
                    case NOT_FOUND:
                        status = context.getString(R.string.call_sip_code404);
                        stay_open = false;
                        break;
                    case BUSY_HERE:
                        status = context.getString(R.string.call_sip_code486);
                        stay_open = false;
                        break;
                    case RINGING:
                        status = context.getString(R.string.call_sip_code180);
                        stay_open = false;
                        break;
                    case REQUEST_TIMEOUT:
                        status = context.getString(R.string.call_sip_code408);
                        stay_open = false;
                        break;
                    case TEMPORARILY_UNAVAILABLE:
                        status = context.getString(R.string.call_sip_code480);
                        stay_open = false;
                        break;
                    case REQUEST_TERMINATED:
                        status = context.getString(R.string.call_sip_code487);
                        stay_open = true;
                        break;
                    case UNKNOWN:
                        status = "";
                        stay_open = false;
                        break;
                    default:
                        status = String.format("%s (%d)", call.getSIPStatusText(), call.getSIPStatus().getCode());
                        stay_open = false;
                }
                // A DISCONNECTING state always keeps the screen open. For example, BUSY_HERE while
                // DISCONNECTED closes it, while BUSY_HERE while DISCONNECTING keeps it open and
                // shows END_CALL after 2000 ms.
                stay_open = call.getState().equals(Call.State.DISCONNECTING) || stay_open;

                csc_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.CLOSING_CALL.key);
                csc_intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                csc_intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, context.getString(R.string.call_status_disconnected));
                csc_intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_ICON.key, CallActivity.CallStatusIcon.NONE.key);
                csc_intent.putExtra(CallActivity.IntentExtra.SAS_ICON.key, CallActivity.SasStatus.NONE.key);
                csc_intent.putExtra(CallActivity.IntentExtra.SAS_TEXT.key, status);
                // Writes the call time back as a long, using 0 when CallTimerTask never stored
                // one, so the closing pages always carry a value.
                csc_intent.putExtra(CallActivity.IntentExtra.CALL_TIMER.key, csc_intent.getLongExtra(CallActivity.IntentExtra.CALL_TIMER.key, 0));

                if (!stay_open) {
                    // AUTO_CLOSE false is broadcast together with the closing page, and it also
                    // stops any later disconnect event from running this block again for the same
                    // intent.
                    csc_intent.putExtra(CallActivity.IntentExtra.AUTO_CLOSE.key, false);
                    sendBroadcast(csc_intent);
                    engine.getMediaManager().teardownAudio();
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // After removal, the next getOrCreateIntent for this id creates a new
                            // empty intent.
                            callIntents.remove(callId);
                            engine.getMediaManager().teardownAudio();
                        }
                    }, 2000);
                } else {
                    // show the closing page now and the end page after a delay
                    sendBroadcast(csc_intent);
                    // The inner task needs an effectively final copy of status.
                    final String finalStatus = status;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // This update runs 2000 ms after the closing page and replaces it with
                            // END_CALL while keeping the same status text and call time.
                            csc_intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.END_CALL.key);
                            csc_intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, callId);
                            csc_intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, context.getString(R.string.call_status_disconnected));
                            csc_intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_ICON.key, CallActivity.CallStatusIcon.NONE.key);
                            csc_intent.putExtra(CallActivity.IntentExtra.SAS_ICON.key, CallActivity.SasStatus.NONE.key);
                            csc_intent.putExtra(CallActivity.IntentExtra.SAS_TEXT.key, finalStatus);
                            csc_intent.putExtra(CallActivity.IntentExtra.CALL_TIMER.key, csc_intent.getLongExtra(CallActivity.IntentExtra.CALL_TIMER.key, 0));

                            sendBroadcast(csc_intent);
                            callIntents.remove(callId);
                            engine.getMediaManager().teardownAudio();
                        }
                    }, 2000);
                }
            }
        }

        // --------------------------------------------------------------------

        /**
         * Handle events between the local and the remote endpoints.
         */
        @Override
        public void onZrtpProtocolEvent(final Call call, final ZrtpProtocolEvent event) {
            /* ZRTP Protocol Event */
            Log2.debug(TAG, String.format("ZRTP Protocol Event %s for call ID %d (%s)",
                    event.getName(), call.getId(), call.getRemoteUri()));
            Log2.debug(TAG, "+ acquire intentSemaphore 18 this might be interesting with 19"); //NON-NLS
            callLock.lock();
            try {
                final int call_id = call.getId();
                // All cases below change the same stored intent, so extras from earlier ZRTP
                // events stay in place.
                final Intent intent = getOrCreateIntent(call_id);
                switch (event) {

                    case GOING_SECURE:
                        intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                        intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                        if (call.isRemoteNameResolved()) {
                            intent.putExtra(CallActivity.IntentExtra.CALLERID_NAME.key, call.getRemoteName());
                        }
                        intent.putExtra(CallActivity.IntentExtra.CALLERID_NUMBER.key, call.getRemoteNumber());
                        intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, event.getName());
                        sendBroadcast(intent);
                        // If the user turned the speaker on, PRESSED_SPEAKER was stored by
                        // USER_TOGGLE_SPEAKER, and the speaker is switched on again here.
                        if (intent.getBooleanExtra(CallActivity.IntentExtra.PRESSED_SPEAKER.key, false)) {
                            useSpeakerLater(call, true);
                        }
                        break;
                    case SAS_RELAYED:
                        updateSasIcon(intent, call);
                        updateSasIcon(getOrCreateIntent(call_id), call);
                        // The SAS is shown in parentheses, for example "(ab12)".
                        intent.putExtra(CallActivity.IntentExtra.SAS_TEXT.key, String.format("(%s)", call.getSAS()));
                        sendBroadcast(intent);
                        break;
                    case SECURE:
                        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.ZRTP_SECURE, false);
                        final Timer t = new Timer();
                        // Starts the call clock right away and then every 1000 ms. It shares the
                        // stored intent so that handleDisconnect can read CALL_TIMER, and it stops
                        // itself once the call leaves CONFIRMED.
                        t.scheduleAtFixedRate(new CallTimerTask(call, intent, t, context, callLock), 0, 1000);
                        intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                        intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                        if (!call.getRemoteNumber().equals(call.getRemoteName())) {
                            intent.putExtra(CallActivity.IntentExtra.CALLERID_NAME.key, call.getRemoteName());
                        }
                        updateSasIcon(intent, call);
                        intent.putExtra(CallActivity.IntentExtra.CALLERID_NUMBER.key, call.getRemoteNumber());
                        intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, event.getName());
                        // For a CONFIRMED call, this replaces the status text set just above with
                        // the SECURE name and sets the secure icon.
                        updateCallStatusIcon(intent, call);
                        updateCallStatusIcon(getOrCreateIntent(call_id), call);

                        final String sas_text;
                        // When the peer is a trusted intermediary server, a fixed text is shown in
                        // place of the SAS.
                        if (call.isPeerMitm()) {
                            sas_text = context.getString(R.string.call_zrtp_secure_to_server);
                        } else {
                            sas_text = String.format("(%s)", call.getSAS());
                        }
                        intent.putExtra(CallActivity.IntentExtra.SAS_TEXT.key, sas_text);
                        intent.putExtra(CallActivity.IntentExtra.ENABLED_CALLINFO.key, true);
                        intent.putExtra(CallActivity.IntentExtra.CALL_TIMER_ACTIVE.key, true);
                        sendBroadcast(intent);
                        break;
                    // A call without ZRTP is shown as closing with an alert and AUTO_CLOSE false,
                    // so handleDisconnect does not replace these pages. The call is then closed,
                    // and the POPUP page follows 2000 ms later.
                    case NO_ZRTP:
                        intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                        intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.CLOSING_CALL.key);
                        if (!call.getRemoteNumber().equals(call.getRemoteName())) {
                            intent.putExtra(CallActivity.IntentExtra.CALLERID_NAME.key, call.getRemoteName());
                        }
                        intent.putExtra(CallActivity.IntentExtra.CALLERID_NUMBER.key, call.getRemoteNumber());
                        intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, context.getString(R.string.call_status_disconnected));
                        intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_ICON.key, CallActivity.CallStatusIcon.NONE.key);
                        intent.putExtra(CallActivity.IntentExtra.SAS_ICON.key, CallActivity.SasStatus.NONE.key);
                        intent.putExtra(CallActivity.IntentExtra.SAS_TEXT.key, context.getString(R.string.call_error_no_zrtp_title));
                        intent.putExtra(CallActivity.IntentExtra.ALERT_TITLE.key, context.getString(R.string.call_error_no_zrtp_title));
                        intent.putExtra(CallActivity.IntentExtra.ALERT_MESSAGE.key, context.getString(R.string.call_error_no_zrtp_text));
                        intent.putExtra(CallActivity.IntentExtra.AUTO_CLOSE.key, false);
                        sendBroadcast(intent);
                        // The close happens while callLock is held, and its result is only logged.
                        final int cval = call.close();
                        Log2.debug(TAG, String.format(
                                "onZrtpProtoclEvent: NO_ZRTP Call close for call %d with result %d", call_id, cval));
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                callLock.lock();
                                try {
                                    intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.POPUP.key);
                                    sendBroadcast(intent);
                                } finally {
                                    callLock.unlock();
                                }
                            }
                        }, 2000);
                        break;
                    // Like NO_ZRTP, but with the not-secure icon, and POPUP is broadcast both at
                    // once and again after 2000 ms.
                    case NO_ROUTE:
                        intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                        intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.CLOSING_CALL.key);
                        if (!call.getRemoteNumber().equals(call.getRemoteName())) {
                            intent.putExtra(CallActivity.IntentExtra.CALLERID_NAME.key, call.getRemoteName());
                        }
                        intent.putExtra(CallActivity.IntentExtra.CALLERID_NUMBER.key, call.getRemoteNumber());
                        intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, context.getString(R.string.call_status_disconnected));
                        intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_ICON.key, CallActivity.CallStatusIcon.CALL_NOT_SECURE.key);
                        intent.putExtra(CallActivity.IntentExtra.SAS_ICON.key, CallActivity.SasStatus.NONE.key);
                        intent.putExtra(CallActivity.IntentExtra.SAS_TEXT.key, context.getString(R.string.call_error_no_route_title));
                        intent.putExtra(CallActivity.IntentExtra.ALERT_TITLE.key, context.getString(R.string.call_error_no_route_title));
                        intent.putExtra(CallActivity.IntentExtra.ALERT_MESSAGE.key, context.getString(R.string.call_error_no_route_text));
                        intent.putExtra(CallActivity.IntentExtra.AUTO_CLOSE.key, false);
                        sendBroadcast(intent);
                        intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.POPUP.key);
                        sendBroadcast(intent);
                        final int cval2 = call.close();
                        Log2.debug(TAG, String.format(
                                "onZrtpProtoclEvent: NOROUTE Call close for call %d with result %d", call_id, cval2));
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log2.debug(TAG, "+ acquire intentSemaphore 19 this might be interesting with 18"); //NON-NLS
                                callLock.lock();
                                try {
                                    intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.POPUP.key);
                                    sendBroadcast(intent);
                                } finally {
                                    Log2.debug(TAG, "- release intentSemaphore 19 this might be interesting with 18"); //NON-NLS
                                    callLock.unlock();
                                }
                            }
                        }, 2000);
                        break;
                    default:
                        break;
                }
            } finally {
                Log2.debug(TAG, "- release intentSemaphore 18 this might be interesting with 19"); //NON-NLS
                callLock.unlock();
            }
        }

        // --------------------------------------------------------------------

        private static void updateSasIcon(final Intent intent, final ZrtpInfoProvider provider) {
            // With no SAS, the icon is NONE. A VERIFIED or NOT_VERIFIED status gives GREEN, and
            // any other verification status gives RED.
            if (provider.getSAS() == null || "".equals(provider.getSAS())) { //NON-NLS
                intent.putExtra(CallActivity.IntentExtra.SAS_ICON.key, CallActivity.SasStatus.NONE.key);
            } else if (provider.getSasVerificationStatus().equals(Call.ZrtpVerificationResult.VERIFIED) ||
                    provider.getSasVerificationStatus().equals(Call.ZrtpVerificationResult.NOT_VERIFIED)) {
                intent.putExtra(CallActivity.IntentExtra.SAS_ICON.key, CallActivity.SasStatus.GREEN.key);
            } else {
                intent.putExtra(CallActivity.IntentExtra.SAS_ICON.key, CallActivity.SasStatus.RED.key);
            }
        }

        // --------------------------------------------------------------------

        /**
         * Update Intent extras in order to update the Call Status Icon.
         * Secure icon and status text only if Call.State.CONFIRMED.
         */
        private static void updateCallStatusIcon(final Intent intent, final Call call) {
            // For a CONFIRMED call this also overwrites CALL_STATUS_TEXT, so any text a caller set
            // before calling it is replaced.
            if (call.getState() != Call.State.CONFIRMED) {
                intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_ICON.key, CallActivity.CallStatusIcon.NONE.key);
            } else {
                intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_ICON.key, CallActivity.CallStatusIcon.CALL_SECURE.key);
                intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, ZrtpProtocolEvent.SECURE.getName());
            }
        }

        // --------------------------------------------------------------------

        /**
         * Handle ZRTP security events of the call.
         */
        @Override
        public void onZrtpSecurityEvent(final Call call, final ZrtpSecurityEvent event) {
            /* ZRTP Security Event */
            Log2.debug(TAG, String.format("Call %d ZRTP security event %s", call.getId(), event.getName()));
            Log2.debug(TAG, "+ acquire intentSemaphore 20"); //NON-NLS
            callLock.lock();
            try {
                final Intent intent = getOrCreateIntent(call.getId());
                switch (event) {

                    // All six events take the same alarm path: stop every sound, play the warning
                    // once, show ALARM with the explanatory SAS icons, and vibrate WARNING.
                    case MITM_WARNING:
                    case SASHASH_WRONG_SIGNATURE:
                    case WRONG_MESSAGE_HMAC:
                    case PROTOCOL_ERROR:
                    case WRONG_SIGNALING_HASH:
                    case AB_WARNING:
                        SoundPlayer.getInstance().stopAll();
                        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.ZRTP_MITM_WARNING, false);
                        intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                        intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.ALARM.key);
                        intent.putExtra(CallActivity.IntentExtra.ALERT_TITLE.key, context.getString(R.string.call_alert_possible_attack));
                        intent.putExtra(CallActivity.IntentExtra.ALERT_MESSAGE.key, context.getString(R.string.call_alert_possible_attack_text));
                        intent.putExtra(CallActivity.IntentExtra.SHOW_SAS_EXPLANATORY_ICONS.key, true);
                        sendBroadcast(intent);
                        feedback.vibrate(VibrationHelper.VibrationPattern.WARNING);
                        break;
                    case PEER_VERIFICATION:
                        intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                        // These PAGE and CALL_ID values are overwritten below before the single
                        // broadcast, so the screen opens PEER_VERIFICATION with the status icon
                        // and CONFIRMED text already set.
                        intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                        updateCallStatusIcon(intent, call);
                        intent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, Call.State.CONFIRMED.getName());
                        intent.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                        intent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.PEER_VERIFICATION.key);
                        intent.putExtra(CallActivity.IntentExtra.PEER_URL.key, call.getRemoteUri());
                        intent.putExtra(CallActivity.IntentExtra.SAS_TEXT1.key, call.getSAS1());
                        intent.putExtra(CallActivity.IntentExtra.SAS_TEXT2.key, call.getSAS2());
                        sendBroadcast(intent);
                        feedback.vibrate(VibrationHelper.VibrationPattern.ATTENTION);
                        // For a risky peer, ZRTP_WARNING plays now and then every 20000 ms. The
                        // timer is stored under the call id, so SAS match, SAS no-match or
                        // handleDisconnect can stop it.
                        if (call.isRisky()) {
                            final TimerTask attention = new TimerTask() {
                                @Override
                                public void run() {
                                    SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.ZRTP_WARNING, false);
                                }
                            };
                            final Timer attentionTimer = new Timer();
                            attentionTimer.scheduleAtFixedRate(attention, 0, 20000);
                            callTimers.put(call.getId(), attentionTimer);
                        }
                        break;
                    default:
                        break;
                }
            } finally {
                Log2.debug(TAG, "- release intentSemaphore 20"); //NON-NLS
                callLock.unlock();
            }
        }

        // --------------------------------------------------------------------

        @Override
        public void callMediaStateChanged(final Call call, final CallMediaStateEvent event) {
            Log2.debug(TAG, "+ acquire intentSemaphore 21"); //NON-NLS
            callLock.lock();
            try {
                final Intent hold_intent = getOrCreateIntent(call.getId());
                // Starts from the engine's hold state. The cases below then set it explicitly for
                // the events they handle.
                hold_intent.putExtra(CallActivity.IntentExtra.PRESSED_HOLD.key, call.isHeld());
                switch (event) {
                    case LOCAL_HOLD:
                        hold_intent.putExtra(CallActivity.IntentExtra.SAS_ICON.key, CallActivity.SasStatus.NONE.key);
                        hold_intent.putExtra(CallActivity.IntentExtra.SAS_TEXT.key, context.getString(R.string.call_onhold_local));
                        hold_intent.putExtra(CallActivity.IntentExtra.PRESSED_HOLD.key, true);
                        // After a local hold the button stays enabled so the user can resume the
                        // call.
                        hold_intent.putExtra(CallActivity.IntentExtra.ENABLED_HOLD.key, true);
                        sendBroadcast(hold_intent);
                        break;
                    case REMOTE_HOLD:
                        hold_intent.putExtra(CallActivity.IntentExtra.SAS_ICON.key, CallActivity.SasStatus.NONE.key);
                        hold_intent.putExtra(CallActivity.IntentExtra.SAS_TEXT.key, context.getString(R.string.call_onhold_remote));
                        hold_intent.putExtra(CallActivity.IntentExtra.PRESSED_HOLD.key, true);
                        // After a remote hold the button is disabled, because only the remote side
                        // can resume.
                        hold_intent.putExtra(CallActivity.IntentExtra.ENABLED_HOLD.key, false);
                        sendBroadcast(hold_intent);
                        held_by_remote = true;
                        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.ZRTP_CLEAN, false);
                        break;
                    case ACTIVE:
                        // The SAS icon and text come back only when the call has a SAS.
                        if (!"".equals(call.getSAS())) { //NON-NLS
                            updateSasIcon(hold_intent, call);
                            hold_intent.putExtra(CallActivity.IntentExtra.SAS_TEXT.key, String.format("(%s)", call.getSAS()));
                        }
                        hold_intent.putExtra(CallActivity.IntentExtra.PRESSED_HOLD.key, false);
                        hold_intent.putExtra(CallActivity.IntentExtra.ENABLED_HOLD.key, true);
                        sendBroadcast(hold_intent);
                        if (held_by_remote) {
                            held_by_remote = false;
                            SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.ZRTP_SECURE, false);
                        }
                        break;
                    default:
                        break;
                }
            } finally {
                Log2.debug(TAG, "- release intentSemaphore 21"); //NON-NLS
                callLock.unlock();
            }
        }

        /**
         * Called on the incoming handler by the service's delayed hangup task and by
         * HangupTimerTask.
         */
        public final void resetFeedback() {
            feedback.cancelVibration();

        }

    }

    /**
     * Sends the elapsed call time every tick while the call stays CONFIRMED, and cancels its own
     * Timer on the first tick in any other state.
     */
    private static final class CallTimerTask extends TimerTask {
        private final Call call;
        private final Intent intent;
        private final Timer timer;
        private final Context context;
        private final Lock callLock;
        /**
         * Measured from when the task is built, which is when the SECURE event arrives, not when
         * the call connected.
         */
        private final long startTime = System.currentTimeMillis();

        public CallTimerTask(final Call c, final Intent i, final Timer t, final Context applicationContext, final Lock l) {
            call = c;
            intent = i;
            timer = t;
            context = applicationContext;
            callLock = l;
        }

        @Override
        public final void run() {
            final Call.State state = call.getState();
            if (state.equals(Call.State.CONFIRMED)) {
                // Integer division drops the remainder. For example, 61500 ms after the start it
                // gives 61 seconds, and the first tick at delay 0 gives 0.
                final long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
                // Each tick sends a separate small intent holding only the timer extras, so the
                // full stored state is not sent every second.
                final Intent call_timer = new Intent(CallActivity.UPDATE_VIEW_ACTION, null, context, CallActivity.class);
                call_timer.putExtra(CallActivity.IntentExtra.CALL_ID.key, call.getId());
                call_timer.putExtra(CallActivity.IntentExtra.CALL_TIMER_ACTIVE.key, true);
                call_timer.putExtra(CallActivity.IntentExtra.CALL_TIMER.key, elapsedSeconds);
                LocalBroadcastManager.getInstance(context).sendBroadcast(call_timer);
                // The value is also kept in the stored call intent, where handleDisconnect reads
                // it for the closing pages. That intent is shared, so it is written under callLock.
                callLock.lock();
                try {
                    intent.putExtra(CallActivity.IntentExtra.CALL_TIMER.key, elapsedSeconds);
                } finally {
                    callLock.unlock();
                }
            } else {
                // After this the task never runs again, and a later CONFIRMED state does not
                // restart the clock.
                timer.cancel();
            }
        }

    }

    /***********************************************************************************************
     ***********************************************************************************************
     ***                                                                                         ***
     *** interfaces and enums for working with BroadcastReceiver Intents between UI and service  ***
     ***                                                                                         ***
     ***********************************************************************************************
     **********************************************************************************************/

    /**
     * Extra keys for service intents
     */
    public enum ExtraKey {
        /**
         * Keys are namespaced by KEY_PREFIX, e.g. CALL_ID is
         * "com.teltemex.cgphone.calls.CallService.call_id".
         */
        EVENT(String.format("%s.event", KEY_PREFIX)),
        CALL_ID(String.format("%s.call_id", KEY_PREFIX)),
        CALLERID_NAME(String.format("%s.callerid_name", KEY_PREFIX)),
        CALLERID_NUMBER(String.format("%s.callerid_number", KEY_PREFIX)),
        CALL_STATUS_TEXT(String.format("%s.call_status_text", KEY_PREFIX)),
        DIAL_STRING(String.format("%s.dial_string", KEY_PREFIX)),
        DTMF_DIGIT(String.format("%s.dtmf_digit", KEY_PREFIX));

        /**
         * The extra name used both by senders of service intents and in the stored intents.
         */
        public final String key;

        ExtraKey(final String key) {
            this.key = key;
        }
    }

    /***********************************************************************************************
     ***********************************************************************************************
     ***                                                                                         ***
     *** SERVICE ACTIONS                                                                         ***
     ***                                                                                         ***
     ***********************************************************************************************
     **********************************************************************************************/

    public enum ServiceAction {
        /**
         * Returned for missing or unknown actions, and handled as a no-op.
         */
        NONE(""),
        CALLERID_UPDATE(String.format("%s.callerid_update", KEY_PREFIX)),
        USER_ACCEPT(String.format("%s.user_accept", KEY_PREFIX)),
        USER_DIAL(String.format("%s.user_dial", KEY_PREFIX)),
        USER_HANGUP(String.format("%s.user_hangup", KEY_PREFIX)),
        USER_DEFLECT(String.format("%s.user_deflect", KEY_PREFIX)),
        USER_SAS_NOMATCH(String.format("%s.user_sas_nomatch", KEY_PREFIX)),
        USER_SAS_MATCH(String.format("%s.user_sas_match", KEY_PREFIX)),
        USER_SAS_UNVERIFY(String.format("%s.user_sas_unverify", KEY_PREFIX)),
        USER_ZRTP_INFO(String.format("%s.user_zrtp_info", KEY_PREFIX)),
        USER_TOGGLE_MUTE(String.format("%s.user_toggle_mute", KEY_PREFIX)),
        USER_TOGGLE_HOLD(String.format("%s.user_toggle_hold", KEY_PREFIX)),
        USER_TOGGLE_SPEAKER(String.format("%s.user_toggle_speaker", KEY_PREFIX)),
        USER_BACK_TO_MAIN(String.format("%s.user_back_to_main", KEY_PREFIX)),
        USER_DTMF(String.format("%s.user_dtmf", KEY_PREFIX)),
        INCOMING_CALL(String.format("%s.incoming_call", KEY_PREFIX)),
        REQUEST_UPDATE(String.format("%s.request_update", KEY_PREFIX)),
        GENERATE_DTMF(String.format("%s.generate_dtmf", KEY_PREFIX)),
        /**
         * The action string differs from the constant's name, so senders must use this action
         * field, for example the prefix followed by ".check_for_call".
         */
        CHECK_FOR_ACTIVE_CALL(String.format("%s.check_for_call", KEY_PREFIX));

        /**
         * Enum constants are created before static fields, so the lookup map is filled in the
         * static block below rather than in the constructor.
         */
        private static final Map<String, ServiceAction> byAction = new ConcurrentHashMap<String, ServiceAction>(
                values().length);

        static {
            for (final ServiceAction e : values()) {
                byAction.put(e.action, e);
            }
        }

        public final String action;

        ServiceAction(final String action) {
            this.action = action;
        }

        /**
         * Matches only the full action string. For example, the prefix followed by ".user_hangup"
         * gives USER_HANGUP, while "USER_HANGUP" or null gives NONE.
         */
        public static ServiceAction fromAction(final String action) {
            return action == null ? NONE
                    : byAction.containsKey(action) ? byAction.get(action) : NONE;
        }
    }

    /***********************************************************************************************
     ***********************************************************************************************
     ***                                                                                         ***
     *** DTMF Digits                                                                             ***
     ***                                                                                         ***
     ***********************************************************************************************
     **********************************************************************************************/

    public enum DtmfDigit {
        NONE(""),
        DTMF_0("0"),
        DTMF_1("1"),
        DTMF_2("2"),
        DTMF_3("3"),
        DTMF_4("4"),
        DTMF_5("5"),
        DTMF_6("6"),
        DTMF_7("7"),
        DTMF_8("8"),
        DTMF_9("9"),
        DTMF_A("A"),
        DTMF_B("B"),
        DTMF_C("C"),
        DTMF_D("D"),
        DTMF_ASTERISK("*"),
        DTMF_HASH("#");

        /**
         * Holds two keys per constant, its name and its digit, so the capacity passed here is only
         * an initial size.
         */
        private static final Map<String, DtmfDigit> byKey = new ConcurrentHashMap<String, DtmfDigit>(
                values().length);

        static {
            for (final DtmfDigit e : values()) {
                byKey.put(e.name(), e);
                byKey.put(e.digit, e);
            }
        }

        /**
         * The text sent to dialDtmf.
         */
        final String digit;

        DtmfDigit(final String digit) {
            this.digit = digit;
        }

        /**
         * For example, "#" and "DTMF_HASH" both give DTMF_HASH, and "x" gives NONE.
         */
        public static DtmfDigit fromDigit(final String data) {
            return data == null ? NONE
                    : byKey.containsKey(data) ? byKey.get(data) : NONE;
        }
    }
}
