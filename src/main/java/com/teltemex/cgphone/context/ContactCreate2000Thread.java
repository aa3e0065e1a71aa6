/*
 * Worker thread that adds 2000 local contacts to the system address book, with one applyBatch per
 * contact. Each contact gets a random capitalised first and last name, a SIP address in the
 * account's domain, and an organisation row with company "Test Run". ContactDeleteThread uses that
 * company value to find them again. A failed batch is logged and the loop moves on to the next
 * contact. onStartup must already have set the account controller, because the domain is read from
 * it for every contact.
 */
package com.teltemex.cgphone.context;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;

import com.dorsarex.logging.Log2;

import java.util.ArrayList;

final class ContactCreate2000Thread extends Thread {

    final TestingService service;

    ContactCreate2000Thread(final TestingService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        String firstName;
        String lastName;
        String sipAddress;

        String lookup = "abcdefghijklmnopqrstuvwxyz";

        final String KEY_PREFIX = "sips:";

        final int NUM_CONTACTS = 2000;
        Log2.debug("TEST", "Generating 2000 contacts now");

        StringBuilder sbFirstName = new StringBuilder();
        StringBuilder sbLastName = new StringBuilder();

        for (int i = 0; i < NUM_CONTACTS; i++) {
            sbFirstName.setLength(0);
            sbLastName.setLength(0);
            
            // Lengths are 5 to 14: 5 plus a value below 10, truncated.
            int nameLen = (int)(5+Math.random()*10);
            int lastLen = (int)(5+Math.random()*10);
            for (int j = 0; j < nameLen; j++) {
                if (j == 0) {
                    // Only the first letter is upper case, e.g. "Kqzmx".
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

            // User parts run from 1000 to 2999; the domain comes from the account controller.
            sipAddress = String.format("%s%d@%s", KEY_PREFIX, i+1000, service.accountManager.getDomain());

            firstName = sbFirstName.toString();
            lastName = sbLastName.toString();

            ArrayList< ContentProviderOperation > ops = new ArrayList< ContentProviderOperation >(4);
            // Raw contact with null account type and name, which makes it a local contact. Its
            // result is index 0 in the batch.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());
            

            // The back reference to index 0 fills RAW_CONTACT_ID with the ID produced by the first
            // operation, so every data row here belongs to the raw contact inserted above in the
            // same batch.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                    .build());
            
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.CommonDataKinds.SipAddress.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, sipAddress)
                    .withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, 2)
                    .build());
            
            // COMPANY is the DATA1 column, which ContactDeleteThread compares with "Test Run".
            // Phone.DATA4 and Phone.TYPE name the generic DATA4 and DATA2 columns, so on this
            // organisation row they set the title to "Test Contact" and write the type again.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, "Test Run")
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, 1)
                    .withValue(ContactsContract.CommonDataKinds.Phone.DATA4, "Test Contact")
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 1)
                    .build());
            
            try {
                // All four operations go in one call so that the back references to operation 0
                // resolve.
                service.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            }
            catch (Exception e) {
                e.printStackTrace();
                Log2.logThrowable(e);
            }
        }

        // Posted after all 2000 contacts have been tried, whether or not some batches failed.
        service.mainHandler.post(new ContactCreate2000Done(this));
    }
}
