/*
 * Android service that turns command intents into chat backend calls and turns backend callbacks
 * into notifications and broadcasts. Each start intent carries an EVENT extra whose value is
 * looked up as a ChatAction and dispatched to the ChatBackend. The backend is built through
 * ChatFactory only when the app bootstrap reports startup, so commands that reach it need
 * onStartup to have run first. As ChatUiCallbacks, the service posts message notifications, plays
 * the notification sound, opens the chat activity and sends local broadcasts to the thread list,
 * chat view and call log fragments.
 */
package com.teltemex.cgphone.chat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.teltemex.cgphone.AccountStatusMonitor;
import com.teltemex.cgphone.App;
import com.teltemex.cgphone.ChatFactory;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.StartupListener;
import com.teltemex.cgphone.support.ComponentRegistry;
import com.teltemex.cgphone.ui.CallLogFragment;
import com.teltemex.cgphone.ui.MainActivity;
import com.teltemex.cgphone.ui.ThreadsFragment;
import com.teltemex.cgphone.ui.chat.ChatView;
import com.teltemex.cgphone.ui.chat.ChatView.ChatExtra;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.VoIpEngine;
import com.dorsarex.voipengine.util.SipUri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatService extends Service implements StartupListener
        , ChatUiCallbacks
{
    private static final String TAG = ChatService.class.getSimpleName();
    /**
     * Prefix for every ExtraKey and most ChatAction keys, so the extras are qualified by this
     * class's full name.
     */
    private static final String CANONICAL_NAME = ChatService.class.getCanonicalName();

    private AccountStatusMonitor account;
    private VoIpEngine voipEngine;
    private ChatBackend chatBackend;
    /**
     * Set by a SKIP_CHECKS command and never cleared here; while set, every availability flag in
     * outgoing broadcasts is forced to true.
     */
    private boolean skipChecks = false;
    /**
     * Chat activity class from ChatFactory, used as the target of notification intents and of the
     * chat view broadcasts.
     */
    private Class activityClass;

    private void sendLocalBroadcast( Intent intent )
    {

        // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
        // app's process.
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        // Start-only service: binding is refused, so all commands arrive through onStartCommand.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log2.debug( TAG, "ChatService created " + this );

        // the chat backend is created in onStartup
        App.getServices().addListener( this );

        activityClass = ChatFactory.getInstance().getChatActivityClass();
    }

    @Override
    public void onDestroy()
    {
        Log2.debug( TAG, "ChatService destroyed " + this );

        App.getServices().removeListener( this );

        // Shuts down the backend built in onStartup, which therefore has to have run before the
        // service is destroyed.
        chatBackend.shutdown();

        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if( intent == null )
        {
            // A null intent is only logged; no command is run.
            Log2.debug( TAG, "Received null intent" );
        }
        else
        {
            Log2.debug( TAG, String.format( "Received intent %s"
                    , intent.getStringExtra( ExtraKey.EVENT.key ) ) );

            // A missing or unknown EVENT value maps to NONE, which has no case below and is
            // ignored.
            ChatAction event = ChatAction.fromKey( intent.getStringExtra( ExtraKey.EVENT.key ) );
            switch( event )
            {
                case USER_SUBMIT_MESSAGE:
                {
                    String messageStr = intent.getStringExtra( ChatService.ExtraKey.MESSAGE_TEXT.key );
                    String threadId = intent.getStringExtra( ChatService.ExtraKey.THREAD_ID.key );
                    String peerUri = intent.getStringExtra( ChatService.ExtraKey.PEER_URI.key );
                    // The message time is the moment the service handles the intent.
                    long now = System.currentTimeMillis();
                    chatBackend.sendUserMessage( threadId, peerUri, messageStr, now );
                    break;
                }
                case USER_START_CHAT:
                {
                    String peerUri = intent.getStringExtra(
                            ExtraKey.PEER_URI.key );
                    chatBackend.startChat( peerUri );
                    break;
                }
                case QUERY_CHAT_STATUS:
                {
                    if( null != chatBackend )
                    {
                        String peerUri = intent == null ? null
                                : intent.getStringExtra( ChatService.ExtraKey.PEER_URI.key );
                        // Without a peer URI the general chat status is queried; with one, only
                        // that peer's status.
                        if( null == peerUri )
                        {
                            chatBackend.queryChatStatus();
                        }
                        else
                        {
                            chatBackend.queryPeerStatus( peerUri );
                        }
                    }
                    break;
                }
                case NOTIFICATION_DISMISSED:
                {
                    // -1 is the default when the extra is absent, so a dismissal without an id is
                    // logged and not forwarded.
                    int notificationId = intent.getIntExtra(
                            ChatService.ExtraKey.NOTIFICATION_ID.key
                            , -1 );
                    if( notificationId == -1 )
                    {
                        Log2.warn( TAG, "Just got a notification dismissed event for id -1" );
                    }
                    else
                    {
                        chatBackend.dismissNotification( notificationId );
                    }
                    break;
                }
                case CHAT_ACTIVE:
                {
                    String threadId = intent.getStringExtra( ChatService.ExtraKey.THREAD_ID.key );
                    // A missing thread id is ignored rather than passed to the backend.
                    if( threadId != null )
                    {
                        chatBackend.activateChat( threadId );
                    }
                    break;
                }
                case CHAT_DISMISSED:
                {
                    String threadId = intent.getStringExtra( ChatService.ExtraKey.THREAD_ID.key );
                    if( threadId != null )
                    {
                        chatBackend.deactivateChat( threadId );
                    }
                    break;
                }
                case SKIP_CHECKS:
                {
                    // Only availability broadcasts are affected; no backend call is made.
                    skipChecks = true;
                    break;
                }
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated just to replay
        // this command.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final void showChatNotification( int notificationId, String threadId
            , SipUri senderUri, int messageCount )
    {
        // The current time cast to int keeps only its low 32 bits and may be negative; it gives
        // each notification its own request code, so FLAG_UPDATE_CURRENT does not overwrite the
        // PendingIntents of earlier notifications.
        int requestCode = (int)System.currentTimeMillis();

        // The display name is resolved once and cached on the SipUri, so later notifications for
        // the same object skip the lookup.
        if( ! senderUri.isDisplayNameResolved() )
        {
            senderUri.resolveDisplayName( ComponentRegistry.getDisplayNameResolver() );
        }
        String senderDisplayName = senderUri.getNameToDisplay();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( this );

        // The icon takes a resource id instead of a Drawable
        notificationBuilder.setSmallIcon( R.drawable.ic_logo_notif );

        notificationBuilder.setAutoCancel( true );
        String title;
        // For more than one message the count goes into the title, e.g. 3 formats the
        // multiple-messages string with 3; one message or fewer uses the fixed single-message
        // title.
        if( messageCount > 1 )
        {
            title = String.format( ChatService.this.getString(
                    R.string.chat_notification_title_multiple_messages )
                    , messageCount );
        }
        else
        {
            title = getResources().getString( R.string.chat_notification_title_single_message );
        }

        notificationBuilder.setContentTitle( title );
        notificationBuilder.setContentText(
            String.format( getString(
                        R.string.chat_notification_text )
                        , senderDisplayName ) );

        // A when of 0 together with setShowWhen(false) keeps any timestamp off the notification.
        notificationBuilder.setWhen( 0 );
        notificationBuilder.setShowWhen( false );

        Intent chatViewIntent = new Intent( this, activityClass );
        chatViewIntent.putExtra( ChatExtra.THREAD_ID.key, threadId );
        chatViewIntent.putExtra( ChatExtra.PEER_URI.key, senderUri.getSipsUri() );
        chatViewIntent.putExtra( ChatExtra.NOTIFICATION_ID.key, notificationId );

        // On API 16 and later the tap opens the chat activity on top of the declared parent
        // activities of MainActivity and the chat activity, so Back returns through the app; older
        // versions open the chat activity alone.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
        {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create( this );
            stackBuilder.addParentStack( MainActivity.class );
            stackBuilder.addParentStack( activityClass );
            stackBuilder.addNextIntent( chatViewIntent );

            notificationBuilder.setContentIntent( stackBuilder.getPendingIntent( requestCode
                    , PendingIntent.FLAG_UPDATE_CURRENT ) );
        }
        else
        {
            notificationBuilder.setContentIntent(
                PendingIntent.getActivity( this, requestCode, chatViewIntent
                        , PendingIntent.FLAG_UPDATE_CURRENT ) );
        }

        // Swiping the notification away sends NOTIFICATION_DISMISSED with this id back to
        // onStartCommand, which passes the id to the backend.
        Intent dismissedIntent = new Intent( this, ChatService.class );
        dismissedIntent.putExtra( ExtraKey.EVENT.key, ChatAction.NOTIFICATION_DISMISSED.key );
        dismissedIntent.putExtra( ExtraKey.NOTIFICATION_ID.key, notificationId );

        PendingIntent deleteIntent = PendingIntent.getService( this, requestCode
                , dismissedIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        notificationBuilder.setDeleteIntent( deleteIntent );

        ( (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE ) )
            .notify( notificationId, notificationBuilder.build() );

        Log2.debug( TAG, String.format( "Generated new message notification with id %d for %s"
                , notificationId, senderUri ) );

    }

    @Override
    public final void notifyChatAvailability( boolean availability )
    {
        // One intent carries the event and availability under the keys that ThreadsFragment,
        // ChatView and CallLogFragment each read, so one payload serves all three receivers.
        Intent threadsFragmentIntent = new Intent( ThreadsFragment.updateAction
                , null, this, ThreadsFragment.class );
        threadsFragmentIntent.putExtra( ThreadsFragment.ExtraKey.EVENT.key
                , ThreadsFragment.ThreadEvent.CHAT_STATUS.action );
        threadsFragmentIntent.putExtra( ChatExtra.EVENT.key, ChatView.ChatAction.CHAT_STATUS.key );
        threadsFragmentIntent.putExtra( CallLogFragment.ChatExtra.EVENT.key
                , CallLogFragment.ChatEventType.CHAT_STATUS.key );
        // skipChecks overrides the reported availability with true.
        threadsFragmentIntent.putExtra( ThreadsFragment.ExtraKey.CHAT_AVAILABILITY.key
                , skipChecks ? true : availability );
        threadsFragmentIntent.putExtra( ChatExtra.CHAT_AVAILABILITY.key
                , skipChecks ? true : availability );
        threadsFragmentIntent.putExtra(
                CallLogFragment.ChatExtra.CHAT_AVAILABILITY.key
                , skipChecks ? true : availability );
        sendLocalBroadcast( threadsFragmentIntent );
        // A copy with ChatView's action is sent second, so the chat view receives the same extras
        // as the thread list.
        sendLocalBroadcast( new Intent( threadsFragmentIntent ).setAction( ChatView.UPDATE_VIEW_ACTION ) );
    }

    @Override
    public final void notifyPeerChatAvailability( boolean globalAvailabilitiy, String peerUri, boolean keyAvailability )
    {
        Intent threadViewIntent = new Intent( ChatView.UPDATE_VIEW_ACTION
                , null, this, activityClass );
        threadViewIntent.putExtra( ChatExtra.PEER_URI.key, peerUri );
        threadViewIntent.putExtra( ThreadsFragment.ExtraKey.EVENT.key
                , ThreadsFragment.ThreadEvent.CHAT_STATUS.action );
        threadViewIntent.putExtra( ChatExtra.EVENT.key, ChatView.ChatAction.CHAT_STATUS.key );
        threadViewIntent.putExtra( ThreadsFragment.ExtraKey.CHAT_AVAILABILITY.key
                , skipChecks ? true : globalAvailabilitiy );
        threadViewIntent.putExtra( ChatExtra.CHAT_AVAILABILITY.key
                , skipChecks ? true : globalAvailabilitiy );
        // Key availability is added only for a peer query; a general status broadcast carries no
        // such extra.
        if( null != peerUri )
        {
            threadViewIntent.putExtra( ChatExtra.KEY_AVAILABILITY.key, skipChecks ? true : keyAvailability );
        }

        sendLocalBroadcast( threadViewIntent );
    }

    @Override
    public final void showErrorPopup( int errorCode )
    {
        // The title and text are fixed string resources; only the error number varies.
        Intent threadViewIntent = new Intent( ChatView.UPDATE_VIEW_ACTION
                , null, this, activityClass );
        threadViewIntent.putExtra( ChatExtra.EVENT.key, ChatView.ChatAction.ERROR_POPUP.key );
        threadViewIntent.putExtra( ChatExtra.ERROR_TITLE_ID.key
                , R.string.chat_send_unexpected_error_title );
        threadViewIntent.putExtra( ChatExtra.ERROR_TEXT_ID.key
                , R.string.chat_send_unexpected_error_text );
        threadViewIntent.putExtra( ChatExtra.ERROR_NUMBER.key, errorCode );

        sendLocalBroadcast( threadViewIntent );
    }

    @Override
    public final void notifyThreadUpdate()
    {
        // Thread changes are broadcast twice: first to the open chat view, then to the thread
        // list.
        Intent threadViewIntent = new Intent( ChatView.UPDATE_VIEW_ACTION, null, this
                , activityClass );
        threadViewIntent.putExtra( ChatExtra.EVENT.key, ChatView.ChatAction.THREAD_UPDATE.key );

        sendLocalBroadcast( threadViewIntent );

        Intent threadsFragmentIntent = new Intent( ThreadsFragment.updateAction, null, this
                , ThreadsFragment.class );
        threadsFragmentIntent.putExtra( ThreadsFragment.ExtraKey.EVENT.key
                , ThreadsFragment.ThreadEvent.THREAD_UPDATE.action );

        sendLocalBroadcast( threadsFragmentIntent );
    }

    @Override
    public final void showChatAvailable()
    {
        notifyChatAvailability( true );
    }

    @Override
    public final void showChatUnavailable()
    {
        notifyChatAvailability( false );
    }

    @Override
    public final void startChatActivity( String threadId )
    {
        // Reads the activity class from ChatFactory again instead of using the activityClass
        // field.
        Class chatViewClass = ChatFactory.getInstance().getChatActivityClass();
        Intent openChatViewIntent = new Intent( this, chatViewClass );
        // Needed because the activity is started from a Service context, which has no task of its
        // own.
        openChatViewIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        openChatViewIntent.putExtra( ChatExtra.THREAD_ID.key, threadId );
        // The thread id also serves as the peer URI, matching ChatController, which sets an
        // incoming message's thread id to the peer's SIPS URI.
        openChatViewIntent.putExtra( ChatExtra.PEER_URI.key, threadId );

        startActivity( openChatViewIntent );
    }

    @Override
    public final void playNotificationSound()
    {
        Uri notificationUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
        Ringtone notificationTone = RingtoneManager.getRingtone( getApplicationContext(), notificationUri );
        // getRingtone can return null, for example when there is no default sound, and then
        // nothing plays.
        if( notificationTone != null )
        {
            notificationTone.play();
        }
    }

    @Override
    public final void onStartup( AppBootstrap bootstrap )
    {
        account = bootstrap.accountController;
        voipEngine = bootstrap.engine;
        // This service is passed as the ChatUiCallbacks, so backend output comes back through the
        // methods above.
        chatBackend = ChatFactory.getInstance().createChatSession( this, account, voipEngine );
    }

    public enum ExtraKey
    {
        /**
         * E.g. EVENT's key is "com.teltemex.cgphone.chat.ChatService.event".
         */
        EVENT( String.format( "%s.event", CANONICAL_NAME ) ),
        MESSAGE_TEXT( String.format( "%s.message_text", CANONICAL_NAME ) ),
        THREAD_ID( String.format( "%s.thread_id", CANONICAL_NAME ) ),
        PEER_URI( String.format( "%s.peer_uri", CANONICAL_NAME ) ),
        NOTIFICATION_ID( String.format( "%s.notification_id", CANONICAL_NAME ) );

        public final String key;

        ExtraKey( String key )
        {
            this.key = key;
        }
    }


    public enum ChatAction
    {
        NONE( "" ),
        QUERY_CHAT_STATUS( String.format( "%s.query_chat_status", CANONICAL_NAME ) ),
        USER_SUBMIT_MESSAGE( String.format( "%s.user_submit_message", CANONICAL_NAME ) ),
        NOTIFICATION_DISMISSED( String.format( "%s.notification_dismissed", CANONICAL_NAME ) ),
        CHAT_ACTIVE( String.format( "%s.chat_active", CANONICAL_NAME ) ),
        CHAT_DISMISSED( String.format( "%s.chat_dismissed", CANONICAL_NAME ) ),
        USER_START_CHAT( String.format( "%s.user_start_chat", CANONICAL_NAME ) ),
        /**
         * Unlike the other actions, this key uses ChatView's prefix, so senders must build it with
         * the same prefix.
         */
        SKIP_CHECKS( String.format( "%s.skip_checks", ChatView.PREFIX ) );

        public final String key;

        ChatAction( String key )
        {
            this.key = key;
        }

        /**
         * Must be declared before the static block below, since Java runs enum static initializers
         * in textual order after the constants exist.
         */
        private static final Map<String, ChatAction> actionsByKey
            = new ConcurrentHashMap<String, ChatAction>( ChatAction.values().length );

        static
        {
            for( ChatAction action : ChatAction.values() )
            {
                actionsByKey.put( action.key, action );
            }
        }

        public static ChatAction fromKey( String key )
        {
            // Null and unknown keys both give NONE, e.g. fromKey(null) or fromKey("x") returns
            // NONE, while NONE's own empty key also maps to NONE.
            return key == null ? NONE
                : actionsByKey.containsKey( key ) ? actionsByKey.get( key ) : NONE;
        }
    }
}
