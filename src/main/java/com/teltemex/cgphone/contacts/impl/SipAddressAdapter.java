/*
 * Turns each SipUri into a list row with its address text and call and chat buttons that act
 * through the presenter. ArrayAdapter inflates or reuses the row and fills contact_detail_uri.
 * getView then replaces that text and binds both buttons to the row's address.
 */
package com.teltemex.cgphone.contacts.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.contacts.ContactPresenter;
import com.dorsarex.voipengine.util.SipUri;

import java.util.List;

/**
 * Array adapter for displaying a list of sip addresses.
 *
 */
public final class SipAddressAdapter extends ArrayAdapter<SipUri> {

    private final ContactPresenter presenter;

    public SipAddressAdapter(ContactPresenter presenter, Context context, List<SipUri> uris) {
        super(context, R.layout.contact_details_list_item,
                R.id.contact_detail_uri,
                uris);
        this.presenter = presenter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or recycles the layout and writes the item's toString() into
        // contact_detail_uri; that text is replaced below.
        View v = super.getView(position, convertView, parent);
        TextView uriText = (TextView) v.findViewById(R.id.contact_detail_uri);
        ImageButton im = (ImageButton) v.findViewById(R.id.contact_detail_send_im);
        ImageButton call = (ImageButton) v.findViewById(R.id.contact_detail_call);
        SipUri uri = getItem(position);
        // The shown text is always "sips:" plus the extension, without a domain; extension 1234
        // shows "sips:1234".
        String displayUri = "sips:" + uri.getExtension();
        // Calling uses the sip form and chatting the sips form of the same address; both are
        // captured as finals for the listeners.
        final String sipUri = uri.getSipUri();
        final String sipsUri = uri.getSipsUri();
        uriText.setText(displayUri);
        // Listeners are set on every getView, replacing those of a recycled row, so a reused view
        // acts on its current address.
        call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.dial(sipUri);
            }
        });
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.startChat(sipsUri);
            }
        });
        return v;
    }
}
