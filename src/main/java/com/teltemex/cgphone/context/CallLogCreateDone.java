/*
 * Runnable that CallLogCreateThread posts to the service's main handler so the completion toast is
 * shown on the main thread.
 */
package com.teltemex.cgphone.context;

final class CallLogCreateDone implements Runnable {

    final CallLogCreateThread thread;

    CallLogCreateDone(final CallLogCreateThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        thread.service.showToast("Test call log data has been created");
    }
}
