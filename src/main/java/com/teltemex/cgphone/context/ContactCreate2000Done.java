/*
 * Runnable that ContactCreate2000Thread posts to the main handler to toast that generation has
 * finished.
 */
package com.teltemex.cgphone.context;

final class ContactCreate2000Done implements Runnable {

    final ContactCreate2000Thread thread;

    ContactCreate2000Done(final ContactCreate2000Thread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        thread.service.showToast("Done creating 2000 test contacts");
    }
}
