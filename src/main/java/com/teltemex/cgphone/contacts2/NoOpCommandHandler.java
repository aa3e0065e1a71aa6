package com.teltemex.cgphone.contacts2;

import com.teltemex.cgphone.support.StringCallback;

/**
 * {@link StringCallback} implementation that ignores its input.
 */
public final class NoOpCommandHandler implements StringCallback {

    /**
     * Ignores every label, null included.
     */
    @Override
    public final void accept(String label) {
        // no-op
    }
}
