/*
 * Drives the chat feature end to end under Robolectric against a loopback peer that can send,
 * refuse or confirm messages. Each test starts with a main screen and an account that is
 * provisioned and online. Tests then open chat screens, the threads tab or the new-message picker
 * by starting intents and waiting for them. State is read back through the chat content provider
 * (message states, unread counts, drafts) and through the shadows of dialogs, notifications and
 * media players. Every activity controller goes into one list so teardown can close it, and
 * teardown also restores the loopback peer's defaults for the next test.
 */
package com.teltemex.cgphone.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarex.settings.SettingsTransaction;
import com.dorsarex.voipengine.LoopbackPeer;
import com.dorsarex.voipengine.VoIpEngine;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.util.SipUri;
import com.teltemex.cgphone.AppHost;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.chat.db.ChatProvider;
import com.teltemex.cgphone.chat.db.OldMessagesCleaner;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.ui.CallActivity;
import com.teltemex.cgphone.ui.ChatNewMessageActivity;
import com.teltemex.cgphone.ui.MainActivity;
import com.teltemex.cgphone.ui.chat.ChatActivity;
import com.teltemex.cgphone.ui.chat.ChatView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Used as both thread id and peer URI; its user part "200" is what thread rows and the call
     * screen show as the peer's name.
     */
    private static final String PEER = "sips:200@example.org";
    private MainActivity main;
    private AppBootstrap bootstrap;
    /**
     * Every controller built or opened by a test, main screen first at index 0; reset closes them
     * all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Filled by the create listener registered in start with each player made during the test;
     * soundPlaying scans it.
     */
    private final List<MediaPlayer> sounds = new ArrayList<>();

    @Before
    public void start() {
        // The device's notification sound, which the app plays through a Ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        // Records players as they are created, so a sound started anywhere in the app can be found
        // afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        final AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        // Ring and notification streams get a volume above zero before any message arrives.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // The main screen is built before provisioning, and index 0 of screens is always this
        // controller.
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        main = (MainActivity) screens.get(0).get();
        bootstrap = AppHost.provisionAccount("1721", "example.org", "secret", "1721", "Ann Tester");
        // Provisioning ends by counting the attempt, which restarts the engine and with it the
        // chat session for the new account (EnrollmentApplier).
        final SettingsTransaction app = bootstrap.appConfigManager.getAppPreferences();
        app.setInt("provisionAttempts", app.getInt("provisionAttempts", 0) + 1);
        // Tests assume the engine is started and the account online; this blocks until both hold.
        AppHost.await(() -> bootstrap.engine.getState() == VoIpEngine.State.STARTED
                && bootstrap.accountController.isOnline());
    }

    @After
    public void reset() {
        // The support library's LocalBroadcastManager outlives the test's App: screens left open
        // would go on hearing the next test's broadcasts.
        for (ActivityController<?> screen : screens) {
            // Closing destroys each screen, including ones a test already closed itself.
            screen.close();
        }
        // Tests change the peer's answer code (488) and turn off delivery reports; both go back to
        // 200 and on here.
        LoopbackPeer.setMessageStatus(200);
        LoopbackPeer.setDeliveryReports(true);
    }

    /**
     * Polls the app's started-activity queue until an intent for the wanted class appears, then
     * builds the screen from that exact intent so it gets the extras the app set. Each poll
     * removes one intent, so intents for other classes seen while waiting are dropped.
     */
    private <T extends Activity> ActivityController<T> opened(Class<T> screen) {
        // One-element array so the lambda can hand the intent it found back out.
        final Intent[] next = new Intent[1];
        AppHost.await(() -> (next[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        // setup runs create, start and resume, and the controller is recorded for closing in
        // reset.
        final ActivityController<T> controller = Robolectric.buildActivity(screen, next[0]).setup();
        screens.add(controller);
        // Lets the new screen's loads and callbacks run before the caller asserts on it.
        AppHost.pump();
        return controller;
    }

    /**
     * Opens a chat the way the app's own intents do: the peer URI serves as both thread id and
     * peer URI, and the screen comes from the started intent via opened.
     */
    private ActivityController<ChatActivity> chatWith(String peer) {
        final Intent intent = new Intent(main, ChatActivity.class);
        intent.putExtra(ChatView.ChatExtra.THREAD_ID.key, peer);
        intent.putExtra(ChatView.ChatExtra.PEER_URI.key, peer);
        main.startActivity(intent);
        return opened(ChatActivity.class);
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_new_message)).setText(text);
        // The click starts the send; the pump lets the work it posts run before the caller
        // asserts.
        chat.findViewById(R.id.send_button).performClick();
        AppHost.pump();
    }

    /**
     * Null stands for a hidden view, so tests can assert that a count or status is not shown, as
     * with num_new_messages after reading or status after delivery.
     */
    private static String text(View view, int id) {
        final TextView text = view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Row i of a list as the list shows it. */
    private static View row(ListView list, int i) {
        // The adapter builds a fresh view for row i, so this works even when the list has never
        // been laid out and has no children.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Looks the message up by its text and returns the state column of the first match, or null
     * when no row exists, meaning never stored or already deleted. Tests compare it with
     * EsimMessage.State names such as DELIVERED and FAILED.
     */
    private static String messageState(String text) {
        final Cursor c = AppHost.app().getContentResolver().query(ChatProvider.messagesUri,
                new String[] { "state" }, "message=?", new String[] { text }, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // Closed in finally so a failing read does not leave the cursor open.
            c.close();
        }
    }

    /**
     * Reads count_new_messages from the thread's row; -1 means the thread row is absent, as after
     * a thread is deleted, which differs from a thread with no unread messages.
     */
    private static int unread(String threadId) {
        final Cursor c = AppHost.app().getContentResolver().query(
                ChatProvider.threadUri.buildUpon().appendPath(threadId).build(), null, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("count_new_messages")) : -1;
        } finally {
            c.close();
        }
    }

    private boolean soundPlaying() {
        for (MediaPlayer player : sounds) {
            // A player counts only while in the STARTED state; created, prepared or stopped
            // players do not.
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    /** The message of the chat error dialog shown, or null. */
    private static String chatError(Activity chat) {
        // Looks at every dialog shown so far, not just the latest, and picks the one whose title
        // is the chat-unavailable title.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (chat.getString(R.string.chat_error_not_available_title).equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        return null;
    }

    private static List<Notification> notifications() {
        final NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // All notifications currently posted, read from the shadow manager.
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Page 3 of the main pager is the chat threads tab; the pump lets the page switch and its load
     * start.
     */
    private ListView threadsTab() {
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(3);
        AppHost.pump();
        return main.findViewById(R.id.chat_threads_listview);
    }

    /**
     * Walks a thread from empty list, through an incoming message shown with name, text, time and
     * unread count, to a reply that updates the row and clears the count.
     */
    @Test
    public void threadsListShowsPeerLastMessageTimeAndUnreadAndRefreshes() {
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(3);
        // Before its first load the list counts no rows.
        assertEquals(0, ((ListView) main.findViewById(R.id.chat_threads_listview)).getCount());
        final ListView list = threadsTab();
        // Waits for the first load to end empty; only then does the empty view show and the list
        // hide.
        AppHost.await(() -> list.getCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.chat_threads_listview_empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // An incoming message from the peer creates the thread row.
        assertTrue(LoopbackPeer.sendMessage(PEER, "hi there"));
        AppHost.await(() -> list.getCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        View thread = row(list, 0);
        assertEquals("200", text(thread, R.id.peer_name));
        assertEquals("hi there", text(thread, R.id.last_message));
        // The time column shows the message's time of day as HH:mm, which here is the current
        // minute.
        assertEquals(new java.text.SimpleDateFormat("HH:mm").format(new Date()), text(thread, R.id.last_message_timestamp));
        // One unread message, shown as the count "1".
        assertEquals("1", text(thread, R.id.num_new_messages));

        // Clicking the row opens that thread's chat screen through an intent.
        list.performItemClick(thread, 0, 0);
        final ChatActivity chat = opened(ChatActivity.class).get();
        send(chat, "hello back");
        // The open thread marks the message read apart from the send, so both may reach the list
        // in either order.
        AppHost.await(() -> "hello back".equals(text(row(list, 0), R.id.last_message))
                && text(row(list, 0), R.id.num_new_messages) == null);
    }

    /**
     * Carol has one address on the account's domain and one on another; Dave starts with only an
     * off-domain address. The picker, the search filter, a late out-of-order load and a typed
     * number are checked in turn.
     */
    @Test
    public void newMessageToSearchedContactOrTypedNumber() {
        final Uri raw = main.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        final long rawId = Long.parseLong(raw.getLastPathSegment());
        addData(rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Carol Smith");
        addData(rawId, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, "sip:300@example.org");
        addData(rawId, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, "sip:301@other.org");
        final long daveId = Long.parseLong(main.getContentResolver().insert(
                ContactsContract.RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
        addData(daveId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Dave Jones");
        addData(daveId, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, "sip:302@other.org");
        threadsTab();
        final android.view.MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.chat_new_thread);
        // The new-thread menu item starts disabled; the menu is rebuilt on each poll until it
        // turns enabled.
        AppHost.await(() -> { main.invalidateOptionsMenu(); return item.isEnabled(); });
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.chat_new_thread, 0));

        final ActivityController<ChatNewMessageActivity> pickerScreen = opened(ChatNewMessageActivity.class);
        final ChatNewMessageActivity picker = pickerScreen.get();
        final ListView contacts = picker.findViewById(R.id.chat_contact_list);
        AppHost.await(() -> contacts.getCount() == 1 && "300".equals(text(row(contacts, 0), R.id.peer_extension)));
        ((EditText) picker.findViewById(R.id.contact_search)).setText("Car");
        // "Car" still matches only Carol, so the count stays at one.
        AppHost.await(() -> contacts.getCount() == 1);
        assertEquals("Carol Smith", text(row(contacts, 0), R.id.peer_name));
        // Dave moves onto the domain during the search: even when an earlier load ends last, the
        // list keeps to the search.
        final List<Runnable> loads = new ArrayList<>();
        // From here background tasks are queued into loads instead of run, so their order can be
        // chosen.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        final ContentValues onDomain = new ContentValues();
        onDomain.put(ContactsContract.Data.DATA1, "sip:302@example.org");
        main.getContentResolver().update(ContactsContract.Data.CONTENT_URI, onDomain,
                ContactsContract.Data.DATA1 + "=?", new String[] { "sip:302@other.org" });
        // The contact update triggers reloads, which the pump queues into loads without running
        // them.
        AppHost.pump();
        // New tasks run normally again; the ones already queued still wait.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs the queued loads in reverse, so the earliest one, started before the search
        // applied, ends last.
        for (int i = loads.size() - 1; i >= 0; i--) {
            loads.get(i).run();
        }
        AppHost.pump();
        // Dave's address is now on the domain, but the list still holds only Carol's row, matching
        // "Car".
        assertEquals(1, contacts.getCount());
        contacts.performItemClick(row(contacts, 0), 0, 0);
        ChatActivity chat = opened(ChatActivity.class).get();
        assertEquals("sips:300@example.org", chat.getIntent().getStringExtra(ChatView.ChatExtra.THREAD_ID.key));

        ((EditText) picker.findViewById(R.id.contact_search)).setText("555");
        // "555" matches no contact, so the single row is the new-message entry for the typed
        // number.
        AppHost.await(() -> contacts.getCount() == 1
                && picker.getString(R.string.chat_new_message).equals(text(row(contacts, 0), R.id.peer_name)));
        contacts.performItemClick(row(contacts, 0), 0, 0);
        chat = opened(ChatActivity.class).get();
        assertEquals("sips:555@example.org", chat.getIntent().getStringExtra(ChatView.ChatExtra.PEER_URI.key));
        assertEquals("Chat with 555", chat.getTitle().toString());

        // Recreated, the picker shows the list its loader hands over again until a new load ends.
        ((EditText) picker.findViewById(R.id.contact_search)).setText("Car");
        // Back on the search "Car" so the loader holds a list with Carol before the screen is
        // recreated.
        AppHost.await(() -> "Carol Smith".equals(text(row(contacts, 0), R.id.peer_name)));
        // Tasks are queued again and never run, so no new load can end after the recreate.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        pickerScreen.recreate();
        // With no new load finished, the recreated picker's first row is still Carol's, handed
        // over by the loader.
        assertEquals("Carol Smith", text(row(pickerScreen.get().findViewById(R.id.chat_contact_list), 0), R.id.peer_name));
    }

    /**
     * Adds one data row of the given kind to a raw contact, with the value in DATA1 (name or SIP
     * address).
     */
    private void addData(long rawId, String mimeType, String value) {
        final ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, value);
        main.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * A screen that is only created, not started, lists no rows; a screen given no extras still
     * goes through full setup.
     */
    @Test
    public void chatScreenCountsNoMessagesBeforeItsLoadAndOpensWithoutAPeer() {
        final Intent intent = new Intent(main, ChatActivity.class);
        intent.putExtra(ChatView.ChatExtra.THREAD_ID.key, PEER);
        intent.putExtra(ChatView.ChatExtra.PEER_URI.key, PEER);
        screens.add(Robolectric.buildActivity(ChatActivity.class, intent).create());
        // create() alone does not start the list's load, so the count is still zero.
        assertEquals(0, ((ListView) screens.get(screens.size() - 1).get().findViewById(R.id.chat_messages_listview)).getCount());
        // Without peer and thread the screen opens with nothing to load.
        screens.add(Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class)).setup());
    }

    /**
     * A send accepted with 200 and followed by a delivery report clears the input, stores the
     * message at once, and ends DELIVERED with no status text on its row.
     */
    @Test
    public void acceptedSendIsStoredAsSendingThenDelivered() {
        final ChatActivity chat = chatWith(PEER).get();
        final ListView list = chat.findViewById(R.id.chat_messages_listview);
        send(chat, "hello");
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_new_message)).getText().toString());
        // Stored as soon as send returns, before any delivery report arrives.
        assertNotNull(messageState("hello"));
        AppHost.await(() -> EsimMessage.State.DELIVERED.name().equals(messageState("hello")));
        // A delivered message shows no status line, so text() returns null.
        AppHost.await(() -> list.getCount() == 1 && text(row(list, 0), R.id.status) == null);
        assertEquals("hello", text(row(list, 0), R.id.message));
    }

    /**
     * With the peer answering 488, the error dialog's text carries that code, and the message is
     * not kept in the store.
     */
    @Test
    public void refusedSendShowsTheErrorWithItsCode() {
        LoopbackPeer.setMessageStatus(488);
        final ChatActivity chat = chatWith(PEER).get();
        send(chat, "hello");
        assertEquals(chat.getString(R.string.chat_error_not_available_text, 488), chatError(chat));
        assertNull(messageState("hello"));
    }

    /**
     * After the registration drops, a send shows the chat-unavailable dialog and the typed text
     * stays in the input.
     */
    @Test
    public void sendWhileSignedOutShowsChatUnavailableAndKeepsTheText() {
        final ChatActivity chat = chatWith(PEER).get();
        // The account's listeners, chat among them, hear of the drop in one run on the main thread.
        final boolean[] heard = new boolean[1];
        // The listener records whether the account is offline each time it is told of a change; it
        // fires on the drop.
        bootstrap.accountController.addListener(() -> heard[0] = !bootstrap.accountController.isOnline());
        // Lets the listener's registration settle before the drop happens.
        AppHost.pump();
        assertTrue(LoopbackPeer.dropRegistration());
        AppHost.await(() -> heard[0]);
        // Sent only after the listener has heard the drop, so the chat side is known to see the
        // account offline.
        send(chat, "still there?");
        assertNotNull(chatError(chat));
        assertEquals("still there?", ((EditText) chat.findViewById(R.id.chat_new_message)).getText().toString());
    }

    /**
     * Without delivery reports a sent message stays SENDING until it times out to FAILED after
     * about a minute.
     */
    @Test
    public void sendWithoutDeliveryStatusIsMarkedFailedAfterAMinute() {
        LoopbackPeer.setDeliveryReports(false);
        final ChatActivity chat = chatWith(PEER).get();
        final ListView list = chat.findViewById(R.id.chat_messages_listview);
        send(chat, "anyone?");
        AppHost.await(() -> list.getCount() == 1);
        // Before the timeout the row shows the sending status.
        assertEquals(chat.getString(R.string.chat_message_status_sending), text(row(list, 0), R.id.status));
        // Real clock time: up to 70 seconds, which covers the one-minute timeout with room to
        // spare.
        final long end = System.currentTimeMillis() + 70000;
        // Pumps until the stored state turns FAILED or time runs out; the await below then checks
        // the row's status.
        while (!EsimMessage.State.FAILED.name().equals(messageState("anyone?")) && System.currentTimeMillis() < end) {
            AppHost.pump();
        }
        AppHost.await(() -> chat.getString(R.string.chat_message_status_failed).equals(text(row(list, 0), R.id.status)));
    }

    /**
     * With no chat screen open, an incoming message posts one notification, counts as unread,
     * plays a sound, and its notification opens the thread and marks it read.
     */
    @Test
    public void receiveWithThreadClosedNotifiesAndTheNotificationOpensTheThread() {
        assertTrue(LoopbackPeer.sendMessage(PEER, "ping"));
        AppHost.await(() -> notifications().size() == 1);
        assertEquals(1, unread(PEER));
        assertTrue(soundPlaying());
        final Notification notification = notifications().get(0);
        assertEquals(main.getString(R.string.chat_notification_title_single_message),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The pending intent holds a stack of intents; the last one is the chat screen, the ones
        // before it the screens beneath it.
        final Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        final Intent open = stack[stack.length - 1];
        screens.add(Robolectric.buildActivity(ChatActivity.class, open).setup());
        final ChatActivity chat = (ChatActivity) screens.get(screens.size() - 1).get();
        final ListView list = chat.findViewById(R.id.chat_messages_listview);
        AppHost.await(() -> list.getCount() == 1);
        assertEquals("ping", text(row(list, 0), R.id.message));
        // Showing the thread marks its message read, bringing the count to zero.
        AppHost.await(() -> unread(PEER) == 0);
    }

    /**
     * With the thread already open, the incoming message appears in the list, plays a sound, posts
     * no notification and is marked read.
     */
    @Test
    public void receiveWithThreadOpenShowsItWithoutNotification() {
        final ChatActivity chat = chatWith(PEER).get();
        final ListView list = chat.findViewById(R.id.chat_messages_listview);
        assertTrue(LoopbackPeer.sendMessage(PEER, "ping"));
        AppHost.await(() -> list.getCount() == 1);
        assertEquals("ping", text(row(list, 0), R.id.message));
        // A just-received message has the full time to live, shown as "7d".
        assertEquals("7d", text(row(list, 0), R.id.message_ttl_inc));
        assertTrue(soundPlaying());
        assertTrue(notifications().isEmpty());
        AppHost.await(() -> unread(PEER) == 0);
    }

    /**
     * Text left in the input is stored as a draft when the screen closes and restored when the
     * thread opens again; sending that text deletes the draft.
     */
    @Test
    public void draftIsKeptRestoredAndClearedBySending() {
        ActivityController<ChatActivity> chat = chatWith(PEER);
        ((EditText) chat.get().findViewById(R.id.chat_new_message)).setText("half a thought");
        chat.close();
        chat = chatWith(PEER);
        // The pause and resume cycle runs the save and restore paths once more.
        chat.pause().resume();
        assertEquals("half a thought", ((EditText) chat.get().findViewById(R.id.chat_new_message)).getText().toString());
        final Cursor drafts = main.getContentResolver().query(
                ChatProvider.draftsUri.buildUpon().appendPath(PEER).build(), null, null, null, null);
        // Exactly one draft row exists for this thread.
        assertEquals(1, drafts.getCount());
        drafts.close();
        send(chat.get(), "half a thought");
        // No draft is left once the text has been sent.
        assertNull(ChatProvider.loadDraft(main, PEER));
    }

    /**
     * A long press on a thread row offers delete first; choosing it removes the thread. The chat
     * screen's call item then opens the call screen showing the peer.
     */
    @Test
    public void longPressDeletesThreadAndMenuCallsThePeer() {
        final ListView list = threadsTab();
        assertTrue(LoopbackPeer.sendMessage(PEER, "call me"));
        AppHost.await(() -> list.getCount() == 1);
        // Laying the list out creates its child views, which the context menu needs.
        list.layout(0, 0, 480, 800);
        list.showContextMenuForChild(list.getChildAt(0));
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.chat_thread_delete), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        AppHost.await(() -> list.getCount() == 0);
        // The thread row itself is gone, not just emptied, so unread() gives -1.
        assertEquals(-1, unread(PEER));

        final ChatActivity chat = chatWith(PEER).get();
        // Picks the call item straight from the options panel.
        assertTrue(chat.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.chat_call_peer, 0));
        final CallActivity call = opened(CallActivity.class).get();
        AppHost.await(() -> "200".equals(text(call.getWindow().getDecorView(), R.id.callview_callerid)));
    }

    /**
     * Stores an 8-day-old and a 3-day-old message, runs the cleaner, and checks that only the
     * recent one stays, with its remaining time to live.
     */
    @Test
    public void oldMessagesAreCleanedAndTheTimeToLiveShown() {
        final long day = 24L * 60 * 60 * 1000;
        // Older than the 7-day lifetime, so the cleaner removes it.
        save("old", new Date(System.currentTimeMillis() - 8 * day));
        // Three days and one minute old: 7 days minus that leaves 3 days 23 hours 59 minutes,
        // shown below as "4d".
        final String recent = save("recent", new Date(System.currentTimeMillis() - 3 * day - 60000));
        // Runs the cleaner as an async task on the test's content resolver.
        new OldMessagesCleaner(main.getContentResolver()).execute();
        assertNull(messageState("old"));
        final ChatActivity chat = chatWith(PEER).get();
        final ListView list = chat.findViewById(R.id.chat_messages_listview);
        AppHost.await(() -> list.getCount() == 1);
        assertEquals("recent", text(row(list, 0), R.id.message));
        // The remaining lifetime is shown in whole days, rounded up: 3d 23h 59m becomes "4d".
        assertEquals("4d", text(row(list, 0), R.id.message_ttl_inc));

        // A message deleted through its own URI is gone.
        main.getContentResolver().delete(ChatProvider.messageUri.buildUpon().appendPath(recent).build(), null, null);
        // The id returned by save addresses the message's own URI.
        assertNull(messageState("recent"));
    }

    /**
     * Builds an incoming message for PEER with the given creation time, saves it through the
     * provider, and returns the id the message holds after saving.
     */
    private String save(String text, Date created) {
        final EsimMessage message = new EsimMessage();
        message.setThreadId(PEER);
        message.setPeerUri(SipUri.parseSipAddressFull(PEER));
        message.setDirection(EsimMessage.Direction.INCOMING);
        message.setMessageText(text);
        message.setCreated(created);
        ChatProvider.saveMessage(main, message);
        return message.getMessageId();
    }
}
