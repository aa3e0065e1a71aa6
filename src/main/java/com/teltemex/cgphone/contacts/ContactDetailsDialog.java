package com.teltemex.cgphone.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.contacts.impl.AndroidContactStore;
import com.dorsarex.voipengine.util.SipUri;

/**
 * Dialog for adding a new contact.
 */
public final class ContactDetailsDialog extends DialogFragment {

    /**
     * Set before the dialog is shown, because the save button writes the new contact through it.
     * A dialog that the system recreates, after a rotation for example, makes its own.
     */
    public ContactStore store;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (store == null) {
            store = new AndroidContactStore(getActivity());
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        String name = getArguments().getString("PEER_NAME");
        String sipAddress = getArguments().getString("PEER_SIP_ADDRESS");
        // The domain of the passed address is kept and reused when saving; only the extension can
        // be edited. An address that fails to parse gives no domain, and saves nothing.
        final SipUri uri = SipUri.parseSipAddress(sipAddress);

        View v = inflater.inflate(R.layout.contact_details_dialog, null);
        final TextView nameView = (TextView) v.findViewById(R.id.contact_name);
        final TextView sipAddressView = (TextView) v.findViewById(R.id.contact_sip_address);
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(name);
        }
        if (uri != null) {
            // Only the extension is shown. The domain is added back on save.
            sipAddressView.setText(uri.getExtension());
        }

        builder.setView(v)
                .setPositiveButton(R.string.contact_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String extension = sipAddressView.getText().toString();
                        // An empty extension saves nothing, but the dialog still closes.
                        if (!TextUtils.isEmpty(extension) && uri != null) {
                            SipUri newUri = SipUri.create(extension, uri.getDomain());
                            store.createContact(nameView.getText().toString(),
                                    newUri.getSipsUri());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setTitle(R.string.contact_add_new);
        return builder.create();
    }
}
