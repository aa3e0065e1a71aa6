/*
 * Tests the call log tab by writing rows straight into CallLogProvider, then opening page 2 of the
 * main pager. The list order, direction icons and missed filter are checked, along with the row
 * context menus for call, delete and add-to-contact, delete-all, the missed-call notification and
 * the cleanup task. Helpers read laid-out children with getChildAt, so row numbers count from the
 * first visible row. Context menus are found among all shown dialogs, since another dialog may
 * come up after them.
 */
package com.teltemex.cgphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorsarex.voipengine.LoopbackPeer;
import com.dorsarex.voipengine.util.SipUri;
import com.teltemex.cgphone.AppHost;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.calllog.CallLogProvider;
import com.teltemex.cgphone.calllog.CallLogProvider.CallType;
import com.teltemex.cgphone.calls.CallService;
import com.teltemex.cgphone.chat.ChatService;
import com.teltemex.cgphone.contacts.impl.AndroidContactStore;
import com.teltemex.cgphone.contacts2.ContactNameResolver;
import com.teltemex.cgphone.platform.AndroidComponentFactory;
import com.teltemex.cgphone.stubs.SystemContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Call log tab: list, filter, row menu, delete all, missed-call notification, cleanup. */
@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {
    /**
     * Seconds since the epoch, taken once; addCall takes start times and lengths in seconds
     * relative to it.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppHost.awaitStart();
    }

    /** A row as the engine's native side writes it: type is CallType minus one, times UTC text. */
    private void addCall(String id, String name, String uri, int type, long started, long seconds) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("peer_name", name);
        v.put("peer_uri", uri);
        v.put("local_uri", "sip:1721@example.org");
        // Stored one lower than the CallType constant.
        v.put("type", type - 1);
        v.put("status", 200);
        // Missed calls are stored highlighted, all others not.
        v.put("highlighted", type == CallType.MISSED ? 1 : 0);
        // Seconds become milliseconds for Date and are written as UTC text; ended is started plus
        // the length, so 65 seconds is shown as 01:05.
        v.put("started", utc.format(new Date(started * 1000)));
        v.put("ended", utc.format(new Date((started + seconds) * 1000)));
        activity.getContentResolver().insert(CallLogProvider.CONTENT_URI, v);
    }

    /**
     * Page 2 of the main pager is the call log; the pump lets the page switch happen.
     */
    private ListView showCallLog() {
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(2);
        AppHost.pump();
        return activity.findViewById(R.id.calllog_listview);
    }

    private static String text(ListView list, int row, int id) {
        // Reads a laid-out child, so the row must be on screen.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static Integer icon(ListView list, int row) {
        ImageView view = list.getChildAt(row).findViewById(R.id.direction_image);
        // Null when the row shows no direction icon; otherwise the drawable's resource id.
        return view.getDrawable() == null ? null : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Selects a filter entry in the action bar spinner and waits until the list holds the expected
     * number of rows.
     */
    private void filter(ListView list, int position, int rows) {
        ((Spinner) shadowOf(activity).getOptionsMenu().findItem(R.id.calllog_filter).getActionView())
                .setSelection(position);
        AppHost.await(() -> list.getCount() == rows);
    }

    /** The context menu shown last (a security alarm may come up after it). */
    static AlertDialog shownMenu() {
        // Keeps the last AlertDialog that has a list view, so a later dialog without a list does
        // not hide the menu.
        AlertDialog menu = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                menu = (AlertDialog) dialog;
            }
        }
        return menu;
    }

    /** Checks the address that the shown new-contact dialog offers, names the contact and saves it. */
    static void saveNewContact(Activity activity, String address, String name) {
        // The new-contact dialog lives in the fragment tagged "Contacts".
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Contacts")).getDialog();
        assertEquals(address, ((TextView) dialog.findViewById(R.id.contact_sip_address)).getText().toString());
        ((TextView) dialog.findViewById(R.id.contact_name)).setText(name);
        // The pump after the positive click lets the contact be written before callers read it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.pump();
    }

    /** Taps a row and picks an entry of the context menu it opens; returns the entries shown. */
    private String rowMenu(ListView list, int row, String choice) {
        // Row, position and id are all given the row index.
        list.performItemClick(list.getChildAt(row), row, row);
        AppHost.pump();
        ListView items = shownMenu().getListView();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are joined with ';' after each, so "Call;Delete;" means exactly two entries;
            // a null choice clicks none.
            shown.append(items.getItemAtPosition(i)).append(';');
            if (items.getItemAtPosition(i).toString().equals(choice)) {
                shadowOf(items).performItemClick(i);
            }
        }
        return shown.toString();
    }

    private String nameOf(String sipUri) {
        return new ContactNameResolver(activity.getContentResolver()).resolveNameByUri(SipUri.parseSipAddress(sipUri));
    }

    /**
     * Rows come out newest first: Eve, Dave, Carol, "200", Alice, then the failed call to 400.
     */
    @Test
    public void listsCallsWithTypeIconsAndFiltersMissed() {
        addCall("1", null, "sip:400@example.org", CallType.FAILED, NOW - 600, 0);
        addCall("2", "Alice", "sip:100@example.org", CallType.INCOMING, NOW - 500, 65);
        addCall("3", null, "sip:200@example.org", CallType.OUTGOING, NOW - 400, 5);
        addCall("4", "Carol", "sip:300@example.org", CallType.MISSED, NOW - 300, 0);
        addCall("5", "Dave", "sip:500@example.org", CallType.MISSED, NOW - 200, 0);
        addCall("6", "Eve", "sip:600@example.org", CallType.MISSED, NOW - 100, 0);
        ListView list = showCallLog();
        AppHost.await(() -> list.getCount() == 6);
        // Row 2 is Carol, the oldest of the three missed calls.
        assertEquals("Carol", text(list, 2, R.id.caller_name));
        assertEquals(R.drawable.history_missed, (int) icon(list, 2));
        // With no name stored, the row shows the user part of the URI, "200".
        assertEquals("200", text(list, 3, R.id.caller_name));
        // Outgoing, 5 seconds long: the number line reads "Unknown (00:05)".
        assertEquals("Unknown (00:05)", text(list, 3, R.id.caller_number));
        assertEquals(R.drawable.history_outgoing, (int) icon(list, 3));
        // Scrolled down, the rows reuse the views of the missed calls above.
        while (list.getLastVisiblePosition() < 5) {
            list.scrollListBy(60);
        }
        // Child indexes count from the first visible row, so positions 4 and 5 are offset by it.
        int first = list.getFirstVisiblePosition();
        // Alice's incoming 65-second call shows "+100 (01:05)".
        assertEquals("+100 (01:05)", text(list, 4 - first, R.id.caller_number));
        assertEquals(R.drawable.history_incoming, (int) icon(list, 4 - first));
        assertEquals("400", text(list, 5 - first, R.id.caller_name));
        // The failed call shows no direction icon.
        assertNull(icon(list, 5 - first));

        // Entry 1 keeps only the three missed calls, newest, Eve, first.
        filter(list, 1, 3);
        assertEquals("Eve", text(list, 0, R.id.caller_name));
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(0);
        AppHost.pump();
        ListView shown = showCallLog();
        // Leaving the tab and coming back keeps the missed filter: still three rows.
        AppHost.await(() -> shown.getCount() == 3);
        // Entry 0 brings back all six rows.
        filter(shown, 0, 6);
    }

    /**
     * Rows, newest first: Carol missed, sip:alice missed, Alice incoming. The test calls back from
     * Carol's row, deletes the sip:alice row, then deletes all rows after confirming.
     */
    @Test
    public void rowMenuCallsBackDeletesAndDeletesAllAfterConfirm() {
        addCall("1", "Alice", "sip:100@example.org", CallType.INCOMING, NOW - 400, 65);
        addCall("2", null, "sip:alice@example.org", CallType.MISSED, NOW - 300, 0);
        addCall("3", "Carol", "sip:300@example.org", CallType.MISSED, NOW - 200, 0);
        ListView list = showCallLog();
        AppHost.await(() -> list.getCount() == 3);

        // Carol's row, with no saved contact, offers both add-to-contact entries; Call starts
        // CallService.
        assertEquals("Call;Add to new contact;Add to existing contact;Delete;", rowMenu(list, 0, "Call"));
        Intent dial = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(CallService.class.getName(), dial.getComponent().getClassName());
        assertEquals(CallService.ServiceAction.USER_DIAL.action, dial.getStringExtra(CallService.ExtraKey.EVENT.key));
        // The dial string is the row's peer URI unchanged, in its sip form.
        assertEquals("sip:300@example.org", dial.getStringExtra(CallService.ExtraKey.DIAL_STRING.key));

        // The sip:alice row offers only Call and Delete.
        assertEquals("Call;Delete;", rowMenu(list, 1, "Delete"));
        AppHost.await(() -> list.getCount() == 2);

        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_delete_all, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> list.getCount() == 0);
        // With no rows left, the empty view is shown.
        assertTrue(activity.findViewById(R.id.calllog_listview_empty).isShown());
    }

    /**
     * Rows, newest first: 300 missed, 400 outgoing. The first caller becomes a new contact and the
     * second is added to an existing one across a screen recreate.
     */
    @Test
    public void addsCallerAsNewContactThenToAnExistingOne() {
        addCall("1", null, "sip:400@example.org", CallType.OUTGOING, NOW - 300, 5);
        addCall("2", null, "sip:300@example.org", CallType.MISSED, NOW - 200, 0);
        ListView list = showCallLog();
        AppHost.await(() -> list.getCount() == 2);

        rowMenu(list, 0, "Add to new contact");
        AppHost.pump();
        saveNewContact(activity, "300", "Carol");
        // The saved contact is found by the sips form of the same address.
        assertEquals("Carol", nameOf("sips:300@example.org"));
        // Once the caller is a contact, the add-to-contact entries are no longer offered.
        assertEquals("Call;Delete;", rowMenu(list, 0, null));

        rowMenu(list, 1, "Add to existing contact");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Adding to an existing contact opens the system contact picker for a result.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // Turned while the picker is open, the screen that comes back still knows the address.
        activity = controller.recreate().get();
        AppHost.pump();
        // The picker's result is delivered to the recreated screen, choosing Carol.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, SystemContactsProvider.pick(activity, "Carol"));
        // The 400 address now resolves to Carol as well.
        assertEquals("Carol", nameOf("sips:400@example.org"));
    }

    /**
     * An unanswered call from a saved contact posts a missed-call notification naming the contact.
     * Opening it shows the call log, whose row menu offers Chat.
     */
    @Test
    public void missedCallFromAContactNotifiesByNameOpensTheCallLogAndOffersChat() {
        AppHost.provisionAccount("1721", "example.org", "secret", "1721", "Ann Tester");
        new AndroidContactStore(activity).createContact("Carol", "sips:300@example.org");
        // The call comes in on the sip address while the contact holds the sips form; the
        // notification still names Carol.
        int call = LoopbackPeer.callIn("sip:300@example.org");
        AppHost.pump();
        LoopbackPeer.hangUp(call);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        AppHost.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification missed = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Missed call", shadowOf(missed).getContentTitle().toString());
        assertEquals("Carol (300)", shadowOf(missed).getContentText().toString());

        // The notification's saved intent is delivered to the existing main screen, as a tap on it
        // would do.
        controller.newIntent(shadowOf(missed.contentIntent).getSavedIntent());
        AppHost.pump();
        // The intent switches the pager to the call log, page 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.main_pager)).getCurrentItem());
        ListView list = activity.findViewById(R.id.calllog_listview);
        AppHost.await(() -> list.getCount() == 1);
        assertEquals("Carol", text(list, 0, R.id.caller_name));
        // This row's menu includes Chat; picking it starts ChatService.
        assertEquals("Call;Chat;Delete;", rowMenu(list, 0, "Chat"));
        Intent chat = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ChatService.ChatAction.USER_START_CHAT.key, chat.getStringExtra(ChatService.ExtraKey.EVENT.key));
        // The chat peer is given in its sips form.
        assertEquals("sips:300@example.org", chat.getStringExtra(ChatService.ExtraKey.PEER_URI.key));
    }

    /**
     * One row is 100 days old and one 80; the cleanup task keeps only the 80-day row.
     */
    @Test
    public void cleanupRemovesEntriesOlderThanThreeMonths() {
        addCall("old", "Alice", "sip:100@example.org", CallType.INCOMING, NOW - 100 * 86400L, 65);
        addCall("new", "Carol", "sip:300@example.org", CallType.MISSED, NOW - 80 * 86400L, 0);
        new AndroidComponentFactory(activity.getApplication()).createCallLogCleanupTask().execute();
        // ALL_CALLS_URI returns every row, regardless of any filter.
        Cursor rows = activity.getContentResolver().query(CallLogProvider.ALL_CALLS_URI,
                CallLogProvider.PROJECTION, null, null, null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("new", rows.getString(rows.getColumnIndex("_id")));
        rows.close();
    }
}
