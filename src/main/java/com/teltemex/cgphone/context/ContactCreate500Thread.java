/*
 * Worker thread that adds 500 local contacts with one applyBatch each, giving the address book a
 * mix of unusual cases. In loop order, the first 10 get a SIP address in a random domain ending in
 * .local. The next 10 get names of 25 to 49 letters. The next 50 keep the normal 5 to 14 letter
 * names and the account's domain. The remaining 430 get no SIP address row. Every contact has an
 * organisation row with company "Test Run", which ContactDeleteThread matches on. Failed batches
 * are logged and skipped, and ContactCreate500Done is posted at the end.
 */
package com.teltemex.cgphone.context;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;

import com.dorsarex.logging.Log2;

import java.util.ArrayList;

final class ContactCreate500Thread extends Thread {

    final TestingService service;

    ContactCreate500Thread(final TestingService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        String firstName;
        String lastName;
        String sipAddress;

        // The string has 37 characters. Names index only the first 26, so they contain letters
        // only; random domains draw from the whole string and can contain digits.
        String lookup = "abcdefghijklmnopqrstuvwxyz01234567890";

        final String KEY_PREFIX = "sips:";
        final String TEST_DOMAIN = "local";

        final int NUM_CONTACTS = 500;
        Log2.debug("TEST", "Generating 500 contacts now");

        StringBuilder sbFirstName = new StringBuilder();
        StringBuilder sbLastName = new StringBuilder();
        StringBuilder sbDomain = new StringBuilder();

        // Counters that hand out the special cases in order: contacts 0 to 9, 10 to 19, 20 to 69,
        // and 70 onwards.
        int randomDomainsLeft = 10;
        int longNamesLeft = 10;
        int shortNamesLeft = 50;

        for (int i = 0; i < NUM_CONTACTS; i++) {
            sbFirstName.setLength(0);
            sbLastName.setLength(0);

            int nameLen = (int)(5+Math.random()*10);
            int lastLen = (int)(5+Math.random()*10);
            for (int j = 0; j < nameLen; j++) {
                if (j == 0) {
                    sbFirstName.append(lookup.toUpperCase().charAt((int)(Math.random()*26)));
                }
                else {
                    sbFirstName.append(lookup.charAt((int)(Math.random()*26)));
                }
            }
            for (int j = 0; j < lastLen; j++) {
                if (j == 0) {
                    sbLastName.append(lookup.toUpperCase().charAt((int)(Math.random()*26)));
                }
                else {
                    sbLastName.append(lookup.charAt((int)(Math.random()*26)));
                }
            }
            
            // Default address sips:(1000+i)@ followed by the account domain; contact 25, for
            // example, gets user part 1025. The branches below may replace it. onStartup must have
            // set the account controller before this runs.
            sipAddress = String.format("%s%d@%s", KEY_PREFIX, i+1000, service.accountManager.getDomain());
            
            if (randomDomainsLeft > 0) {
                sbDomain.setLength(0);
                // 5 to 19 random characters followed by ".local".
                int domLen = (int)(5+Math.random()*15);
                for (int j = 0; j < domLen; j++) {
                    sbDomain.append(lookup.charAt((int)(Math.random()*lookup.length())));
                }
                sbDomain.append("."+TEST_DOMAIN);
                sipAddress = String.format("%s%d@%s", KEY_PREFIX, i+1000, sbDomain.toString());
                randomDomainsLeft--;
            }
            else if (longNamesLeft > 0) {
                // Long names replace the default ones: 25 plus a value below 25 gives 25 to 49
                // characters each.
                int lang1 = (int)(25+Math.random()*25);
                int lang2 = (int)(25+Math.random()*25);
                
                sbFirstName.setLength(0);
                sbLastName.setLength(0);
                for (int j = 0; j < lang1; j++) {
                    if (j == 0) {
                        sbFirstName.append(lookup.toUpperCase().charAt((int)(Math.random()*26)));
                    }
                    else {
                        sbFirstName.append(lookup.charAt((int)(Math.random()*26)));
                    }
                }
                for (int j = 0; j < lang2; j++) {
                    if (j == 0) {
                        sbLastName.append(lookup.toUpperCase().charAt((int)(Math.random()*26)));
                    }
                    else {
                        sbLastName.append(lookup.charAt((int)(Math.random()*26)));
                    }
                }
                
                longNamesLeft--;
            }
            else if (shortNamesLeft > 0) {
                // Short-name contacts keep the default names and address; only the counter
                // changes.
                shortNamesLeft--;
            }
            else {
                // An empty string marks "no SIP address" and is tested when the batch is built.
                sipAddress = "";
            }

            firstName = sbFirstName.toString();
            lastName = sbLastName.toString();

            ArrayList< ContentProviderOperation > ops = new ArrayList< ContentProviderOperation >();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());
            

            // The back reference to index 0 links this row to the raw contact inserted first in
            // the batch.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                    .build());
            
            // Contacts without an address get a batch of three operations instead of four.
            if (!"".equals(sipAddress)) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.CommonDataKinds.SipAddress.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, sipAddress)
                        .withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, 2)
                        .build());
            }
            
            // COMPANY is the DATA1 column. Phone.DATA4 and Phone.TYPE address the generic DATA4
            // and DATA2 columns of this organisation row.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, "Test Run")
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, 1)
                    .withValue(ContactsContract.CommonDataKinds.Phone.DATA4, "Test Contact")
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 1)
                    .build());
            
            try {
                // One call per contact, so the back references to operation 0 resolve within the
                // same batch.
                service.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            }
            catch (Exception e) {
                e.printStackTrace();
                Log2.logThrowable(e);
            }
        }

        service.mainHandler.post(new ContactCreate500Done(this));
    }
}
