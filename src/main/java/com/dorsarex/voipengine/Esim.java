package com.dorsarex.voipengine;

import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.chat.MessageInfo;
import com.dorsarex.voipengine.util.SipUri;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Encrypted SIP Instant Messaging.
 *
 * @see EsimMessage
 */
public class Esim {
    private static final String TAG = Esim.class.getSimpleName();

    /** The SIP URI for this peer. */
    private final SipUri thisPeer;

    /** The VoIP engine instance that this Esim object uses underneath the hood. */
    private final VoIpEngine engine;

    /**
     * Guarded by chatListenerMutex for every add, remove, clear and iteration. Callbacks run while
     * the set is being iterated, so a listener must not add or remove listeners from inside a
     * callback.
     */
    private final Set<ChatListener>     chatListeners      = new HashSet<ChatListener>();
    private final Lock                  chatListenerMutex  = new ReentrantLock(true);

    /**
     * Single permit. send(EsimMessage) holds it for the whole round trip, and SendWaiter gives it
     * back when the engine reports the outcome.
     */
    private final Semaphore             sendSemaphore      = new Semaphore(1);

    private final EsimEventListener     esimListener;



    /**
     * Creates the messaging front end and registers it for the engine's message events.
     */
    public Esim(final SipUri thisPeer, final VoIpEngine engine) {
        this.thisPeer            = thisPeer;
        this.engine              = engine;
        this.esimListener        = new EsimEventListener();

        this.engine.addEsimListener(esimListener);
    }


    /**
     * Delegates straight to the engine; the URI is only logged here.
     */
    public boolean canTalkSecurelyTo(final String peerUri) {
        Log2.debug(TAG, String.format("About to call native canTalkSecurelyTo with \"%s\"", peerUri));
        return engine.canTalkSecurelyTo(peerUri);
    }

    private void send(final String peerUri, final String message) {
        engine.send(peerUri, message);
    }


    /**
     * Sends a SIP message to a remote peer.
     *
     * @param message Message to send.
     * @return A numeric code describing what happened when the message was sent; in particular if the message was successfully delivered.
     *
     * @see #addChatListener(ChatListener)
     */
    synchronized public int send(final EsimMessage message) {
        // The method is synchronized, so at most one SendWaiter is registered at a time. It reacts
        // to any send or delivery callback, not only this message's.
        final SendResult            result            = new SendResult();
        final SendWaiter            waiter            = new SendWaiter(sendSemaphore, message, result);
        // Semaphore is initialized to '1', so this 'acquire' is immediately successfull.
        // At the same time the effect is, that the semaphore has now a count of 0.
        // So any subsequent needs to wait, until the semaphore gets 'released()' again:

        addChatListener(waiter);

        // The waiter was registered before this, so a callback fired during engine.send still
        // releases a permit that the second acquire then picks up.
        sendSemaphore.acquireUninterruptibly();
        send(message.getPeerUri().getSipsUri(), message.getMessageText());
        // Blocks until SendWaiter releases from onMessageSend or onMessageDelivery. If neither
        // callback arrives, this never returns, and shutdown waits as well.
        sendSemaphore.acquireUninterruptibly();

        // The waiter is removed before the permit is returned, so it cannot consume a callback
        // meant for the next send.
        removeChatListener(waiter);
        sendSemaphore.release();

        // The write in SendWaiter is visible here because the semaphore release happens-before the
        // acquire that returned.
        return result.deliveryCode;
    }

    /**
     * Listener interface for providing asynchronous messsage delivery feedback.
     */
    public interface ChatListener {
        /**
         * Called when a message was sent to a peer.
         * @param message  The message that was sent.
         */
        public void onMessageSend(final EsimMessage message, int statusCode);

        /**
         * Called when a message is received from a peer.
         * @param message  The message that was received.
         */
        public void onMessageReceive(final EsimMessage message, int statusCode);


        /**
         * Called when the status of a sent message changes.
         * @param messageId  The message id of an EsimMessage, according to {@link EsimMessage#getMessageId()}.
         */
        public void onMessageDeliveryStatus(String messageId, EsimMessage.Disposition.Type type, EsimMessage.Disposition.Status status);


        /**
         * Called when something went wrong sending a message.
         */
        public void onMessageDelivery(final int statusCode);
    }


    public void addChatListener(final ChatListener listener) {
        try {
            chatListenerMutex.lock();
            chatListeners.add(listener);
        }finally {
            chatListenerMutex.unlock();
        }
    }

    public void removeChatListener(final ChatListener listener) {
        try {
            chatListenerMutex.lock();
            chatListeners.remove(listener);
        }finally {
            chatListenerMutex.unlock();
        }
    }


    public void shutdown() {
        // make sure no 'send' is pending:
        sendSemaphore.acquireUninterruptibly();
        // Released immediately: this only waits out a send in progress and does not stop later
        // ones.
        sendSemaphore.release();

        // Engine events are detached before listeners are cleared, so no callback iterates a
        // half-cleared set.
        engine.removeEsimListener(esimListener);

        try {
            chatListenerMutex.lock();
            chatListeners.clear();
        }finally {
            chatListenerMutex.unlock();
        }
    }


    /**
     * Converts engine MessageInfo into EsimMessage and fans each event out to all chat listeners
     * under chatListenerMutex.
     */
    private final class EsimEventListener implements VoIpEngine.EsimListener {
        /**
         * Direction comes from which side matches this peer. From is checked first, so a message
         * to ourselves counts as OUTGOING. Returns null when neither side matches.
         */
        private EsimMessage toEsimMessage(final MessageInfo info) {
            final SipUri from       = SipUri.parseSipAddress(info.from);
            final SipUri to         = SipUri.parseSipAddress(info.to);
            final SipUri us         = Esim.this.thisPeer;

            final EsimMessage message = new EsimMessage();
            message.setMessageId(info.id);
            message.setMessageText(info.message);
            // The timestamp is in seconds.
            message.setCreated(new Date(info.timestamp * 1000));

            if (us.equalsRelaxed(from))
            {
                message.setDirection(EsimMessage.Direction.OUTGOING);
                message.setPeerUri(SipUri.parseSipAddressFull(info.to));
            }
            else if (us.equalsRelaxed(to))
            {
                message.setDirection(EsimMessage.Direction.INCOMING);
                message.setPeerUri(SipUri.parseSipAddressFull(info.from));
            } else {
                return null;
            }

            message.setLocationLatitude(info.locationLatitude);
            message.setLocationLongitude(info.locationLongitude);

            return message;
        }


        @Override
        public final void onMessageSend(final MessageInfo sentInfo, int statusCode) {
            // A null sentInfo notifies no listener, so a blocked send(EsimMessage) stays blocked.
            if(sentInfo != null) {
                // Unlike onMessageReceive, a null conversion result is still passed on to
                // listeners here.
                final EsimMessage message = toEsimMessage(sentInfo);
                try {
                    Esim.this.chatListenerMutex.lock();
                    for (final ChatListener listener : Esim.this.chatListeners) {
                        listener.onMessageSend(message, statusCode);
                    }
                }finally {
                    Esim.this.chatListenerMutex.unlock();
                }
            }
        }

        @Override
        public final void onMessageReceive(final MessageInfo recInfo, int statusCode) {
            if(recInfo != null) {
                final EsimMessage message = toEsimMessage(recInfo);
                // Messages addressed to neither side are logged and dropped, never delivered.
                if (message == null) {
                    Log2.error(TAG, "Received a message that is apparantly not destined for us!");
                    Log2.debug(TAG, "    message id: " + recInfo.id);
                    Log2.debug(TAG, "    sender: " + recInfo.from);
                    Log2.debug(TAG, "    recipient: " + recInfo.to);
                    Log2.debug(TAG, "    message that was received: " + recInfo.message);
                    Log2.debug(TAG, "    timestamp: " + recInfo.timestamp);
                    Log2.debug(TAG, "    status: " + statusCode);
                }else {
                    try {
                        Esim.this.chatListenerMutex.lock();
                        for (final ChatListener listener : Esim.this.chatListeners) {
                            listener.onMessageReceive(message, statusCode);
                        }
                    } finally {
                        Esim.this.chatListenerMutex.unlock();
                    }
                }
            }
        }


        @Override
        public final void onMessageDelivery(int statusCode) {
            Log2.debug(TAG, "Something seems to have gone wrong sending a message: " + statusCode   );

            try {
                Esim.this.chatListenerMutex.lock();
                for (final ChatListener listener : Esim.this.chatListeners) {
                    listener.onMessageDelivery(statusCode);
                }
            }finally {
                Esim.this.chatListenerMutex.unlock();
            }
        }



        @Override
        public final void onMessageDeliveryStatus(String messageId, int type, int status) {
            Log2.debug(TAG, String.format("onMessageDeliveryStatus for %s is %d/%d", messageId, type, status));

            // Numbers map to enum constants by declaration order. Out-of-range values are logged
            // and dropped, and reordering the enums changes their meaning.
            final EsimMessage.Disposition.Type[] types = EsimMessage.Disposition.Type.values();
            if(type < 0 || type >= types.length) {
                Log2.error(TAG, "Invalid numerical value for disposition type: " + type);
            } else {
                final EsimMessage.Disposition.Status[] stati = EsimMessage.Disposition.Status.values();
                if(status < 0 || status >= stati.length) {
                    Log2.error(TAG, "Invalid numerical value for disposition status: " + status);
                }else {
                    final EsimMessage.Disposition.Type typeEnum = types[type];
                    final EsimMessage.Disposition.Status statusEnum = stati[status];
                    try {
                        Esim.this.chatListenerMutex.lock();
                        for (final ChatListener listener : Esim.this.chatListeners) {
                            listener.onMessageDeliveryStatus(messageId, typeEnum, statusEnum);
                        }
                    } finally {
                        Esim.this.chatListenerMutex.unlock();
                    }
                }
            }
        }
    }


    // HELPER CLASSES: =================================================================================================

    private static final class SendResult {
        public int deliveryCode;
    }

    /**
     * One-shot bridge between engine callbacks and the blocked send(EsimMessage). It stores the
     * status and returns the permit.
     */
    private static final class SendWaiter implements Esim.ChatListener {
        private final Semaphore    semaphore;
        private final EsimMessage  message;
        private final SendResult   result;


        public SendWaiter(final Semaphore semaphore, final EsimMessage message, final SendResult result) {
            this.semaphore = semaphore;
            this.message   = message;
            this.result    = result;
        }


        @Override
        public final void onMessageSend(final EsimMessage eSIPm, int statusCode) {
            result.deliveryCode = statusCode;
            // Copies the id the engine assigned into the caller's message, so later delivery
            // statuses can be matched to it. A message for neither side of this peer arrives as null.
            if (eSIPm != null) this.message.setMessageId(eSIPm.getMessageId());
            semaphore.release();
        }


        @Override
        public final void onMessageReceive(final EsimMessage eSIPm, int statusCode) {
            // intentionally do nothing!
        }


        @Override
        public final void onMessageDeliveryStatus(String messageId, EsimMessage.Disposition.Type type, EsimMessage.Disposition.Status status) {
            // intentionally do nothing!
        }


        @Override
        public final void onMessageDelivery(int statusCode) {
            // A failure releases too; otherwise send(EsimMessage) would wait forever.
            result.deliveryCode = statusCode;
            // sync:
            semaphore.release();
        }
    }
}
