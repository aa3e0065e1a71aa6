/*
 * Sits between the contact view and the contact actions: user requests go to the actions, and
 * loaded data comes back through showContact to the view. The constructor registers this presenter
 * with the actions. A non-empty result is cached and shown again by later loadContact calls
 * without a new query, whatever id is passed. An empty result closes the view and unlinks the
 * presenter from both sides, leaving the view field null.
 */
package com.teltemex.cgphone.contacts.impl;

import com.teltemex.cgphone.contacts.ContactActions;
import com.teltemex.cgphone.contacts.ContactPresenter;
import com.teltemex.cgphone.contacts.ContactView;
import com.dorsarex.voipengine.util.SipUri;

import java.util.List;

/**
 * Implementation of ContactPresenter.
 * <p/>
 * This implementation keeps the loaded contact data and shows it again on the next load
 * instead of querying the contact once more.
 *
 */

public final class ContactPresenterImpl implements ContactPresenter {

    private final ContactActions actions;
    private ContactView view;

    private PendingContact cached = null;

    public ContactPresenterImpl(ContactActions actions, ContactView view) {
        this.actions = actions;
        this.view = view;
        // Lets the actions deliver loaded results and resets back to this presenter.
        actions.setPresenter(this);
    }

    @Override
    public void dial(String sipUri) {
        actions.dial(sipUri);
    }

    @Override
    public void startChat(String sipsUri) {
        actions.startChat(sipsUri);
    }

    @Override
    public void loadContact(String contactId, String peerDomain) {
        if (cached == null) {
            actions.loadContact(contactId, peerDomain);
        } else {
            // Show the previously loaded contact data again
            showContact(cached.name, cached.organization, cached.uris);
        }
    }

    @Override
    public void showContact(String name, String organization, List<SipUri> uris) {
        // No address in the peer's domain: close the screen and drop both links, so later results
        // from the actions no longer reach this presenter.
        if (uris.isEmpty()) {
            view.close();
            cached = null;
            actions.setPresenter(null);
            view = null;
        } else {
            cached = new PendingContact(name, organization, uris);
            view.showContact(name, organization, uris);
        }
    }

    @Override
    public void reset() {
        view.clear();
    }

    /**
     * Last non-empty result; it holds the same list object that was passed in.
     */
    private final class PendingContact {
        final String name;
        final String organization;
        final List<SipUri> uris;

        public PendingContact(String name, String organization, List<SipUri> uris) {
            this.name = name;
            this.organization = organization;
            this.uris = uris;
        }
    }
}
