/*
 * Drives the main screen's contacts tab under Robolectric, using contacts written straight into
 * the content resolver as another app would write them. Each test starts from a main activity that
 * is set up and then resumed after an account on example.org is provisioned, so the screens match
 * addresses against that domain. Helpers insert raw contacts with name, organisation and SIP data
 * rows, switch the view pager to a tab, and flatten a list's rows into a semicolon-joined string
 * for comparison. The tests check listing and search, the details screen with its call and chat
 * buttons and its reloads, and the dialpad's add-to-contacts menu across screen rotations.
 */
package com.teltemex.cgphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dorsarex.voipengine.util.SipUri;
import com.teltemex.cgphone.AppHost;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.calls.CallService;
import com.teltemex.cgphone.chat.ChatService;
import com.teltemex.cgphone.contacts2.ContactNameResolver;
import com.teltemex.cgphone.stubs.SystemContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTaskLoader;

/** Contacts tab with search, contact details, adding a dialled number to contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Kept so that tests can recreate the main activity, as turning the screen would; activity is
     * then replaced by the new instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Every contact inserted and every name resolved in these tests goes through this resolver.
     */
    private ContentResolver resolver;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume before any account exists.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.provisionAccount("1721", "example.org", "secret", "1721", "Ann Tester");
        // Back from provisioning: the screens pick up the account's domain when resumed.
        activity = controller.pause().resume().get();
        resolver = activity.getContentResolver();
    }

    /** A contact as another app (the system's contacts app) writes it; null values are left out. */
    private long contact(String name, String organization, String... sipAddresses) {
        // Inserts an empty raw contact and takes its id from the returned URI; each data row below
        // refers back to it through RAW_CONTACT_ID.
        long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        if (name != null) {
            data(raw, StructuredName.CONTENT_ITEM_TYPE, name);
        }
        if (organization != null) {
            data(raw, Organization.CONTENT_ITEM_TYPE, organization);
        }
        // Each SIP address becomes its own data row, so a contact can carry several, or none when
        // no varargs are given.
        for (String sip : sipAddresses) {
            data(raw, SipAddress.CONTENT_ITEM_TYPE, sip);
        }
        return raw;
    }

    /**
     * Writes one data row of the given MIME type with the value in DATA1, the column that holds
     * the main value for the name, organisation and SIP address kinds.
     */
    private void data(long raw, String mimetype, String data1) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mimetype);
        v.put(Data.DATA1, data1);
        resolver.insert(Data.CONTENT_URI, v);
    }

    /**
     * Tests use tab 0 before dialling and tab 1 for contacts; the list is looked up only after the
     * pager has been pumped to that tab.
     */
    private ListView showTab(int tab) {
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(tab);
        AppHost.pump();
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Appends each row's toString with a trailing ';', so rows 300 and Alice give "300;Alice;" and
     * an empty list gives "".
     */
    private static String rows(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            shown.append(list.getItemAtPosition(i)).append(';');
        }
        return shown.toString();
    }

    /**
     * Resolves the name for a sips URI through the app's own resolver, independently of any
     * screen; the star-code case expects null when no contact holds the address.
     */
    private String nameOf(String sipsUri) {
        return new ContactNameResolver(resolver).resolveNameByUri(SipUri.parseSipAddress(sipsUri));
    }

    @Test
    public void listsContactsOfTheAccountDomainWithSearch() {
        contact("Alice", null, "sips:100@example.org");
        contact("Bob", null, "sips:200@other.org");
        contact(null, null, "sips:dave@example.org");
        // Last, so that the list shows both only once the reload after the last insert is in: an
        // earlier reload of the unfiltered list can no longer land over the search result.
        contact(null, null, "sips:300@example.org");
        ListView list = showTab(1);
        // Only Alice and the nameless 300 are expected: Bob is on other.org, and the nameless dave
        // contact is not listed either.
        AppHost.await(() -> "300;Alice;".equals(rows(list)));

        // The search view is the action view of the contact_search item in the options menu,
        // reached through the shadow of the activity.
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.contact_search).getActionView();
        // false sets the query without submitting it, so typing alone must filter the list.
        search.setQuery("Ali", false);
        AppHost.await(() -> "Alice;".equals(rows(list)));
    }

    @Test
    public void detailsShowNameOrganisationAndDomainAddressesToCallAndChat() {
        contact("Alice", "Acme", "sips:100@example.org", "sips:101@other.org");
        ListView list = showTab(1);
        AppHost.await(() -> list.getCount() == 1);
        // Robolectric records the started intent instead of opening the screen, so the test builds
        // ContactDetails from that intent itself.
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetails.class.getName(), open.getComponent().getClassName());

        ActivityController<ContactDetails> detailsController = Robolectric.buildActivity(ContactDetails.class, open).setup();
        ContactDetails details = detailsController.get();
        ListView addresses = details.findViewById(android.R.id.list);
        // Alice has two addresses, but the list is expected to hold one: the example.org address,
        // shown as sips:100 without its domain.
        AppHost.await(() -> addresses.getCount() == 1);
        assertEquals("Alice", ((TextView) details.findViewById(R.id.contact_details_name)).getText().toString());
        assertEquals("Acme", ((TextView) details.findViewById(R.id.contact_details_organization)).getText().toString());
        assertEquals("sips:100", ((TextView) addresses.getChildAt(0).findViewById(R.id.contact_detail_uri)).getText().toString());

        addresses.getChildAt(0).findViewById(R.id.contact_detail_call).performClick();
        // The call button starts CallService with the USER_DIAL event; the dial string is a plain
        // sip: URI with the domain added back.
        Intent dial = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(CallService.ServiceAction.USER_DIAL.action, dial.getStringExtra(CallService.ExtraKey.EVENT.key));
        assertEquals("sip:100@example.org", dial.getStringExtra(CallService.ExtraKey.DIAL_STRING.key));
        addresses.getChildAt(0).findViewById(R.id.contact_detail_send_im).performClick();
        // The chat button starts ChatService with the full sips: URI, unlike the sip: form used to
        // dial.
        Intent chat = shadowOf(details).getNextStartedService();
        assertEquals(ChatService.ChatAction.USER_START_CHAT.key, chat.getStringExtra(ChatService.ExtraKey.EVENT.key));
        assertEquals("sips:100@example.org", chat.getStringExtra(ChatService.ExtraKey.PEER_URI.key));

        // Turned, the screen shows the contact again from the loader's kept result.
        ContactDetails turned = detailsController.recreate().get();
        AppHost.pump();
        assertEquals("Alice", ((TextView) turned.findViewById(R.id.contact_details_name)).getText().toString());
        assertEquals(1, ((ListView) turned.findViewById(android.R.id.list)).getCount());

        // Bob's only address is on other.org; the screen opened for him is awaited until it
        // finishes.
        long other = contact("Bob", null, "sips:200@other.org");
        ContactDetails otherDetails = Robolectric.buildActivity(ContactDetails.class,
                new Intent(open).putExtra("CONTACT_ID_KEY", other)).setup().get();
        AppHost.await(otherDetails::isFinishing);
        // A change to the contacts before that screen is gone reloads its contact once more.
        ((ShadowPausedAsyncTaskLoader<?>) Shadow.extract(otherDetails.getLoaderManager().getLoader(2))).setExecutor(Runnable::run);
        contact("Carol", null, "sips:300@example.org");
        // No assertion follows: this step only runs the reload for the finishing screen.
        AppHost.pump();
    }

    /**
     * Clicks the key views in the given order.
     */
    private void dial(int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    /** Clears the display, dials the keys and picks an entry of the add button's menu. */
    private void addDialled(int choice, int... keys) {
        // Three deletes cover the longest number these tests type, so each new number starts from
        // an empty display.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.dialpad_delete).performClick();
        }
        dial(keys);
        activity.findViewById(R.id.dialpad_add_to_contacts).performClick();
        AppHost.pump();
        // The add button's menu is read through CallLogFragmentTest's helper; as the test below
        // uses it, choice 0 makes a new contact and choice 1 adds to an existing one.
        shadowOf(CallLogFragmentTest.shownMenu().getListView()).performItemClick(choice);
        AppHost.pump();
    }

    @Test
    public void dialpadAddsTheNumberAsNewContactOrToAnExistingOne() {
        showTab(0);
        addDialled(0, R.id.keypad_5, R.id.keypad_0, R.id.keypad_0);
        CallLogFragmentTest.saveNewContact(activity, "500", "Eve");
        assertEquals("Eve", nameOf("sips:500@example.org"));

        // Dave starts with no SIP address; the pick below adds 600 to him.
        contact("Dave", null);
        addDialled(1, R.id.keypad_6, R.id.keypad_0, R.id.keypad_0);
        // Adding to an existing contact starts a picker for a result instead of opening a dialog.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Turned while the picker is open, the screen that comes back still knows the address.
        activity = controller.recreate().get();
        AppHost.pump();
        // The result from SystemContactsProvider.pick for Dave is delivered to the recreated
        // activity, which must still know that 600 was dialled.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, SystemContactsProvider.pick(activity, "Dave"));
        assertEquals("Dave", nameOf("sips:600@example.org"));
        // Adding 600 to Dave must leave Eve's earlier address untouched.
        assertEquals("Eve", nameOf("sips:500@example.org"));

        // A star code is no SIP address: the dialog offers no extension and saves none.
        addDialled(0, R.id.keypad_asterisk, R.id.keypad_7);
        // The dialog fragment is found by its tag, Contacts.
        AlertDialog star = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Contacts")).getDialog();
        assertEquals("", ((TextView) star.findViewById(R.id.contact_sip_address)).getText().toString());
        ((TextView) star.findViewById(R.id.contact_sip_address)).setText("700");
        CallLogFragmentTest.saveNewContact(activity, "700", "Star");
        assertNull(nameOf("sips:700@example.org"));

        // Turned while the dialog is open, the dialog that comes back still saves.
        addDialled(0, R.id.keypad_8, R.id.keypad_0, R.id.keypad_0);
        activity = controller.recreate().get();
        AppHost.pump();
        CallLogFragmentTest.saveNewContact(activity, "800", "Fred");
        assertEquals("Fred", nameOf("sips:800@example.org"));
    }
}
