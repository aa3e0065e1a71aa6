/*
 * Screen operations the presenter drives: render a contact's name, organization and SIP addresses,
 * close the screen, or clear it.
 */
package com.teltemex.cgphone.contacts;

import com.dorsarex.voipengine.util.SipUri;

import java.util.List;

/**
 * Contact view interface.
 *
 */
public interface ContactView {
    void showContact(String name, String organization, List<SipUri> uris);
    void close();
    void clear();
}
