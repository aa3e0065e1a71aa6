/*
 * Runnable that OldCallLogCreateThread posts to the main handler after the old rows are written.
 */
package com.teltemex.cgphone.context;

final class OldCallLogCreateDone implements Runnable {

    final OldCallLogCreateThread thread;

    OldCallLogCreateDone(final OldCallLogCreateThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        thread.service.showToast("Test old call log data has been created");
    }
}
