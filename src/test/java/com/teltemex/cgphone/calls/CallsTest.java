/*
 * Runs whole calls through the screens, with LoopbackPeer playing the far end. The dialpad on
 * MainActivity starts calls, and CallActivity and AlarmActivity are built from the intents the app
 * started. LoopbackPeer answers, calls in, hangs up or raises security events. The helpers chain
 * into the usual path: register provisions an account, dial types a number and opens the call
 * screen, confirmSas checks and accepts the short authentication string, and hangUp ends the call
 * and waits for its screen to finish. Because calls stay in the engine's registry from test to
 * test, noCallLeft ends any that are still up after each test.
 */
package com.teltemex.cgphone.calls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsarex.voipengine.Call;
import com.dorsarex.voipengine.LoopbackPeer;
import com.dorsarex.voipengine.event.ZrtpSecurityEvent;
import com.teltemex.cgphone.AppHost;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.contacts2.DebugCommandHandler;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.ui.AlarmActivity;
import com.teltemex.cgphone.ui.CallActivity;
import com.teltemex.cgphone.ui.MainActivity;
import com.teltemex.cgphone.ui.components.ColorSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** Calls end to end: the dialpad and call screens, CallService, the engine and the far end. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Expected vibration pattern for an incoming ring: a leading 0 wait, then alternating on and
     * off lengths in milliseconds, as Vibrator patterns are laid out.
     */
    private static final long[] RING = {0, 100, 100, 300, 100, 100, 300, 100, 100, 100, 300, 300, 100, 100, 300,
            300, 100, 300, 100, 100, 700};
    private MainActivity main;
    private AppBootstrap bootstrap;
    private AudioManager audio;
    private Vibrator vibrator;

    @Before
    public void start() {
        // With auto-answer off, the far end answers only when a test calls LoopbackPeer.answer, so
        // ringing states can be checked first.
        LoopbackPeer.setAutoAnswer(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bootstrap = AppHost.awaitStart();
        audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Calls live on in the engine's registry from test to test: the far end ends any left up. */
    @After
    public void noCallLeft() {
        for (Call call : bootstrap.engine.getCalls()) {
            LoopbackPeer.hangUp(call.getId());
        }
        // Waits until the engine counts no active call, so the next test starts with none.
        AppHost.await(() -> bootstrap.engine.numActiveCalls() == 0);
    }

    private void register() {
        AppHost.provisionAccount("1721", "example.org", "secret", "1721", "Ann Tester");
    }

    /** The screen the app opened last (Robolectric only records it), built and shown as Android would. */
    private static <T extends Activity> ActivityController<T> launched(Class<T> screen) {
        // A one-element array lets the lambda keep the intent it found.
        final Intent[] next = new Intent[1];
        // Each poll removes the next recorded start. Intents for other screens are taken and
        // dropped until one for the wanted screen appears.
        AppHost.await(() -> (next[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        // The screen is built from that same intent, so its extras, such as the call id, are the
        // ones the app sent.
        return Robolectric.buildActivity(screen, next[0]).setup();
    }

    private static <T extends Activity> T opened(Class<T> screen) {
        return launched(screen).get();
    }

    private static int callId(Activity screen) {
        // Returns -1 when the intent carries no call id.
        return screen.getIntent().getIntExtra(CallActivity.IntentExtra.CALL_ID.key, -1);
    }

    private static CharSequence text(Activity screen, int id) {
        final TextView view = screen.findViewById(id);
        // Returns null while the view is not in the current layout, so awaitText and awaitView can
        // keep polling while the screen changes layout.
        return view == null ? null : view.getText();
    }

    private static void awaitText(Activity screen, int id, String expected) {
        AppHost.await(() -> text(screen, id) != null && expected.equals(text(screen, id).toString()));
    }

    private static void awaitView(Activity screen, int id) {
        AppHost.await(() -> screen.findViewById(id) != null);
    }

    private static void click(Activity screen, int id) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // button that does nothing. The pump then runs the work the click posted.
        assertTrue(screen.findViewById(id).performClick());
        AppHost.pump();
    }

    /** A finger on one of the call screen's toggle buttons, which flip themselves on touch. */
    private static void touch(Activity screen, int id) {
        final View view = screen.findViewById(id);
        // Down and up at the same point, because these buttons react to touch events rather than
        // to clicks.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.pump();
    }

    private CallActivity dial(String number) {
        for (char digit : number.toCharArray()) {
            // Buttons are looked up by the name keypad_ plus the character, so dial takes digit
            // strings only.
            click(main, main.getResources().getIdentifier("keypad_" + digit, "id", main.getPackageName()));
        }
        click(main, R.id.dialpad_dial_button);
        assertEquals("", text(main, R.id.dialpad_numberText).toString());
        assertFalse(main.findViewById(R.id.dialpad_dial_button).isEnabled());
        return opened(CallActivity.class);
    }

    /** The call has gone secure: the SAS is shown to compare, and the user says it matches. */
    private static void confirmSas(CallActivity call) {
        awaitView(call, R.id.callview_match_button);
        // Both SAS words on screen must equal the ones the engine holds for this call.
        assertEquals(Call.getCallById(callId(call)).getSAS1(), text(call, R.id.callview_verification_sas1).toString());
        assertEquals(Call.getCallById(callId(call)).getSAS2(), text(call, R.id.callview_verification_sas2).toString());
        click(call, R.id.callview_match_button);
        // Confirming the match switches the status to the ZRTP secure text. The SAS line then
        // shows the whole SAS in parentheses, with a green dot beside it.
        awaitText(call, R.id.callview_call_status_text, call.getString(R.string.call_zrtp_secure));
        assertTrue(Call.getCallById(callId(call)).isSasVerified());
        assertEquals("(" + Call.getCallById(callId(call)).getSAS() + ")", text(call, R.id.callview_sas_text).toString());
        assertEquals(R.drawable.green_dot, shadowOf(((ImageView) call.findViewById(R.id.callview_sas_icon))
                .getDrawable()).getCreatedFromResId());
    }

    private CallActivity connectedCall() {
        register();
        final CallActivity call = dial("100");
        // The far end answers, after which the call goes secure and confirmSas can run.
        assertTrue(LoopbackPeer.answer(callId(call)));
        confirmSas(call);
        return call;
    }

    private static void hangUp(CallActivity call) {
        click(call, R.id.callview_hangup_button);
        // The close button appears once the call has ended, and the screen then finishes by
        // itself.
        awaitView(call, R.id.callview_close_button);
        AppHost.await(call::isFinishing);
    }

    @Test
    public void dialFromDialpadRingsConnectsSecuresAndHangsUp() {
        register();
        // Typing 1 and 7 and then deleting once leaves 1, which dial extends with 00 to call 100.
        click(main, R.id.keypad_1);
        click(main, R.id.keypad_7);
        click(main, R.id.dialpad_delete);
        assertEquals("1", text(main, R.id.dialpad_numberText).toString());
        final CallActivity call = dial("00");
        awaitText(call, R.id.callview_call_status_text, call.getString(R.string.call_status_calling));
        assertEquals("100", text(call, R.id.callview_callerid).toString());
        // Ringback plays while the far end has not yet answered.
        assertTrue(AppHost.soundPlayed(R.raw.ringback));

        assertTrue(LoopbackPeer.answer(callId(call)));
        confirmSas(call);
        assertTrue(AppHost.soundPlayed(R.raw.pickup));
        assertTrue(AppHost.soundPlayed(R.raw.zrtp_secure));
        // The timer must show between one and nine seconds, so it counts up from the moment of
        // connecting.
        AppHost.await(() -> text(call, R.id.callview_call_timer).toString().matches("00:0[1-9]"));
        hangUp(call);
        // After a normal end, the SAS line holds the text for SIP code 200.
        assertEquals(call.getString(R.string.call_sip_code200), text(call, R.id.callview_sas_text).toString());
    }

    @Test
    public void dialpadKeysStillTypeAfterTheMainScreenIsRecreated() {
        final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreating the main screen checks that the dialpad keys are bound to the new views.
        screen.recreate();
        AppHost.pump();
        click(screen.get(), R.id.keypad_1);
        assertEquals("1", text(screen.get(), R.id.dialpad_numberText).toString());
    }

    @Test
    public void callEndStopsEverySoundLeftLooping() {
        final DebugCommandHandler debug = new DebugCommandHandler(main);
        // The hangup sound is started through the debug command before any call.
        debug.accept("*100");
        assertTrue(AppHost.soundPlayed(R.raw.hangup));
        hangUp(connectedCall());
        AppHost.loadSounds();
        // Once the end of the call has stopped all sounds, the looped one starts again.
        AppHost.await(() -> {
            debug.accept("*100");
            return AppHost.soundPlayed(R.raw.hangup);
        });
        debug.accept("*100#");
    }

    @Test
    public void incomingCallRingsWithCallerIdAndIsAccepted() {
        register();
        // callIn returns the id of the new incoming call, used later to hang it up from the far
        // end.
        final int id = LoopbackPeer.callIn("sip:200@example.org");
        final ActivityController<CallActivity> screen = launched(CallActivity.class);
        final CallActivity call = screen.get();
        awaitView(call, R.id.callview_accept_button);
        final Spanned callerId = (Spanned) text(call, R.id.callview_callerid);
        assertEquals("+200", callerId.toString());
        // "+200" has four characters, so the first ColorSpan over them must end at the end of the
        // text, colouring the whole caller id.
        assertEquals(callerId.length(), callerId.getSpanEnd(callerId.getSpans(0, 4, ColorSpan.class)[0]));
        assertEquals(call.getString(R.string.call_status_incoming), text(call, R.id.callview_call_status_text).toString());
        assertTrue(AppHost.soundPlayed(R.raw.ringtone));
        // While the call is incoming, the vibrator runs the RING pattern.
        assertArrayEquals(RING, shadowOf(vibrator).getPattern());
        assertTrue(shadowOf(vibrator).isVibrating());

        click(call, R.id.callview_accept_button);
        confirmSas(call);
        assertTrue(shadowOf(vibrator).isCancelled());
        assertTrue(AppHost.soundPlayed(R.raw.pickup));
        // The latest wake lock is the one checked: it must be held during the call and released
        // once the call screen is destroyed.
        final PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpu.isHeld());
        // The phone is at the ear, so the proximity sensor has turned the screen off.
        shadowOf((PowerManager) call.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // The far end hangs up while the screen is off.
        assertTrue(LoopbackPeer.hangUp(id));
        awaitView(call, R.id.callview_close_button);
        assertTrue(AppHost.soundPlayed(R.raw.hangup));
        AppHost.await(call::isFinishing);
        // The call screen is taken through pause, stop and destroy, after which the CPU lock must
        // no longer be held.
        screen.pause().stop().destroy();
        assertFalse(cpu.isHeld());
    }

    @Test
    public void incomingCallDeclined() {
        register();
        // A caller id in display-name form, with a quoted name before the address in angle
        // brackets.
        final int id = LoopbackPeer.callIn("\"Bob\" <sip:200@example.org>");
        final CallActivity call = opened(CallActivity.class);
        awaitView(call, R.id.callview_hangup_button);
        // Hanging up an incoming call that was never answered declines it, and the SAS line shows
        // SIP code 603.
        hangUp(call);
        assertEquals(call.getString(R.string.call_sip_code603), text(call, R.id.callview_sas_text).toString());
        assertTrue(Call.getCallById(id).isTerminated());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void outgoingCallCancelledWhileRinging() {
        register();
        final CallActivity call = dial("100");
        awaitText(call, R.id.callview_call_status_text, call.getString(R.string.call_status_calling));
        hangUp(call);
        // Cancelling while the far end rings shows SIP code 487.
        assertEquals(call.getString(R.string.call_sip_code487), text(call, R.id.callview_sas_text).toString());
        assertTrue(Call.getCallById(callId(call)).isTerminated());
    }

    @Test
    public void launcherBringsBackTheScreenOfACallInProgress() {
        final Intent launcher = main.getPackageManager().getLaunchIntentForPackage(main.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        AppHost.pump();
        Intent started;
        // Drains every start recorded so far: with no call in progress, none of them may be the
        // call screen.
        while ((started = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            assertFalse(CallActivity.class.getName().equals(started.getComponent().getClassName()));
        }

        final CallActivity call = connectedCall();
        // The same launcher intent, now with a secure call up, must open the call screen for that
        // call id.
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        final CallActivity back = opened(CallActivity.class);
        assertEquals(callId(call), callId(back));
        awaitText(back, R.id.callview_call_status_text, back.getString(R.string.call_zrtp_secure));
        hangUp(back);
    }

    @Test
    public void inCallControlsHoldMuteSpeakerDtmfAndInfo() {
        final CallActivity call = connectedCall();
        final int id = callId(call);
        final View hold = call.findViewById(R.id.callview_hold);
        touch(call, R.id.callview_hold);
        // Holding shows the local-hold text on the SAS line and keeps the hold button pressed.
        awaitText(call, R.id.callview_sas_text, call.getString(R.string.call_onhold_local));
        assertTrue(hold.isPressed());
        touch(call, R.id.callview_hold);
        // Resuming puts the parenthesised SAS back, so the text starts with an opening
        // parenthesis.
        AppHost.await(() -> !hold.isPressed() && text(call, R.id.callview_sas_text).toString().startsWith("("));

        touch(call, R.id.callview_mute);
        // Mute must change both the engine's call state and the pressed state of the button.
        AppHost.await(() -> Call.getCallById(id).isMuted() && call.findViewById(R.id.callview_mute).isPressed());
        touch(call, R.id.callview_mute);
        AppHost.await(() -> !Call.getCallById(id).isMuted() && !call.findViewById(R.id.callview_mute).isPressed());

        touch(call, R.id.callview_speaker);
        // The speaker button works through the audio manager's speakerphone setting.
        AppHost.await(audio::isSpeakerphoneOn);
        assertTrue(call.findViewById(R.id.callview_speaker).isPressed());
        touch(call, R.id.callview_speaker);
        AppHost.await(() -> !audio.isSpeakerphoneOn());
        assertFalse(call.findViewById(R.id.callview_speaker).isPressed());

        click(call, R.id.callview_dtmf);
        awaitView(call, R.id.keypad_5);
        click(call, R.id.keypad_5);
        click(call, R.id.keypad_hash);
        // The DTMF digits reach the far end as 5#, are echoed in the number field and play their
        // tones.
        AppHost.await(() -> "5#".equals(LoopbackPeer.getDtmfDigits(id)));
        assertEquals("5#", text(call, R.id.dialpad_numberText).toString());
        assertTrue(AppHost.soundPlayed(R.raw.dtmf_5) && AppHost.soundPlayed(R.raw.dtmf_hash));
        // Back returns to the in-call controls, where the info button is.
        click(call, R.id.callview_back_button);
        awaitView(call, R.id.callview_info);

        click(call, R.id.callview_info);
        awaitView(call, R.id.callview_info_cipher);
        // The info page shows the far end's client id, the SAS type name and the negotiated
        // cipher, hash and key exchange.
        assertEquals(LoopbackPeer.CLIENT_ID, text(call, R.id.callview_info_peer_endpoint).toString());
        assertEquals(Call.getCallById(id).getSASName(), text(call, R.id.callview_info_sas_type).toString());
        assertEquals("AES-256", text(call, R.id.callview_info_cipher).toString());
        assertEquals("SHA-384", text(call, R.id.callview_info_hash).toString());
        assertEquals("EC-384", text(call, R.id.callview_info_key_exchange).toString());
        assertTrue(text(call, R.id.callview_info_secure_since).toString().startsWith("Secure since "));
        click(call, R.id.callview_back_button);
        awaitView(call, R.id.callview_hold);
        hangUp(call);
    }

    @Test
    public void sasNoMatchEndsCallAndAlarmShowsWhy() {
        register();
        final CallActivity call = dial("100");
        assertTrue(LoopbackPeer.answer(callId(call)));
        awaitView(call, R.id.callview_nomatch_button);
        click(call, R.id.callview_nomatch_button);
        // Rejecting the SAS ends the call, finishes the call screen and opens the alarm screen,
        // which tells the user to check the SAS.
        final AlarmActivity alarm = opened(AlarmActivity.class);
        assertTrue(call.isFinishing());
        assertTrue(Call.getCallById(callId(call)).isTerminated());
        assertEquals(alarm.getString(R.string.call_alert_check_sas), text(alarm, R.id.alarmview_medium_text).toString());
    }

    @Test
    public void securityEventOpensAlarmWhoseButtonHangsUp() {
        final CallActivity call = connectedCall();
        // The far end raises a MITM warning on a call already confirmed as secure.
        assertTrue(LoopbackPeer.raiseSecurityEvent(callId(call), ZrtpSecurityEvent.MITM_WARNING));
        final AlarmActivity alarm = opened(AlarmActivity.class);
        assertTrue(call.isFinishing());
        assertTrue(AppHost.soundPlayed(R.raw.zrtp_mitmwarning));
        assertEquals(alarm.getString(R.string.call_alert_possible_attack), text(alarm, R.id.alarmview_medium_text).toString());
        assertEquals(alarm.getString(R.string.call_alert_possible_attack_text), text(alarm, R.id.alarmview_small_text).toString());
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.alarmview_sas_icons).getVisibility());
        // Closing the alarm also ends the call, which terminates asynchronously, hence the wait.
        click(alarm, R.id.alarmview_close_button);
        assertTrue(alarm.isFinishing());
        AppHost.await(() -> Call.getCallById(callId(call)).isTerminated());
    }

    @Test
    public void accountStatusFollowsRegistrationAndDialWaitsForIt() {
        final TextView status = main.findViewById(R.id.dialpad_account_status);
        assertEquals("", status.getText().toString());
        // Before registration, the status text is empty and shows the unregistered icon.
        assertEquals(R.drawable.ic_account_unregistered, shadowOf(status.getCompoundDrawables()[0]).getCreatedFromResId());
        // Drains earlier starts, so the null check below only sees what pressing dial starts.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            continue;
        }
        click(main, R.id.keypad_1);
        click(main, R.id.dialpad_dial_button);
        // With no registered account, dial opens no call screen and starts no call.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertEquals(0, bootstrap.engine.numActiveCalls());
        register();
        AppHost.await(() -> "1721@example.org".equals(status.getText().toString()));
        assertEquals(R.drawable.ic_account_registered, shadowOf(status.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void audioFocusHeldForCallsAndGivenBackWithVolume() {
        // Voice-call volume is set to 1 before the call and must still be 1 after focus is lost
        // and regained.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        final CallActivity call = connectedCall();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // The listener from the last focus request is called directly to simulate focus changes.
        final AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        final View hold = call.findViewById(R.id.callview_hold);
        // A transient focus loss puts the call on hold, and regaining focus resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHost.await(hold::isPressed);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.await(() -> !hold.isPressed());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // A second call comes in while the first is up, and is then accepted and ended.
        final int second = LoopbackPeer.callIn("sip:200@example.org");
        final CallActivity waiting = opened(CallActivity.class);
        awaitView(waiting, R.id.callview_accept_button);
        click(waiting, R.id.callview_accept_button);
        confirmSas(waiting);
        hangUp(waiting);
        final long ended = System.currentTimeMillis();
        // Half a second passes after the second call ends, so any focus release tied to that end
        // would have happened.
        AppHost.await(() -> System.currentTimeMillis() > ended + 500);
        // Focus is still held, because the first call is up.
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        hangUp(call);
        assertTrue(Call.getCallById(second).isTerminated());
        // Ending the last call gives focus back and returns the mode to normal, with the speaker
        // off and no vibration.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
