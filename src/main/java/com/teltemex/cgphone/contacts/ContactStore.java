package com.teltemex.cgphone.contacts;

/**
 * Supports creation and editing of contacts.
 *
 */
public interface ContactStore {
    /**
     * Updates the contact's SIP row, or adds one if none exists.
     */
    void updateSipAddress(String id, String sipAddress);
    void createContact(String name, String sipAddress);
}
