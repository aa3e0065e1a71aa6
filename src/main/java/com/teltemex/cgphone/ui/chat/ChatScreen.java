package com.teltemex.cgphone.ui.chat;

import android.content.Context;

/**
 * The chat screen as {@link ChatPresenter} drives it.
 */
public interface ChatScreen {

    Context getApplicationContext();

    void setTitle(CharSequence title);

    /** Returns the text in the input field, or null when there is no input field. */
    String getMessageText();

    void setMessageText(String text);

    void clearMessageText();

    void prepareView();

    void showChatAvailable();

    void showChatUnavailable();

    void showKeyUnavailable();

    void showError(int reason);

    void onThreadUpdated();

    void refreshView();
}
