/*
 * Maps short star codes, passed in as a label, to debug actions. Codes can show a help toast, play
 * or stop sounds through the shared SoundPlayer, play the default ringtone, or ask TestingService
 * to create or delete test data. Others open the call or chat screen with fixed demo values for
 * screenshots, or show keystore or device details. Codes that change data only send an action
 * string to TestingService, labels no case matches fall to the default branch and do nothing, and
 * the ringtone MediaPlayer shared by *105 and *105# is the handler's only mutable state.
 */
package com.teltemex.cgphone.contacts2;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.teltemex.cgphone.chat.ChatService;
import com.teltemex.cgphone.chat.db.ChatProvider;
import com.teltemex.cgphone.context.TestingService;
import com.teltemex.cgphone.keystore.KeystoreInteractor;
import com.teltemex.cgphone.keystore.KeystoreInteractorFactory;
import com.teltemex.cgphone.keystore2.LegacyKeyStore;
import com.teltemex.cgphone.keystore2.MarshmallowKeyStore;
import com.teltemex.cgphone.keystore2.PlainKeyStore;
import com.teltemex.cgphone.support.StringCallback;
import com.teltemex.cgphone.media.SoundPlayer;
import com.teltemex.cgphone.ui.CallActivity;
import com.teltemex.cgphone.ui.chat.ChatActivity;
import com.teltemex.cgphone.ui.chat.ChatView;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.event.ZrtpProtocolEvent;
import com.dorsarex.voipengine.util.SipUri;

/**
 * {@link StringCallback} implementation that runs debug and testing commands.
 */
public final class DebugCommandHandler implements StringCallback {
    private final Context context;
    /**
     * Player for the *105 test ringtone; it is null whenever none exists, so *105 creates at most
     * one and *105# releases it and clears the field.
     */
    private MediaPlayer ringtonePlayer = null;

    public DebugCommandHandler(Context context) {
        this.context = context;
    }

    @Override
    public final void accept(String label) {
        final int DURATION = Toast.LENGTH_LONG;

        switch (label) {
            // Both codes show the same help text listing the other codes.
            case "*0000":
            case "*4357":
                String message = "";
                message += "*100\t:\tPlays Hangup sound in cycle\n";
                message += "*100#\t:\tStops playing Hangup\n";
                message += "\n";
                message += "*110\t:\tCreates 500 test contacts\n";
                message += "*111\t:\tCreates 2000 test contacts\n";
                message += "*112\t:\tDeletes all test contacts\n";
                message += "\n";
                message += "*120\t:\tCreates test chats\n";
                message += "*121\t:\tDeletes test chats\n";
                message += "\n";
                message += "*130\t:\tCreates test call log\n";
                message += "*131\t:\tCreates 10 old call log entries\n";
                message += "\n";
                message += "*501\t:\tPrepares Dialpad for screenshots\n";
                message += "*502\t:\tShows call view for screenshot\n";
                message += "*503\t:\tShows chat view for screenshot\n";
                message += "*505\t:\tPrepares app for screenshots\n";
                message += "\n";
                message += "*555\t:\tCreates testing keypair\n";
                message += "*556\t:\tDeletes testing keypair";
                Toast.makeText(context, message, DURATION).show();
                break;

            case "*100":
                // Relies on SoundPlayer.initialize having run, since getInstance only returns the
                // stored instance; the looped play is tracked until *100# stops it, and a second
                // *100 while it plays is ignored.
                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.HANGUP, true);
                break;
            case "*100#":
                SoundPlayer.getInstance().stop(SoundPlayer.SoundEffect.HANGUP);
                break;

            case "*101":
                // These are one-shot plays that SoundPlayer does not track, so no stop code is
                // needed.
                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.ZRTP_ERROR, false);
                break;
            case "*102":
                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.ZRTP_MITM_WARNING, false);
                break;

            case "*105":
                // While a player exists a further *105 does nothing, so repeated presses never
                // stack players.
                if (ringtonePlayer == null) {
                    ringtonePlayer = MediaPlayer.create(context, Settings.System.DEFAULT_RINGTONE_URI);
                    // create gives null when the default ringtone is silent or cannot be played.
                    if (ringtonePlayer != null) {
                        ringtonePlayer.start();
                    }
                }
                break;
            case "*105#":
                if (ringtonePlayer != null) {
                    ringtonePlayer.stop();
                    // Releasing frees the native player, and clearing the field lets the next *105
                    // create a fresh one.
                    ringtonePlayer.release();
                    ringtonePlayer = null;
                }
                break;

            case "*110":
                // Each of these strings is only sent as an intent action; what it does is decided
                // inside TestingService.
                sendTestAction("testing.ACTION_CREATE_TEST_CONTACTS_500");
                break;
            case "*111":
                sendTestAction("testing.ACTION_CREATE_TEST_CONTACTS_2000");
                break;
            case "*112":
                sendTestAction("testing.ACTION_DELETE_TEST_CONTACTS");
                break;

            case "*120":
                sendTestAction("testing.ACTION_CREATE_TEST_CHATS");
                break;
            case "*121":
                sendTestAction("testing.ACTION_DELETE_TEST_CHATS");
                break;

            case "*130":
                sendTestAction("testing.ACTION_CREATE_TEST_CALL_LOG");
                break;
            case "*131":
                sendTestAction("testing.ACTION_CREATE_TEST_OLD_CALL_LOG");
                break;

            case "*555":
                sendTestAction("testing.ACTION_CREATE_TESTING_KEYPAIR");
                break;
            case "*556":
                sendTestAction("testing.ACTION_DELETE_TESTING_KEYPAIR");
                break;

            case "*7357":
                // Reports which KeystoreInteractor the factory picks on this device by checking
                // the result against three implementation classes, and falls back to "Unknown" for
                // any other.
                final KeystoreInteractorFactory factory = new KeystoreInteractorFactory(context);
                final KeystoreInteractor interactor = factory.createInteractor();
                final String type;
                if (interactor instanceof PlainKeyStore) {
                    type = "Dummy";
                } else if (interactor instanceof LegacyKeyStore) {
                    type = "pre Android 6";
                } else if (interactor instanceof MarshmallowKeyStore) {
                    type = "Android 6";
                } else {
                    type = "Unknown";
                }
                Toast.makeText(context, String.format("KeyStore interactor type: [%s]", type), DURATION).show();
                break;

            case "*501":
                sendTestAction("testing.ACTION_PREPARE_DIALPAD_FOR_SCREENSHOT");
                break;
            case "*502":
                // Opens the call screen with made-up call state so it can be captured without a
                // real call: a secure ZRTP status, green SAS, a running timer at 5 and every
                // control enabled. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be
                // an activity.
                final Intent callIntent = new Intent(context, CallActivity.class);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.putExtra(CallActivity.IntentExtra.PAGE.key, CallActivity.CallPage.MAIN.key);
                callIntent.putExtra(CallActivity.IntentExtra.CALLERID_NAME.key, "");
                callIntent.putExtra(CallActivity.IntentExtra.CALLERID_NUMBER.key, "1721");
                callIntent.putExtra(CallActivity.IntentExtra.CALL_ID.key, 1);
                callIntent.putExtra(CallActivity.IntentExtra.CALL_STATUS_ICON.key, CallActivity.CallStatusIcon.CALL_SECURE.key);
                callIntent.putExtra(CallActivity.IntentExtra.CALL_STATUS_TEXT.key, ZrtpProtocolEvent.SECURE_TO_SERVER.getName());
                callIntent.putExtra(CallActivity.IntentExtra.SAS_ICON.key, CallActivity.SasStatus.GREEN.key);
                callIntent.putExtra(CallActivity.IntentExtra.SAS_TEXT.key, "(orca atmosphere)");
                callIntent.putExtra(CallActivity.IntentExtra.CALL_TIMER.key, 5L);
                callIntent.putExtra(CallActivity.IntentExtra.CALL_TIMER_ACTIVE.key, true);
                callIntent.putExtra(CallActivity.IntentExtra.ENABLED_MUTE.key, true);
                callIntent.putExtra(CallActivity.IntentExtra.ENABLED_DTMF.key, true);
                callIntent.putExtra(CallActivity.IntentExtra.ENABLED_HOLD.key, true);
                callIntent.putExtra(CallActivity.IntentExtra.ENABLED_CALLINFO.key, true);
                callIntent.putExtra(CallActivity.IntentExtra.ENABLED_SPEAKER.key, true);
                context.startActivity(callIntent);
                break;
            case "*503":
                final Intent chatServiceIntent = new Intent(context, ChatService.class);
                // Starts ChatService with the skip-checks event before the chat screen is opened.
                chatServiceIntent.putExtra(ChatService.ExtraKey.EVENT.key, ChatService.ChatAction.SKIP_CHECKS.key);
                context.startService(chatServiceIntent);

                // Saves a draft under the same thread id and peer that the chat intent below
                // opens, so the screen has content for the screenshot.
                final EsimMessage draftMsg = new EsimMessage();
                draftMsg.setPeerUri(SipUri.parseSipAddress("sips:9043@testpbx.example"));
                draftMsg.setThreadId("sips:9043@testpbx.example");
                draftMsg.setMessageText("I also go to the ci");
                ChatProvider.saveDraft(context, draftMsg);
                final Intent chatIntent = new Intent(context, ChatActivity.class);
                chatIntent.putExtra(ChatView.ChatExtra.THREAD_ID.key, "sips:9043@testpbx.example");
                chatIntent.putExtra(ChatView.ChatExtra.PEER_URI.key, "sips:9043@testpbx.example");
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chatIntent);
                break;
            case "*505":
                sendTestAction("testing.ACTION_PREPARE_APP_FOR_SCREENSHOTS");
                break;

            case "*911":
                // Shows the Build device and product names in one toast.
                final String params = "DEVICE: [" + Build.DEVICE + "]\n" +
                        "PRODUCT: [" + Build.PRODUCT + "]";
                Toast.makeText(context, params, DURATION).show();
                break;
            default:
                break;
        }
    }

    /**
     * Starts TestingService with only an action and no extras; each call sends its own start
     * request.
     */
    private void sendTestAction(final String action) {
        final Intent testIntent = new Intent(context, TestingService.class);
        testIntent.setAction(action);
        context.startService(testIntent);
    }
}
