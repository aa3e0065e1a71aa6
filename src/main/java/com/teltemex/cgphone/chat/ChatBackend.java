/*
 * Declares the chat operations that the rest of the package delegates to. ChatService forwards
 * user commands from intents here, and ChatController reports received messages, delivery-state
 * changes and connectivity through it.
 */
package com.teltemex.cgphone.chat;

import com.dorsarex.voipengine.chat.EsimMessage;

public interface ChatBackend
{
    public abstract void storeIncomingMessage( EsimMessage message );
    public abstract void dismissNotification( int notificationId );
    public abstract void updateMessageState( String messageId, EsimMessage.State newState );
    public abstract void activateChat( String threadId );
    public abstract void deactivateChat( String threadId );
    public abstract void shutdown();
    public abstract void sendUserMessage( String threadId, String peerUri, String message, long localDate );
    public abstract void queryChatStatus();
    public abstract void queryPeerStatus( String peerUri );
    public abstract void startChat( String peerUri );
    /**
     * ChatController calls this with true when it starts, with false in stop(), and with the
     * account's online state on each account update.
     */
    public abstract void setChatAvailable( boolean availability );
}
