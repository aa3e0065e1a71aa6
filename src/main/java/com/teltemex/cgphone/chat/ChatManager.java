/*
 * Chat operations for sending, saving and tracking messages, which ChatController implements over
 * an Esim session and the chat content provider.
 */
package com.teltemex.cgphone.chat;

import com.dorsarex.voipengine.chat.EsimMessage;

public interface ChatManager
{
    public int sendMessage( EsimMessage message );
    public void saveMessage( EsimMessage message );
    public boolean canTalkSecurelyTo( String uri );
    public void stop();
    public int markStaleMessagesFailed();
    public int updateMessageState( String messageId, EsimMessage.State newState );
}
