/*
 * Routes chat traffic between the UI callbacks and a ChatManager made by ChatFactory, and tracks
 * open threads, per-thread notifications and the delivery progress of outgoing messages. Outgoing
 * messages are sent only while chat is marked available. Each accepted send gets a progress entry
 * that a single background DeliveryWaitTask advances until a state update removes it or it times
 * out as failed. Incoming messages are saved, throttle the notification sound and update or create
 * one notification per thread unless that thread is open on screen. Stale sending messages are
 * marked failed when the session is built and once more a minute later.
 */
package com.teltemex.cgphone.chat;

import com.teltemex.cgphone.AccountStatusMonitor;
import com.teltemex.cgphone.ChatFactory;
import com.teltemex.cgphone.support.NotificationIdGenerator;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.VoIpEngine;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.util.SipUri;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ChatSession implements ChatBackend {
    private static final String TAG = ChatService.class.getSimpleName();
    private final ChatUiCallbacks view;
    private final ChatManager messageSender;
    /**
     * Paired with notificationIdToThreadId as two inverse maps, so both must be added to and
     * removed from together.
     */
    private final Map<String, Integer> threadIdToNotificationId = new ConcurrentHashMap<String, Integer>();
    private final Map<Integer, String> notificationIdToThreadId = new ConcurrentHashMap<Integer, String>();
    /**
     * Holds an entry only for threads that currently have a notification, starting at 1 when that
     * notification is created.
     */
    private final Map<String, Integer> unreadCounts = new ConcurrentHashMap<String, Integer>();
    /**
     * Threads the user is viewing; incoming messages for these play a sound but raise no
     * notification.
     */
    private final Set<String> openThreadIds = new HashSet<String>();
    /**
     * Maps message id to a percentage from 0 to 100 and is shared with DeliveryWaitTask; every
     * access goes through progressLock.
     */
    private final Map<String, Float> deliveryProgress = new HashMap<String, Float>();
    private final Lock progressLock = new ReentrantLock();
    /**
     * A single thread, so at most one delivery task runs at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Future<?> sendTask;
    /**
     * Starts at 0, so the first incoming message always plays a sound.
     */
    private long lastSoundMillis = 0;
    /**
     * Set by setChatAvailable and gates sendUserMessage and the availability reports.
     */
    private boolean active = false;

    public ChatSession(ChatUiCallbacks view, AccountStatusMonitor account, VoIpEngine engine) {
        this.view = view;
        // Passes this session to the factory alongside the view and account.
        this.messageSender = ChatFactory.createChatCall(view, this, account, engine);

        // Mark messages that are stuck in sending as failed, right away
        // and once more a minute later
        Timer markErrorTimer = new Timer();
        TimerTask markErrorTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (messageSender.markStaleMessagesFailed() != 0) {
                    view.notifyThreadUpdate();
                }
            }
        };

        // The first pass runs synchronously on the constructing thread, before the constructor
        // returns.
        markErrorTimerTask.run(); // Clean as soon as the service starts!
        // A delay-only schedule runs the task once, not repeatedly.
        markErrorTimer.schedule(markErrorTimerTask, 60 * 1000);
    }

    @Override
    public void activateChat(String threadId) {
        openThreadIds.add(threadId);
    }

    @Override
    public void sendUserMessage(String threadId, String userUri,
            String msgText, long createdDate) {
        // While chat is unavailable the message is dropped with no log and no UI update.
        if (!active)
            return;

        final SipUri parsedUri = SipUri.parseSipAddressFull(userUri);
        // An unparsable URI ends the call before any UI update.
        if (parsedUri == null) {
            Log2.error(TAG, String.format("Invalid SIP URI for onUserSubmitMessage(): %s", userUri));
            return;
        }

        final EsimMessage message = new EsimMessage();
        message.setMessageText(msgText);
        message.setThreadId(threadId);
        message.setPeerUri(parsedUri);
        message.setCreated(new Date(createdDate));
        message.setDirection(EsimMessage.Direction.OUTGOING);
        message.setIsNew(true);
        Log2.debug(TAG, "User sent message " + msgText + " to " + message.getPeerUri().getSipsUri());

        int result = messageSender.sendMessage(message);
        // These four result codes count as accepted; any other value is logged and shown to the
        // user as an error popup.
        switch (result) {
        case 0:
        case 182:
        case 183:
        case 200:
            Log2.debug(TAG, "Message sent successfully");
            try {
                progressLock.lock();
                // The id is read after sendMessage, and a fresh entry starts at 0 percent.
                deliveryProgress.put(message.getMessageId(), 0f);
            } finally {
                progressLock.unlock();
            }

            // Start a background task for progressing the delivery of the
            // current message
            // This task finishes when all sent messages are "delivered"
            if (sendTask == null || sendTask.isDone() || sendTask.isCancelled()) {
                sendTask = executor.submit(new DeliveryWaitTask(deliveryProgress, progressLock,
                        view, messageSender));
            }

            break;
        default:
            Log2.debug(TAG, "Abnormal result trying to send a message: " + result);
            view.showErrorPopup(result);
        }

        // Runs after both the accepted and the error branch.
        view.notifyThreadUpdate();
    }

    @Override
    public void startChat(String peerUri) {
        // A null or empty peer URI is ignored.
        if (peerUri != null && !peerUri.isEmpty()) {
            view.startChatActivity(peerUri);
        }
    }

    @Override
    public void storeIncomingMessage(EsimMessage chatMessage) {
        messageSender.saveMessage(chatMessage);

        final String threadId = chatMessage.getThreadId();
        final SipUri from = chatMessage.getPeerUri();
        view.notifyThreadUpdate();

        // Sounds play at most once per second, e.g. messages at 0, 500 and 1200 ms play sounds at
        // 0 and 1200 only.
        if (System.currentTimeMillis() - lastSoundMillis > 1000) {
            view.playNotificationSound();
            lastSoundMillis = System.currentTimeMillis();
        }

        if (openThreadIds.contains(threadId))
            return;

        if (!threadIdToNotificationId.containsKey(threadId)) {
            int notificationId = NotificationIdGenerator.nextId();
            // When no id is available no notification is shown and nothing is recorded, so the
            // next message for this thread tries again.
            if (notificationId != -1) {
                notificationIdToThreadId.put(notificationId, threadId);
                threadIdToNotificationId.put(threadId, notificationId);
                view.showChatNotification(notificationId, threadId, from, 1);
                unreadCounts.put(threadId, 1);
            }
        } else {
            // An existing notification is reissued under the same id with the unread count plus
            // one.
            int unreadCount = unreadCounts.get(threadId);
            unreadCount++;

            unreadCounts.put(chatMessage.getThreadId(), unreadCount);

            final int notificationId = threadIdToNotificationId.get(threadId);
            view.showChatNotification(notificationId, threadId, from, unreadCount);
        }
    }

    @Override
    public void updateMessageState(String messageId, EsimMessage.State state) {
        // Any state other than SENDING ends progress tracking, so the delivery task no longer
        // advances or fails that message.
        if (!state.equals(EsimMessage.State.SENDING)) {
            try {
                progressLock.lock();
                deliveryProgress.remove(messageId);
            } finally {
                progressLock.unlock();
            }
        }

        view.notifyThreadUpdate();
    }

    @Override
    public void dismissNotification(int notificationId) {
        Log2.debug(TAG, String.format("Notification dismissed: %d", notificationId));

        // Removing both directions makes the next incoming message for the thread create a fresh
        // notification.
        final String threadId = notificationIdToThreadId.get(notificationId);
        notificationIdToThreadId.remove(notificationId);
        if (threadId != null) {
            threadIdToNotificationId.remove(threadId);
        }
    }

    @Override
    public void deactivateChat(String threadId) {
        openThreadIds.remove(threadId);
    }

    @Override
    public void setChatAvailable(boolean available) {
        active = available;
        if (active)
            view.showChatAvailable();
        else
            view.showChatUnavailable();
    }

    @Override
    public void queryChatStatus() {
        view.notifyChatAvailability(active);
    }

    @Override
    public void queryPeerStatus(String peerUri) {
        // The reported availability is the session flag, not a per-peer check; only the secure
        // flag comes from the manager.
        boolean secure = messageSender.canTalkSecurelyTo(peerUri);
        view.notifyPeerChatAvailability(active, peerUri, secure);
    }

    @Override
    public void shutdown() {
        messageSender.stop();
        // shutdownNow interrupts the delivery task's sleep, which ends its loop.
        executor.shutdownNow();
    }

    /**
     * Advances every pending entry about every 100 ms and marks a message FAILED once its progress
     * reaches 100; it returns when the shared map is empty.
     */
    private static final class DeliveryWaitTask implements Runnable {
        private final Lock progressLock;
        private final int fastStep = 2000;
        private final int totalTime = 60000;
        private final ChatUiCallbacks listener;
        private final ChatManager chatManager;
        private final Map<String, Float> progressMap;

        public DeliveryWaitTask(Map<String, Float> progressMap, Lock progressLock,
                ChatUiCallbacks listener, ChatManager chatManager) {
            this.progressMap = progressMap;
            this.progressLock = progressLock;
            this.listener = listener;
            this.chatManager = chatManager;
        }

        /**
         * ReentrantLock lets this re-acquire the lock already held inside run.
         */
        private boolean isPending(String messageId) {
            try {
                progressLock.lock();
                return progressMap.containsKey(messageId);
            } finally {
                progressLock.unlock();
            }
        }

        @Override
        public void run() {
            try {
                final Set<String> keys = new HashSet<String>();

                // The task returns once all entries are gone, and sendUserMessage starts a new one
                // for the next send.
                while (!progressMap.isEmpty()) {
                    Thread.sleep(100);

                    // Get a list of all currently sending messages
                    keys.clear();
                    try {
                        progressLock.lock();
                        // Iterating a copy of the keys lets the loop remove entries from the map.
                        keys.addAll(progressMap.keySet());

                        // Iterate over all messages in delivery step
                        for (String key : keys) {
                            if (isPending(key)) {
                                Float progress = progressMap.get(key);
                                if (progress == null)
                                    continue;

                                // Update the progress of the message
                                if (progress < 80f) {
                                    // Adds 4 per pass, so 20 passes of about 100 ms reach 80 in
                                    // roughly 2 seconds.
                                    progress += 8000f / fastStep;
                                } else {
                                    // Adds 2000 / 58000, about 0.034 per pass, so going from 80 to
                                    // 100 takes about 580 more passes, roughly 58 seconds.
                                    progress += 2000f / (totalTime - fastStep);
                                }
                                Log2.debug(TAG, String.format("Progress for message %s is %f", key,
                                        progress));

                                // When the message is fully processed, consider
                                // it a failure (i.e. it is not delivered)
                                if (progress >= 100f) {
                                    Log2.debug(TAG, String.format(
                                            "DeliveryWaitTask setting message %s as failed", key));
                                    // Reports the timeout through the manager, which is the same
                                    // path a real state change takes.
                                    chatManager.updateMessageState(key, EsimMessage.State.FAILED);
                                    progressMap.remove(key);
                                    listener.notifyThreadUpdate();
                                } else {
                                    if (progressMap.containsKey(key)) {
                                        // Avoid putting a removed entry
                                        progressMap.put(key, progress);
                                    }
                                }
                            }
                        }
                    } finally {
                        progressLock.unlock();
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
