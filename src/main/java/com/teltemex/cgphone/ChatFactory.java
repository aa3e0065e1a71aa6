/*
 * Static methods that each construct one concrete chat or UI class from their arguments and return
 * it as its interface or base type. The singleton instance holds no state.
 */
package com.teltemex.cgphone;

import android.content.Context;

import com.teltemex.cgphone.chat.ChatBackend;
import com.teltemex.cgphone.chat.ChatManager;
import com.teltemex.cgphone.chat.ChatSession;
import com.teltemex.cgphone.chat.ChatUiCallbacks;
import com.teltemex.cgphone.ui.chat.ChatActivity;
import com.teltemex.cgphone.ui.chat.ChatController;
import com.teltemex.cgphone.ui.chat.ChatServiceController;
import com.teltemex.cgphone.ui.chat.ChatPresenter;
import com.teltemex.cgphone.ui.chat.ChatScreen;
import com.teltemex.cgphone.ui.chat.ChatView;
import com.dorsarex.voipengine.VoIpEngine;
import com.dorsarex.voipengine.util.SipUri;

public final class ChatFactory {

	private static final ChatFactory instance = new ChatFactory();

	public static ChatFactory getInstance() { return instance; }

	public static ChatView createChatView(ChatScreen activity, String extension, SipUri sipURI) {
		return new ChatPresenter(activity, extension, sipURI);
	}

	public static ChatController createChatController(Context ctx) {
		return new ChatServiceController(ctx);
	}

	/**
	 * Returns a raw Class for the activity to launch.
	 */
	public static Class getChatActivityClass() {
		return ChatActivity.class;
	}

	public static ChatBackend createChatSession(ChatUiCallbacks callbacks, AccountStatusMonitor account, VoIpEngine engine) {
		return new ChatSession(callbacks, account, engine);
	}

	public static ChatManager createChatCall(ChatUiCallbacks callbacks, ChatBackend sess, AccountStatusMonitor acc,
			VoIpEngine eng) {
		// Fully qualified because the ui.chat ChatController is imported under the same simple
		// name.
		return new com.teltemex.cgphone.chat.ChatController(callbacks, sess, acc, eng);
	}

}
