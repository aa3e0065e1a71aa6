/*
 * Carries out chat controller requests by sending explicit Intents to ChatService, or to
 * CallService for dialling, with the requested action in the service's EVENT extra. Drafts skip
 * the services and are read and written directly through ChatProvider. The service methods return
 * nothing and only hand the work off. The presenter calls activateChat and queryChatStatus when it
 * resumes, and saveDraft and deactivateChat when it pauses.
 */
package com.teltemex.cgphone.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.calls.CallService;
import com.teltemex.cgphone.chat.ChatService;
import com.teltemex.cgphone.chat.db.ChatProvider;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.util.SipUri;

public class ChatServiceController implements ChatController {
    private static final String TAG = ChatServiceController.class.getSimpleName();

    private final Context context;
    private final Resources resources;

    public ChatServiceController(final Context context) {
        this.context = context;
        // Resources are fetched once here and reused by getTitleFormat.
        this.resources = this.context.getResources();
    }

    @Override
    public final String getTitleFormat() {
        // ChatPresenter fills the chat title format string with the peer's display name.
        return this.resources.getString(R.string.title_activity_chat_with);
    }

    @Override
    public final EsimMessage loadDraft(final String threadId) {
        // Returns whatever ChatProvider finds for the thread; the presenter treats null as no
        // draft.
        return ChatProvider.loadDraft(this.context, threadId);
    }

    @Override
    public final void sendMessage(final String threadId, final String messageText, final SipUri peerUri) {
        // Create a new chat message for the peer and send it over to the ChatService
        final Intent sendIntent = new Intent(this.context, ChatService.class);
        sendIntent.putExtra(ChatService.ExtraKey.EVENT.key, ChatService.ChatAction.USER_SUBMIT_MESSAGE.key);
        sendIntent.putExtra(ChatService.ExtraKey.MESSAGE_TEXT.key, messageText);
        sendIntent.putExtra(ChatService.ExtraKey.THREAD_ID.key, threadId);
        // The peer is sent as its chat URI string, the same form queryChatStatus receives from the
        // presenter.
        sendIntent.putExtra(ChatService.ExtraKey.PEER_URI.key, peerUri.getChatUri());
        this.context.startService(sendIntent);
    }

    @Override
    public final void activateChat(final Intent intent, final String threadId) {
        Log2.debug(TAG, "onResume()");
        // If there's a notification id, dismiss the notification
        if (intent != null) {
            // -1 means no notification id; only a real id sends NOTIFICATION_DISMISSED, and it
            // goes out before the CHAT_ACTIVE request.
            final int notificationId = intent.getIntExtra(ChatView.ChatExtra.NOTIFICATION_ID.key, -1);
            if (notificationId != -1) {
                final Intent service = new Intent(this.context, ChatService.class);
                service.putExtra(ChatService.ExtraKey.EVENT.key, ChatService.ChatAction.NOTIFICATION_DISMISSED.key);
                service.putExtra(ChatService.ExtraKey.NOTIFICATION_ID.key, notificationId);
                this.context.startService(service);
            }
        }
        // Tell the chat service that the user's currently interacting with this Thread
        final Intent eventIntent = new Intent(this.context, ChatService.class);
        eventIntent.putExtra(ChatService.ExtraKey.EVENT.key, ChatService.ChatAction.CHAT_ACTIVE.key);
        eventIntent.putExtra(ChatService.ExtraKey.THREAD_ID.key, threadId);
        this.context.startService(eventIntent);
    }

    @Override
    public final void queryChatStatus(final String peerUri) {
        // Query the chat status of the peer from the ChatService
        final Intent chatService = new Intent(this.context, ChatService.class);
        chatService.putExtra(ChatService.ExtraKey.EVENT.key, ChatService.ChatAction.QUERY_CHAT_STATUS.key);
        // The peer arrives here already converted to its chat URI string by the caller.
        chatService.putExtra(ChatService.ExtraKey.PEER_URI.key, peerUri);
        this.context.startService(chatService);
    }

    @Override
    public final void dialPeer(final SipUri peerUri) {
        // Dial the Peer
        final Intent callService = new Intent(this.context, CallService.class);
        callService.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_DIAL.action);
        // Dialling uses the callable form of the URI rather than the chat form, and takes the
        // action from the enum's action field instead of key.
        callService.putExtra(CallService.ExtraKey.DIAL_STRING.key, peerUri.getCallableUri());
        this.context.startService(callService);
    }

    @Override
    public final void saveDraft(final EsimMessage draft) {
        ChatProvider.saveDraft(this.context, draft);
    }

    @Override
    public final void deactivateChat(final String threadId) {
        // Set the ChatService out of active chat mode
        final Intent chatService = new Intent(this.context, ChatService.class);
        // Counterpart of the CHAT_ACTIVE request in activateChat, identifying the thread the same
        // way.
        chatService.putExtra(ChatService.ExtraKey.EVENT.key, ChatService.ChatAction.CHAT_DISMISSED.key);
        chatService.putExtra(ChatService.ExtraKey.THREAD_ID.key, threadId);
        this.context.startService(chatService);
    }
}
