/*
 * Runnable that ChatCreateThread posts to the main handler to show its completion toast.
 */
package com.teltemex.cgphone.context;

final class ChatCreateDone implements Runnable {

    final ChatCreateThread thread;

    ChatCreateDone(final ChatCreateThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        thread.service.showToast("Done creating test chats");
    }
}
