package com.teltemex.cgphone.ui.chat;

import android.content.Intent;

import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.util.SipUri;

/**
 * Controller for chat threads and messages.
 */
public interface ChatController {

  /**
   * Finds a message with a specific Message-ID.
   *
   * @param messageId the Message-ID.
   * @return the {@link EsimMessage} for the given Message-ID or {@code null} if the given Message-ID
   * was not found.
   */
  EsimMessage findMessage(String messageId);

  /**
   * Stores a message.
   *
   * @param message the message to store.
   */
  void storeMessage(EsimMessage message);

  /**
   * Opens the given remote party.
   *
   * @param peer the peer to open.
   */
  void openPeer(SipUri peer);

  /**
   * Creates a new message thread with messages.
   *
   * @param threadId the thread id
   * @param messageId the message id
   * @param contact the peer of the thread
   */
  void createThread(String threadId, String messageId, SipUri contact);

  /**
   * Deletes a message thread.
   *
   * @param threadId the thread id
   */
  void deleteThread(String threadId);

  /**
   * Marks an unread message thread as read.
   *
   * @param threadId the thread id
   */
  void markThreadRead(String threadId);

  /**
   * Returns the draft text. Nothing here fixes whether a missing draft comes back as null or as an
   * empty string, so callers should handle both.
   */
  String getDraftText();

  /**
   * Opens a thread in the UI.
   *
   * @param threads intent to open
   * @param threadId id of the thread to open
   */
  void openThread(Intent threads, String threadId);

}
