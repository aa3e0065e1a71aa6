/*
 * Contact operations: load a contact by id for a peer domain, dial, start a chat, and register the
 * presenter that receives loaded results.
 */
package com.teltemex.cgphone.contacts;

/**
 * Contact controller interface.
 */
public interface ContactActions {
    void loadContact(String contactId, String peerDomain);
    void setPresenter(ContactPresenter presenter);
    void dial(String sipUri);
    void startChat(String sipsUri);
}
