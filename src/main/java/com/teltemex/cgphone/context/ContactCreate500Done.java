/*
 * Runnable that ContactCreate500Thread posts to the main handler to toast that generation has
 * finished.
 */
package com.teltemex.cgphone.context;

final class ContactCreate500Done implements Runnable {

    final ContactCreate500Thread thread;

    ContactCreate500Done(final ContactCreate500Thread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        thread.service.showToast("Done creating 500 test contacts");
    }
}
