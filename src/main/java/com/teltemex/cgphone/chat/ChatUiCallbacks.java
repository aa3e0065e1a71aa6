/*
 * Output hooks that a chat backend calls to post message notifications, broadcast availability and
 * thread changes, show send errors, play a sound and open the chat screen. ChatService implements
 * them, and ChatController also takes its application context from them.
 */
package com.teltemex.cgphone.chat;

import android.content.Context;

import com.dorsarex.voipengine.util.SipUri;

public interface ChatUiCallbacks
{
    public abstract Context getApplicationContext();

    public abstract void showChatNotification( int notificationId, String threadId, SipUri senderUri, int messageCount );

    public abstract void notifyChatAvailability( boolean availabilityStatus );

    public abstract void notifyPeerChatAvailability( boolean availabilityStatus, String peerSipUri, boolean publicKeyFound );

    public abstract void showErrorPopup( int errorCode );

    public abstract void notifyThreadUpdate();

    public abstract void showChatAvailable();

    public abstract void showChatUnavailable();

    public abstract void startChatActivity( String threadId );

    public abstract void playNotificationSound();


}
