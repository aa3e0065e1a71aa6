/*
 * Loads a contact's name, organization and SIP addresses from the Android contacts provider with a
 * loader, and starts the call and chat services through intents. loadContact stores the peer
 * domain and starts loader 2 for the contact id. onLoadFinished walks the returned rows, keeps
 * only SIP addresses in that domain, and hands name, organization and addresses to the presenter.
 * setPresenter must be called before results arrive. The activity is held weakly.
 */
package com.teltemex.cgphone.contacts.impl;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.teltemex.cgphone.calls.CallService;
import com.teltemex.cgphone.chat.ChatService;
import com.teltemex.cgphone.contacts.ContactActions;
import com.teltemex.cgphone.contacts.ContactPresenter;
import com.dorsarex.voipengine.util.SipUri;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Android implementation of ContactActions.
 *
 */
public final class AndroidContactActions implements LoaderManager.LoaderCallbacks<Cursor>, ContactActions {

    /**
     * Columns for loader 2: display name, DATA1 (the SIP address on SIP rows, also read as the
     * value of organization rows) and the MIME type that tells each row's kind.
     */
    private static final String[] PROJECTION = {
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.SipAddress.DATA1,
            ContactsContract.Data.MIMETYPE,
    };

    /**
     * Weak so this object does not keep the activity alive; getActivity returns null once the
     * activity is collected.
     */
    private final WeakReference<Activity> activityRef;
    private ContactPresenter presenter;
    /**
     * Domain from the latest loadContact; onLoadFinished keeps only SIP addresses whose parsed
     * domain equals it.
     */
    private String peerDomain;

    public AndroidContactActions(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    private Activity getActivity() {
        return activityRef.get();
    }

    @Override
    public void setPresenter(ContactPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void dial(String sipUri) {
        Intent intent = new Intent(getActivity(), CallService.class);
        intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_DIAL.action);
        intent.putExtra(CallService.ExtraKey.DIAL_STRING.key, sipUri);
        getActivity().getApplicationContext().startService(intent);
    }

    @Override
    public void startChat(String sipsUri) {
        Intent intent = new Intent(getActivity(), ChatService.class);
        // ChatService gets a USER_START_CHAT event with the peer URI; unlike dial, it is started
        // from the activity rather than the application context.
        intent.putExtra(ChatService.ExtraKey.EVENT.key, ChatService.ChatAction.USER_START_CHAT.key);
        intent.putExtra(ChatService.ExtraKey.PEER_URI.key, sipsUri);
        getActivity().startService(intent);
    }

    @Override
    public void loadContact(String contactId, String peerDomain) {
        this.peerDomain = peerDomain;
        Bundle args = new Bundle();
        // The contact id is the contact_id selection value in onCreateLoader.
        args.putString("CONTACT_ID_KEY", contactId);
        // initLoader reuses an existing loader with id 2, ignoring the new arguments, so a later
        // call for another contact id redelivers the first contact's data.
        getActivity().getLoaderManager().initLoader(2, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Loader<Cursor> loader = null;
        String contactId = bundle.getString("CONTACT_ID_KEY");
        // Loader 2 selects every Data row of one contact; any other id queries all Data rows with
        // all columns.
        if (loaderId == 2) {
            loader = new CursorLoader(getActivity(),
                    ContactsContract.Data.CONTENT_URI,
                    PROJECTION,
                    "contact_id = ?",
                    new String[]{ contactId },
                    null);
        } else {
            loader = new CursorLoader(getActivity(),
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 2) {
            int nameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            int mimeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            int dataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.DATA1);
            String organization = "";
            String mime;
            String data;
            List<SipUri> uris = new ArrayList<>();
            String name = null;

            // Rows of every MIME type belonging to the contact arrive here. The name is taken from
            // the first row. The loader can deliver the same cursor again, after a configuration
            // change, so it is read from the start.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                mime = cursor.getString(mimeIndex);
                data = cursor.getString(dataIndex);
                if (name == null) {
                    name = cursor.getString(nameIndex);
                }
                // Rows of other MIME types, such as phone numbers, match no case and are ignored.
                switch (mime) {
                    case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
                        SipUri uri = SipUri.parseSipAddress(data);
                        // Exact, case-sensitive string comparison of the parsed domain with
                        // peerDomain; addresses that fail to parse are skipped.
                        if (uri != null && uri.getDomain().equals(peerDomain)) {
                            uris.add(uri);
                        }
                        break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        // With several organization rows the last one read wins; with none the
                        // value stays the empty string.
                        organization = data;
                        break;
                }
            }

            // The presenter may have been detached by an earlier empty result.
            if (presenter != null) {
                presenter.showContact(name, organization, uris);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the loader this class creates for contacts triggers a reset; the presenter is
        // expected to clear the view, and the released cursor is not read again.
        if (loader.getId() == 2) {
            if (presenter != null) {
                presenter.reset();
            }
        }
    }
}
