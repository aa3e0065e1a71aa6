/*
 * Connects a chat screen to the chat service for one thread and peer, driven by the screen's
 * lifecycle calls. onResume prepares the view, sets the title, restores any saved draft, asks for
 * the peer's chat status and marks the thread active. onPause saves the typed text as a draft and
 * marks the thread inactive. onStart and onStop register and unregister a local broadcast
 * receiver, which turns view-update broadcasts into screen calls. That receiver also keeps the two
 * availability flags that decide whether sendInput sends and which status the screen shows.
 */
package com.teltemex.cgphone.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.teltemex.cgphone.ChatFactory;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.util.DisplayNameResolver;
import com.dorsarex.voipengine.util.SipUri;

public class ChatPresenter implements ChatView {
    private static final String TAG = ChatPresenter.class.getSimpleName();

    private final ChatScreen view;
    private final ChatController controller;

    /**
     * Changed only by CHAT_STATUS broadcasts; while it is false, sendInput shows an error instead
     * of sending.
     */
    private boolean chatAvailable = false;
    /**
     * Starts false, so the screen reports the key as unavailable until a CHAT_STATUS broadcast for
     * this peer says otherwise; broadcasts without key information keep the last value.
     */
    private boolean keyAvailable = false;

    private final String threadId;
    private final SipUri peerUri;

    private final LocalBroadcastManager broadcastManager;

    private BroadcastReceiver receiver;
    /**
     * Null until setNameResolver is called; onResume hands this field to the peer URI as it
     * stands, so the resolver should be set before resuming.
     */
    private DisplayNameResolver nameResolver;

    public ChatPresenter(final ChatScreen view, final String threadId, final SipUri peerUri) {
        final Context context = view.getApplicationContext();
        this.view = view;
        this.controller = ChatFactory.createChatController(context);
        this.threadId = threadId;
        this.peerUri = peerUri;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public final void onStart() {
        Log2.debug(TAG, "onStart()");
        // Registers a fresh receiver on every call. onStart and onStop must alternate, or an
        // earlier receiver stays registered.
        final IntentFilter filter = new IntentFilter(ChatView.UPDATE_VIEW_ACTION);
        this.receiver = new ChatReceiver();
        this.broadcastManager.registerReceiver(this.receiver, filter);
    }

    @Override
    public final void onStop() {
        Log2.debug(TAG, "onStop()");
        // Unregister the view update receiver
        this.broadcastManager.unregisterReceiver(this.receiver);
    }

    @Override
    public final void onPause() {
        Log2.debug(TAG, "onPause()");
        // Save draft before leaving chat activity
        final String text = this.view.getMessageText();
        // Only a null text skips saving; an empty string is still stored as a draft.
        if (text != null) {
            final EsimMessage draft = new EsimMessage();
            draft.setThreadId(this.threadId);
            draft.setPeerUri(this.peerUri);
            draft.setMessageText(text);
            this.controller.saveDraft(draft);
        }
        // Clear the ChatService's active chat thread
        this.controller.deactivateChat(this.threadId);
    }

    @Override
    public final void onResume(final Intent intent) {
        Log2.debug(TAG, "onResume()");

        this.view.prepareView();

        final String titleFormat = this.controller.getTitleFormat();
        // Let the peer resolve his name in case he is now known
        if (!this.peerUri.isDisplayNameResolved()) {
            this.peerUri.resolveDisplayName(this.nameResolver);
        }
        // The format gets the peer's display name as its only argument, for example "Chat with %s"
        // becomes "Chat with " followed by that name.
        this.view.setTitle(String.format(titleFormat, this.peerUri.getNameToDisplay()));

        // Load cached text
        if (this.threadId != null && !this.threadId.isEmpty()) {
            final EsimMessage draft = this.controller.loadDraft(this.threadId);
            if (draft != null) {
                this.view.setMessageText(draft.getMessageText());
            }
        }

        // Nothing is returned here; the availability flags change only when the receiver later
        // handles a CHAT_STATUS broadcast.
        this.controller.queryChatStatus(this.peerUri.getChatUri());

        this.controller.activateChat(intent, this.threadId);
    }

    @Override
    public final void sendInput(final String message) {
        // Whitespace-only input such as "   " trims to empty and is dropped without feedback;
        // other input is sent untrimmed.
        if (message.trim().isEmpty()) {
            // Cancel empty message
        } else {
            if (this.chatAvailable) {
                this.controller.sendMessage(this.threadId, message, this.peerUri);
                // Empty the message editor
                this.view.clearMessageText();
            } else {
                // Uses -1 as the error number, the same value an ERROR_POPUP broadcast yields when
                // it carries no number.
                this.view.showError(-1);
            }
        }
    }

    @Override
    public final void dialPeer() {
        this.controller.dialPeer(this.peerUri);
    }

    @Override
    public final void setNameResolver(final DisplayNameResolver nameResolver) {
        this.nameResolver = nameResolver;
    }

    private final class ChatReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // A broadcast without an event extra is dropped before refreshView, so it causes no
            // redraw.
            if (!intent.hasExtra(ChatView.ChatExtra.EVENT.key)) {
                Log2.error(TAG, "Intent didn't contain an event!");
                return;
            }
            // fromKey maps null or unknown keys to NONE, which only reaches the final refresh.
            final ChatView.ChatAction action = ChatView.ChatAction.fromKey(intent.getStringExtra(ChatView.ChatExtra.EVENT.key));
            switch (action) {
                case THREAD_UPDATE:
                    ChatPresenter.this.view.onThreadUpdated();
                    break;
                case CHAT_STATUS:
                    // Chat availability is taken from every CHAT_STATUS broadcast whatever peer it
                    // concerns, and becomes false when the extra is absent.
                    ChatPresenter.this.chatAvailable = intent.getBooleanExtra(ChatView.ChatExtra.CHAT_AVAILABILITY.key,
                            false);
                    if (intent.hasExtra(ChatView.ChatExtra.KEY_AVAILABILITY.key) && intent.hasExtra(ChatView.ChatExtra.PEER_URI.key)) {
                        final boolean keyAvail = intent.getBooleanExtra(ChatView.ChatExtra.KEY_AVAILABILITY.key, false);
                        final SipUri peer = SipUri.parseSipAddress(intent.getStringExtra(ChatView.ChatExtra.PEER_URI.key));

                        // Key availability is applied only when the broadcast's peer matches this
                        // chat's peer under equalsRelaxed.
                        if (ChatPresenter.this.peerUri.equalsRelaxed(peer)) {
                            ChatPresenter.this.keyAvailable = keyAvail;
                        }
                    }
                    // Key availability comes first: without a key the screen shows key unavailable
                    // regardless of chat availability.
                    if (ChatPresenter.this.keyAvailable) {
                        if (ChatPresenter.this.chatAvailable) {
                            ChatPresenter.this.view.showChatAvailable();
                        } else {
                            ChatPresenter.this.view.showChatUnavailable();
                        }
                    } else {
                        ChatPresenter.this.view.showKeyUnavailable();
                    }
                    break;
                case NONE:
                    // fall through
                default:
                    break;
                case ERROR_POPUP:
                    final int titleId = intent.getIntExtra(ChatView.ChatExtra.ERROR_TITLE_ID.key, -1);
                    final int messageId = intent.getIntExtra(ChatView.ChatExtra.ERROR_TEXT_ID.key, -1);
                    final int number = intent.getIntExtra(ChatView.ChatExtra.ERROR_NUMBER.key, -1);
                    // Both resource ids must be present; only the error number, possibly -1, is
                    // passed on to the screen.
                    if (titleId != -1 && messageId != -1) {
                        ChatPresenter.this.view.showError(number);
                    }
                    break;
            }
            // Every broadcast with an event extra, including NONE and unrecognised ones, ends with
            // a refresh.
            ChatPresenter.this.view.refreshView();
        }
    }
}
