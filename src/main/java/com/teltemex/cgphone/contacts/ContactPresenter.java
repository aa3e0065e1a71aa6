/*
 * Mediates between contact view and actions: forwards dial, chat and load requests, and receives
 * loaded contact data through showContact or a reset.
 */
package com.teltemex.cgphone.contacts;

import com.dorsarex.voipengine.util.SipUri;

import java.util.List;

/**
 * Contact presenter interface.
 */
public interface ContactPresenter {

    void dial(String sipAddress);
    void startChat(String sipAddress);
    void loadContact(String contactId, String peerDomain);
    void showContact(String name, String organization, List<SipUri> uris);
    void reset();
}
