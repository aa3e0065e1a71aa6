/*
 * Defines the presenter contract for the chat screen together with the broadcast vocabulary that
 * drives it: one intent action, the event kinds and the extra keys. Each string is the interface's
 * canonical name plus a suffix, so UPDATE_VIEW_ACTION is
 * "com.teltemex.cgphone.ui.chat.ChatView.update_view".
 */
package com.teltemex.cgphone.ui.chat;

import android.content.Intent;

import com.dorsarex.voipengine.util.DisplayNameResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface ChatView {
  final String PREFIX = ChatView.class.getCanonicalName();

  static final String UPDATE_VIEW_ACTION = String.format("%s.update_view", PREFIX);

  public enum ChatAction {
    NONE(String.format("%s.none", PREFIX)),
    CHAT_STATUS(String.format("%s.chat_status", PREFIX)),
    THREAD_UPDATE(String.format("%s.thread_update", PREFIX)),
    ERROR_POPUP(String.format("%s.error_popup", PREFIX));

    public final String key;
    /**
     * Sized to the number of constants and filled by the static block, which runs after every
     * constant exists.
     */
    private final static Map<String, ChatAction> BY_KEY = new ConcurrentHashMap<String, ChatAction>(
        ChatAction.values().length);

    static {
      for (final ChatAction action : ChatAction.values()) {
        BY_KEY.put(action.key, action);
      }
    }

    private ChatAction(final String key) {
      this.key = key;
    }

    public static ChatAction fromKey(final String action) {
      if (action == null) {
        return NONE;
      }
      // Unknown keys map to NONE just as null does, so callers never get null back.
      return BY_KEY.containsKey(action) ? BY_KEY.get(action) : NONE;
    }
  }

  public enum ChatExtra {
    THREAD_ID(String.format("%s.thread_id", PREFIX)),
    /**
     * The key's suffix is remote_peer_id, not peer_uri; senders and readers have to use this
     * constant rather than a name spelled out by hand.
     */
    PEER_URI(String.format("%s.remote_peer_id", PREFIX)),
    CHAT_AVAILABILITY(String.format("%s.chat_availability", PREFIX)),
    KEY_AVAILABILITY(String.format("%s.key_availability", PREFIX)),
    EVENT(String.format("%s.event", PREFIX)),
    ERROR_TITLE_ID(String.format("%s.error_title", PREFIX)),
    ERROR_TEXT_ID(String.format("%s.error_text", PREFIX)),
    ERROR_NUMBER(String.format("%s.error_number", PREFIX)),
    NOTIFICATION_ID(String.format("%s.notification_id", PREFIX));

    public final String key;

    private ChatExtra(final String key) {
      this.key = key;
    }
  }

  void onStart();

  void onResume(Intent intent);

  void setNameResolver(DisplayNameResolver nameResolver);

  void sendInput(String input);

  /**
   * Called when the chat is paused; saves the current draft and leaves the active chat.
   */
  void onPause();

  void onStop();

  void dialPeer();
}
