package com.teltemex.cgphone.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorsarex.voipengine.LoopbackPeer;
import com.teltemex.cgphone.AppHost;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.ui.CallActivity;
import com.teltemex.cgphone.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private MainActivity main;
    private AppBootstrap bootstrap;
    private AudioManager audio;

    @Before
    public void start() {
        LoopbackPeer.setAutoAnswer(false);
        Dbg.p("build main");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dbg.p("provision");
        AppHost.awaitStart();
        Dbg.on();
        bootstrap = AppHost.provisionAccount("1721", "example.org", "secret", "1721", "Ann Tester");
        Dbg.p("provisioned");
        audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The screen the app opened last (Robolectric records it), built and shown. */
    private <T extends Activity> T opened(Class<T> screen) {
        final Intent[] next = new Intent[1];
        AppHost.await(() -> (next[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    private static int callId(Activity screen) {
        return screen.getIntent().getIntExtra(CallActivity.IntentExtra.CALL_ID.key, -1);
    }

    private static String text(Activity screen, int id) {
        final TextView view = screen.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private void awaitText(Activity screen, int id, int stringId) {
        final String expected = screen.getString(stringId);
        AppHost.await(() -> expected.equals(text(screen, id)));
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppHost.pump();
    }

    /** A finger on one of the call screen's toggle buttons, which flip themselves on touch. */
    private static void touch(Activity screen, int id) {
        final View view = screen.findViewById(id);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.pump();
    }

    private CallActivity dial() {
        click(main, R.id.keypad_1);
        click(main, R.id.keypad_0);
        click(main, R.id.keypad_7);
        click(main, R.id.dialpad_delete);
        click(main, R.id.keypad_0);
        assertEquals("100", text(main, R.id.dialpad_numberText));
        click(main, R.id.dialpad_dial_button);
        assertEquals("", text(main, R.id.dialpad_numberText));
        return opened(CallActivity.class);
    }

    @Test
    public void dialFromDialpadRingsConnectsSecuresAndHangsUp() {
        final CallActivity call = dial();
        awaitText(call, R.id.callview_call_status_text, R.string.call_status_calling);
        assertEquals("100", text(call, R.id.callview_callerid));
        assertTrue(AppHost.soundPlayed(R.raw.ringback));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        assertTrue(LoopbackPeer.answer(callId(call)));
        AppHost.await(() -> call.findViewById(R.id.callview_match_button) != null);
        assertTrue(AppHost.soundPlayed(R.raw.pickup));
        assertTrue(AppHost.soundPlayed(R.raw.zrtp_secure));
        click(call, R.id.callview_match_button);
        awaitText(call, R.id.callview_call_status_text, R.string.call_zrtp_secure);
        AppHost.await(() -> text(call, R.id.callview_call_timer).matches("00:0[1-9]"));

        click(call, R.id.callview_hangup_button);
        AppHost.await(() -> call.findViewById(R.id.callview_close_button) != null);
        AppHost.await(call::isFinishing);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
