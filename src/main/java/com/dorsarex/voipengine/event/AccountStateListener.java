/*
 * Callbacks for account registration progress and account info, each given the affected account.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.Account;

public interface AccountStateListener {
    /* These events provide the affected account. */
    public void onRegistrationStarted(Account account);
    public void onRegistrationState(Account account);
    public void onAccountInfo(Account account);
}
