/*
 * Runs the chat side of an account on an Esim session built from the account URI and the VoIP
 * engine. Outgoing messages go to Esim and, once accepted, into the chat content provider. Esim
 * callbacks come back through MessageListener, which updates message rows and passes incoming
 * messages and state changes to the ChatBackend. ConnectionListener passes account online changes
 * to the backend as chat availability. The constructor starts the session and registers both
 * listeners, and stop() must be called to detach them and shut the session down.
 */
package com.teltemex.cgphone.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.teltemex.cgphone.AccountStatusMonitor;
import com.teltemex.cgphone.account.Updatable;
import com.teltemex.cgphone.chat.db.ChatProvider;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.Esim;
import com.dorsarex.voipengine.VoIpEngine;
import com.dorsarex.voipengine.chat.EsimMessage;

import java.util.Date;

public final class ChatController implements ChatManager
{
    /**
     * Receives incoming messages, delivery-state changes and availability; stop() reports chat
     * unavailable to it but does not shut it down.
     */
    final ChatBackend chatBackend;

    private final Context context;
    final ChatUiCallbacks uiCallbacks;
    private final MessageListener chatListener;
    private final ConnectionListener connectionListener;

    /**
     * Set once in the constructor; canTalkSecurelyTo and stop still check it for null before use.
     */
    private Esim esim;
    private final VoIpEngine voipEngine;
    final AccountStatusMonitor account;

    public ChatController( ChatUiCallbacks uiCallbacks, ChatBackend backend
            , AccountStatusMonitor account, VoIpEngine voipEngine )
    {
        this.voipEngine = voipEngine;

        this.context = uiCallbacks.getApplicationContext();
        this.uiCallbacks = uiCallbacks;
        this.chatBackend = backend;
        // uiCallbacks must already be assigned here, because MessageListener reads its content
        // resolver when it is constructed.
        this.chatListener = new MessageListener();
        // account must be assigned before ConnectionListener is created, because that listener's
        // field initializer calls account.isOnline().
        this.account = account;
        this.connectionListener = new ConnectionListener();
        account.addListener( connectionListener );

        Log2.debug( "Messages", "Starting Esim" );
        // Chat is reported available as soon as the session starts, whatever the account's online
        // state; the next account update replaces this with the real state.
        chatBackend.setChatAvailable( true );
        esim = new Esim( account.getAccountUri(), voipEngine );
        esim.addChatListener( chatListener );
    }

    @Override
    public final int sendMessage( EsimMessage message )
    {
        // Only the four result codes listed below count as sent; for any other code the result is
        // returned with nothing stored and the draft kept.
        int result = esim.send( message );
        switch( result )
        {
            // Success cases
            case 0:
            case 182:
            case 183:
            case 200:
            {
                Log2.debug( "Messages", "Assigned message id is: " + message.getMessageId()
                        + ", send result is " + result );
                // The stored row starts in SENDING; a later delivery status replaces it, and
                // markStaleMessagesFailed turns it to FAILED if it is still SENDING a minute after
                // creation.
                message.setState( EsimMessage.State.SENDING );
                ChatProvider.saveMessage( context, message );
                ChatProvider.deleteDraft( context, message.getThreadId() );
                break;
            }
            default:
        }
        return result;
    }

    @Override
    public final void saveMessage( EsimMessage message )
    {
        ChatProvider.saveMessage( context, message );
    }

    @Override
    public final boolean canTalkSecurelyTo( String uri )
    {
        return esim != null && esim.canTalkSecurelyTo( uri );
    }

    @Override
    public final void stop()
    {
        account.removeListener( connectionListener );
        if( esim != null )
        {
            Log2.debug( "Messages", "Stopping Esim" );
            chatBackend.setChatAvailable( false );
            esim.removeChatListener( chatListener );
            esim.shutdown();
        }
    }

    @Override
    public final int markStaleMessagesFailed()
    {
        int affectedRows = 0;
        ContentValues update = new ContentValues();
        update.put( ChatProvider.MessageColumns.MessageColumn.STATE.columnName
                , EsimMessage.State.FAILED.name() );

        // Cutoff in whole seconds, e.g. at 500,000 ms it is (500,000 - 60,000) / 1000 = 440, so
        // only SENDING rows created before second 440 become FAILED.
        long oneMinuteAgo = ( System.currentTimeMillis() - 60 * 1000 ) / 1000;
        ContentResolver resolver = context.getContentResolver();
        // A failing update is logged and the method then reports 0 rows instead of throwing.
        try
        {
            affectedRows = resolver.update( ChatProvider.messagesUri, update
                    , String.format( "%s=? AND %s<?"
                        , ChatProvider.MessageColumns.MessageColumn.STATE.columnName
                        , ChatProvider.ThreadColumns.ThreadColumn.CREATED.columnName )
                    , new String[]{ EsimMessage.State.SENDING.name(), String.valueOf( oneMinuteAgo ) } );
        }
        catch( Exception e )
        {
            Log2.error( "Messages", "Unable to update failed messages state" );
            Log2.logThrowable( e );
        }

        return affectedRows;
    }

    @Override
    public final int updateMessageState( String messageId, EsimMessage.State newState )
    {
        ContentValues update = new ContentValues();
        update.put( ChatProvider.MessageColumns.MessageColumn.STATE.columnName
                , newState.name() );
        // Targets the single row at messageUri/messageId and returns the provider's row count;
        // unlike markStaleMessagesFailed, provider exceptions reach the caller.
        return context.getContentResolver()
            .update( ChatProvider.messageUri.buildUpon()
                    .appendPath( messageId ).build()
                    , update, null, null );
    }

    private final class ConnectionListener implements Updatable
    {
        /**
         * Snapshot taken when the listener is built; update() refreshes it before passing it on.
         */
        private boolean connected = account != null && account.isOnline();

        @Override
        public final void update()
        {
            connected = account.isOnline();
            // Each account notification is passed on, even when the online state has not changed.
            chatBackend.setChatAvailable( connected );
        }
    }

    private final class MessageListener implements Esim.ChatListener
    {
        private final ContentResolver resolver
            = uiCallbacks.getApplicationContext().getContentResolver();

        @Override
        public final void onMessageDelivery( int errorCode )
        {
            // Only logged; no message row changes and the UI is not told.
            Log2.error( "Messages", "An error occurred trying to send a message: " + errorCode );
        }

        @Override
        public final void onMessageDeliveryStatus( String messageId
                , EsimMessage.Disposition.Type dispositionType, EsimMessage.Disposition.Status status )
        {
            int updatedRows = 0;

            EsimMessage.State newState;
            // PROCESSING with STORED gives ENQUEUED, DELIVERY with DELIVERED gives DELIVERED, any
            // ERROR or FAILED status gives FAILED, and anything else leaves SENDING; e.g. DELIVERY
            // with ERROR fails the first two tests and becomes FAILED.
            if( EsimMessage.Disposition.Type.PROCESSING.equals( dispositionType )
                    && EsimMessage.Disposition.Status.STORED.equals( status ) )
            {
                newState = EsimMessage.State.ENQUEUED;
            }
            else if( EsimMessage.Disposition.Type.DELIVERY.equals( dispositionType )
                    && EsimMessage.Disposition.Status.DELIVERED.equals( status ) )
            {
                newState = EsimMessage.State.DELIVERED;
            }
            else if( EsimMessage.Disposition.Status.ERROR.equals( status )
                    || EsimMessage.Disposition.Status.FAILED.equals( status ) )
            {
                newState = EsimMessage.State.FAILED;
            }
            else
            {
                newState = EsimMessage.State.SENDING;
            }

            ContentValues values = new ContentValues();
            // Type and status are stored by enum ordinal, so reordering those enums changes what
            // existing rows mean.
            values.put( ChatProvider.MessageColumns.MessageColumn.DISPOSITION_TYPE.columnName
                    , dispositionType.ordinal() );
            values.put( ChatProvider.MessageColumns.MessageColumn.DISPOSITION_STATUS.columnName
                    , status.ordinal() );
            values.put( ChatProvider.MessageColumns.MessageColumn.STATE.columnName, newState.name() );

            // Retry for up to two seconds in case the message row is not written yet
            long startTime = System.currentTimeMillis();
            String[] selectionArgs = { messageId };
            // Retries every 100 ms until exactly one row matches or about two seconds pass,
            // roughly 20 attempts; the sleep also runs after the successful attempt, and an
            // interrupt only cuts that sleep short.
            while( updatedRows != 1 && System.currentTimeMillis() - startTime < 2000 )
            {
                updatedRows = resolver.update( ChatProvider.messageUri.buildUpon()
                            .appendPath( messageId ).build()
                            , values, ChatProvider.MessageColumns.MessageColumn.MESSAGE_ID.columnName + "=?"
                            , selectionArgs );
                try
                {
                    Thread.sleep( 100 );
                }
                catch( InterruptedException ie )
                {
                }
            }
            if( updatedRows != 1 )
            {
                Log2.error( "Messages", "Tried to update the disposition status of a message that doesn't exist: " + messageId );
            }
            // The backend is told the new state even when no row could be updated.
            chatBackend.updateMessageState( messageId, newState );
        }

        @Override
        public final void onMessageReceive( EsimMessage message, int statusCode )
        {
            // The thread id is the peer's SIPS URI, so messages from one peer share a thread;
            // ChatService.startChatActivity likewise passes a thread id as the peer URI.
            message.setThreadId( message.getPeerUri().getSipsUri() );
            message.setIsNew( true );
            // The creation time is set to the local time of receipt.
            message.setCreated( new Date( System.currentTimeMillis() ) );
            // statusCode is not used
            chatBackend.storeIncomingMessage( message );
        }

        @Override
        public final void onMessageSend( EsimMessage message, int statusCode )
        {
        }
    }
}
