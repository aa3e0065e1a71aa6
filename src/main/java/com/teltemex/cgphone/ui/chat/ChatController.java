package com.teltemex.cgphone.ui.chat;

import android.content.Intent;

import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.util.SipUri;

/**
 * Controller for chat threads and messages.
 */
public interface ChatController {

  /**
   * Loads the draft of a thread.
   *
   * @param threadId the thread id.
   * @return the draft as an {@link EsimMessage}, or {@code null} if the thread has no draft.
   */
  EsimMessage loadDraft(String threadId);

  /**
   * Stores a draft.
   *
   * @param draft the draft to store.
   */
  void saveDraft(EsimMessage draft);

  /**
   * Calls the given remote party.
   *
   * @param peer the peer to call.
   */
  void dialPeer(SipUri peer);

  /**
   * Sends a message to the peer of a thread.
   *
   * @param threadId the thread id
   * @param messageText the message text
   * @param peerUri the peer of the thread
   */
  void sendMessage(String threadId, String messageText, SipUri peerUri);

  /**
   * Asks for the chat status of a peer.
   *
   * @param peerUri the peer's chat URI
   */
  void queryChatStatus(String peerUri);

  /**
   * Tells the chat service that the thread is no longer open.
   *
   * @param threadId the thread id
   */
  void deactivateChat(String threadId);

  /**
   * Returns the chat title format string, to be filled with the peer's display name.
   */
  String getTitleFormat();

  /**
   * Tells the chat service that the thread is open, dismissing its notification first.
   *
   * @param intent the intent that opened the chat
   * @param threadId id of the open thread
   */
  void activateChat(Intent intent, String threadId);

}
