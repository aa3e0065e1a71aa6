/*
 * Runnable that ContactDeleteThread posts to the main handler to toast that deletion has finished.
 */
package com.teltemex.cgphone.context;

final class ContactDeleteDone implements Runnable {

    final ContactDeleteThread thread;

    ContactDeleteDone(final ContactDeleteThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        thread.service.showToast("Test contacts have been deleted");
    }
}
