/*
 * Runnable that ChatDeleteThread posts to the main handler to show its completion toast.
 */
package com.teltemex.cgphone.context;

final class ChatDeleteDone implements Runnable {

    final ChatDeleteThread thread;

    ChatDeleteDone(final ChatDeleteThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        thread.service.showToast("Test chats have been deleted");
    }
}
