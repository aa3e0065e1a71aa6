/*
 * Shows one contact in a list fragment. newInstance stores the contact id and domain in the
 * fragment's arguments, onCreateView inflates the layout and keeps the two text views, and
 * onActivityCreated creates a presenter from the component registry and asks it to load the
 * contact. The presenter then answers through the ContactView methods: showContact fills the views
 * and sets a SipAddressAdapter over the addresses, clear empties everything, and close finishes
 * the hosting activity.
 */
package com.teltemex.cgphone.ui;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.contacts.ContactPresenter;
import com.teltemex.cgphone.contacts.ContactView;
import com.teltemex.cgphone.contacts.impl.SipAddressAdapter;
import com.teltemex.cgphone.support.ComponentRegistry;
import com.dorsarex.voipengine.util.SipUri;

import java.util.List;

/**
 * The contact's name, organization and SIP addresses in the account domain, each with call and
 * chat buttons. A contact with no address in the domain closes the screen.
 */
public final class ContactDetailsFragment extends ListFragment implements ContactView {
    private ContactPresenter presenter;
    private TextView nameView;
    private TextView organizationView;

    /**
     * The values go into the arguments bundle rather than fields because the framework keeps that
     * bundle when it recreates the fragment through its no-argument constructor.
     */
    public static ContactDetailsFragment newInstance(final long contactId, final String domain) {
        final ContactDetailsFragment fragment = new ContactDetailsFragment();
        final Bundle bundle = new Bundle();
        bundle.putLong("CONTACT_ID_KEY", contactId);
        bundle.putString("DOMAIN_KEY", domain);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_contact_details, container, false);
        nameView = (TextView) v.findViewById(R.id.contact_details_name);
        organizationView = (TextView) v.findViewById(R.id.contact_details_organization);
        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter is created only here, after onCreateView has set nameView and
        // organizationView, so its callbacks find both views in place.
        presenter = ComponentRegistry.instance.component.createContactPresenter(this);
        final Bundle b = getArguments();
        // The id travels as a string; a missing extra in ContactDetails arrives as -1 and is
        // passed on as "-1".
        presenter.loadContact(String.valueOf(b.getLong("CONTACT_ID_KEY")), b.getString("DOMAIN_KEY"));
    }

    @Override
    public void showContact(final String name, final String organization, final List<SipUri> uris) {
        nameView.setText(name);
        organizationView.setText(organization);
        // Each showContact builds a new adapter that replaces the previous list, and hands it the
        // presenter for the rows' buttons.
        setListAdapter(new SipAddressAdapter(presenter, getActivity(), uris));
    }

    @Override
    public void close() {
        getActivity().finish();
    }

    @Override
    public void clear() {
        nameView.setText("");
        organizationView.setText("");
        // A null adapter empties the address list.
        setListAdapter(null);
    }
}
