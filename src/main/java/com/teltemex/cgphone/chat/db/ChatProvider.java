/*
 * Stores chat threads, messages, attachments and drafts in an encrypted SQLCipher database and
 * serves them as a ContentProvider, with static helpers that save a message, mark it read and
 * manage drafts through a ContentResolver. Each URI is matched to an index, turned into a code
 * through UriCode and dispatched in query, insert, update and delete, which all hold one reentrant
 * lock and open the database lazily. The database can open only after handleResult has stored the
 * passphrase, so that callback must run before the first data call. Threads carry a new-message
 * count and first and latest message ids, which saveMessage, update and deleteMessages keep in
 * step with the messages table.
 */
package com.teltemex.cgphone.chat.db;

import android.content.AsyncQueryHandler;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.teltemex.cgphone.App;
import com.teltemex.cgphone.core.ResultHandler;
import com.teltemex.cgphone.chat.attachment.AudioAttachment;
import com.teltemex.cgphone.chat.attachment.FileAttachment;
import com.teltemex.cgphone.chat.attachment.ImageAttachment;
import com.teltemex.cgphone.chat.attachment.VideoAttachment;
import com.teltemex.cgphone.keystore.SecretKeysProvider;
import com.teltemex.cgphone.support.ComponentRegistry;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.chat.EsimAttachment;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.util.SipUri;

import java.security.InvalidParameterException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Implements ResultHandler so that handleResult can receive a SecretKeysProvider; onCreate
 * registers this instance with App.getServices() as a state listener.
 */
public class ChatProvider extends ContentProvider implements ResultHandler {

    /**
     * Collection URIs; those ending in a slash are matched with a trailing wildcard segment, so
     * callers add a thread or message id with appendPath.
     */
    public static final Uri threadsUri;
    public static final Uri messagesInThreadUri;
    public static final Uri attachmentsUri;

    /**
     * Single-row URIs whose last path segment carries the key (thread id, message id or attachment
     * _id) that the provider reads with getLastPathSegment.
     */
    public static final Uri threadUri;
    public static final Uri messageUri;
    public static final Uri messagesUri;
    public static final Uri attachmentUri;

    /**
     * newMessageCountUri/<threadId> yields one row with the count of new messages in that thread,
     * chatContactsUri is answered from the system contacts provider, and draftsUri/<threadId>
     * addresses one thread's draft.
     */
    public static final Uri newMessageCountUri;
    public static final Uri chatContactsUri;
    public static final Uri draftsUri;

    private static final String TAG = ChatProvider.class.getSimpleName();
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Shared by all instances; openDatabase throws while this still holds its initial value, so
     * handleResult must have stored a key first.
     */
    private static String passphrase = "";

    /**
     * Fair and reentrant: the MESSAGE branch of update calls query and update on the same thread
     * while already holding it, which a non-reentrant lock would deadlock on.
     */
    private final Lock lock = new ReentrantLock(true);

    /**
     * Null until openDatabase opens it on the first data call; it then stays open and is reused.
     */
    private SQLiteDatabase database;

    static {
        // Every URI repeats the same authority, which must match the provider's declared authority
        // for a resolver to reach this class.
        threadsUri = Uri.parse("content://com.teltemex.cgphone.chatprovider" + "/threads");
        messagesInThreadUri = Uri.parse("content://com.teltemex.cgphone.chatprovider" + "/messages_in_thread/");
        attachmentsUri = Uri.parse("content://com.teltemex.cgphone.chatprovider" + "/attachments/");

        threadUri = Uri.parse("content://com.teltemex.cgphone.chatprovider" + "/thread/");
        messageUri = Uri.parse("content://com.teltemex.cgphone.chatprovider" + "/message/");
        messagesUri = Uri.parse("content://com.teltemex.cgphone.chatprovider" + "/messages/");
        attachmentUri = Uri.parse("content://com.teltemex.cgphone.chatprovider" + "/attachment/");

        newMessageCountUri = Uri.parse("content://com.teltemex.cgphone.chatprovider" + "/new_message_count/");
        chatContactsUri = Uri.parse("content://com.teltemex.cgphone.chatprovider" + "/chat_contacts/");
        draftsUri = Uri.parse("content://com.teltemex.cgphone.chatprovider" + "/drafts/");

        // Each pattern is registered with its UriCode minus one, which is its index in
        // UriCode.codes, and the data methods map it back with getCodes()[index]; threadUri, for
        // example, is registered as 3 and codes[3] is THREAD (4). The empty path makes the bare
        // authority URI act like threadsUri.
        uriMatcher.addURI(threadsUri.getAuthority(), "", UriCode.THREADS - 1);
        uriMatcher.addURI(threadsUri.getAuthority(), threadsUri.getPath().substring(1), UriCode.THREADS - 1);
        uriMatcher.addURI(messagesInThreadUri.getAuthority(), messagesInThreadUri.getPath().substring(1) + "*", UriCode.MESSAGES_IN_THREAD - 1);
        uriMatcher.addURI(attachmentsUri.getAuthority(), attachmentsUri.getPath().substring(1) + "*", UriCode.ATTACHMENTS - 1);

        uriMatcher.addURI(threadUri.getAuthority(), threadUri.getPath().substring(1) + "*", UriCode.THREAD - 1);
        uriMatcher.addURI(messageUri.getAuthority(), messageUri.getPath().substring(1) + "*", UriCode.MESSAGE - 1);
        // messagesUri and chatContactsUri get no wildcard, so they match without an id and their
        // rows are chosen by the caller's selection.
        uriMatcher.addURI(messagesUri.getAuthority(), messagesUri.getPath().substring(1), UriCode.MESSAGES - 1);
        uriMatcher.addURI(attachmentUri.getAuthority(), attachmentUri.getPath().substring(1) + "*", UriCode.ATTACHMENT - 1);

        uriMatcher.addURI(newMessageCountUri.getAuthority(), newMessageCountUri.getPath().substring(1) + "*", UriCode.NEW_MESSAGE_COUNT - 1);
        uriMatcher.addURI(chatContactsUri.getAuthority(), chatContactsUri.getPath().substring(1), UriCode.CHAT_CONTACTS - 1);
        uriMatcher.addURI(draftsUri.getAuthority(), draftsUri.getPath().substring(1) + "*", UriCode.DRAFTS - 1);
    }

    /**
     * Writes one message through this provider: looks up its thread, creates it if missing,
     * inserts the message and one row per attachment, and when the thread already existed
     * refreshes its new-message count, latest message id and display name. A null context or
     * message returns without doing anything; a RemoteException is logged and rows written before
     * it stay written.
     */
    public static void saveMessage(final Context context, final EsimMessage message) {
        if (context == null || message == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        // All three clients reach this same provider because the URIs share its authority; the
        // finally block releases each one.
        ContentProviderClient providerClientThreads = resolver.acquireContentProviderClient(threadUri);
        ContentProviderClient providerClientMessages = resolver.acquireContentProviderClient(messageUri);
        ContentProviderClient providerClientAttachments = resolver.acquireContentProviderClient(attachmentUri);
        String threadId = message.getThreadId();
        String messageId = message.getMessageId();
        Date created = message.getCreated();
        EsimMessage.Direction direction = message.getDirection();
        // Read up front, so a message without a peer URI fails here before any provider call.
        String peerUri = message.getPeerUri().getChatUri();
        String displayName = message.getDisplayName();
        String text = message.getMessageText();
        List<EsimAttachment> attachments = message.getAttachments();
        EsimMessage.State state = message.getState();
        EsimMessage.Disposition.Type dispositionType = message.getDispositionType();
        EsimMessage.Disposition.Status dispositionStatus = message.getDispositionStatus();
        // Kept open until the finally block because it is checked again after the inserts to tell
        // whether the thread existed before this call.
        Cursor cursor = null;
        try {
            assert providerClientThreads != null;
            // Goes to the THREAD branch of query, which matches thread_id against the path
            // segment.
            cursor = providerClientThreads.query(threadUri.buildUpon().appendPath(threadId).build(), null, null, null, null);
            // A null or empty cursor means no thread row with this id, so one is created with this
            // message as both its first and latest message.
            if (cursor == null || cursor.getCount() == 0) {
                //create a new thread
                ContentValues threadCV = new ContentValues();
                threadCV.put(ThreadColumns.ThreadColumn.THREAD_ID.columnName, threadId);
                // Stored in whole seconds: 5,500 ms since the epoch becomes 5.
                threadCV.put(ThreadColumns.ThreadColumn.CREATED.columnName, created.getTime()/1000);
                threadCV.put(ThreadColumns.ThreadColumn.FIRST_MESSAGE_ID.columnName, messageId);
                threadCV.put(ThreadColumns.ThreadColumn.LATEST_MESSAGE_ID.columnName, messageId);
                threadCV.put(ThreadColumns.ThreadColumn.PEER_URI.columnName, peerUri);
                threadCV.put(ThreadColumns.ThreadColumn.DISPLAY_NAME.columnName, displayName);
                // A new thread starts with one new message without running the count query, since
                // this message is its only one.
                threadCV.put(ThreadColumns.ThreadColumn.COUNT_NEW_MESSAGES.columnName, 1);
                Uri uri = providerClientThreads.insert(threadUri.buildUpon().appendPath(threadId).build(), threadCV);
                if (uri == null) {
                    Log2.error(TAG, "Something went wrong trying to create a new chat thread!");
                }
            }
            //insert the message into the database
            ContentValues messageCV = new ContentValues();
            messageCV.put(MessageColumns.MessageColumn.THREAD_ID.columnName, threadId);
            messageCV.put(MessageColumns.MessageColumn.MESSAGE_ID.columnName, messageId);
            messageCV.put(MessageColumns.MessageColumn.CREATED.columnName, created.getTime()/1000);
            // Stored as a boolean that is true only for INCOMING, so reading code takes true as
            // received and false as sent.
            messageCV.put(MessageColumns.MessageColumn.DIRECTION.columnName, EsimMessage.Direction.INCOMING.name().equals(direction.name()));
            messageCV.put(MessageColumns.MessageColumn.PEER_URI.columnName, peerUri);
            messageCV.put(MessageColumns.MessageColumn.DISPLAY_NAME.columnName, displayName);
            messageCV.put(MessageColumns.MessageColumn.MESSAGE.columnName, text);
            // Derived from the list, so an empty list stores false and the loop below inserts
            // nothing.
            messageCV.put(MessageColumns.MessageColumn.HAS_ATTACHMENTS.columnName, !attachments.isEmpty());
            messageCV.put(MessageColumns.MessageColumn.IS_NEW.columnName, true);
            // State is stored by enum name while both disposition values are stored by ordinal, so
            // reordering the Disposition enums would change what stored rows mean.
            messageCV.put(MessageColumns.MessageColumn.STATE.columnName, state.name());
            messageCV.put(MessageColumns.MessageColumn.DISPOSITION_TYPE.columnName, dispositionType.ordinal());
            messageCV.put(MessageColumns.MessageColumn.DISPOSITION_STATUS.columnName, dispositionStatus.ordinal());
            assert providerClientMessages != null;
            providerClientMessages.insert(messageUri.buildUpon().appendPath(messageId).build(), messageCV);
            //-> insert attachments for the particular message into the database
            for (EsimAttachment attachment : attachments) {
                ContentValues attachmentCV = new ContentValues();
                attachmentCV.put(AttachmentColumns.AttachmentColumn.MESSAGE_ID.columnName, messageId);
                attachmentCV.put(AttachmentColumns.AttachmentColumn.MIME_TYPE.columnName, attachment.getMimeType());
                // Compares canonical class names; each branch only logs, and every attachment gets
                // a row holding just its message id and MIME type whatever its class.
                String className = attachment.getClass().getCanonicalName();
                if (className.equals(ImageAttachment.class.getCanonicalName())) {
                    Log2.debug(TAG, "File attachments for chat are not implemented yet");
                }
                else if (className.equals(AudioAttachment.class.getCanonicalName())) {
                    Log2.debug(TAG, "Image attachments for chat are not implemented yet");
                }
                else if (className.equals(VideoAttachment.class.getCanonicalName())) {
                    Log2.debug(TAG, "Sound attachments for chat are not implemented yet");
                }
                else if (className.equals(FileAttachment.class.getCanonicalName())) {
                    Log2.debug(TAG, "Video attachments for chat are not implemented yet");
                }
                assert providerClientAttachments != null;
                // The "new" segment only satisfies the ATTACHMENT pattern; insert takes the row
                // from attachmentCV and never reads the segment.
                providerClientAttachments.insert(attachmentUri.buildUpon().appendPath("new").build(), attachmentCV);
            }

            //modify the thread
            if (cursor != null && cursor.getCount() > 0) {
                // Sent through the messages client, but the URI picks the handler:
                // NEW_MESSAGE_COUNT counts this thread's rows with is_new equal to 1, which
                // includes the message just inserted. Two unread messages before this one give 3.
                Cursor countCursor = providerClientMessages.query(newMessageCountUri.buildUpon().appendPath(threadId).build(), null, null, null, null);
                assert countCursor != null;
                int count = 0;
                if (countCursor.moveToNext()) {
                    count = countCursor.getInt(countCursor.getColumnIndex(MessageColumns.MessageColumn.COUNT.columnName));
                }
                countCursor.close();
                ContentValues values = new ContentValues();
                values.put(ThreadColumns.ThreadColumn.COUNT_NEW_MESSAGES.columnName, count);
                values.put(ThreadColumns.ThreadColumn.LATEST_MESSAGE_ID.columnName, messageId);
                values.put(ThreadColumns.ThreadColumn.DISPLAY_NAME.columnName, displayName);
                // The THREAD update branch matches on the id in the path and does not read the
                // selection passed here.
                providerClientThreads.update(threadUri.buildUpon().appendPath(threadId).build(), values, ThreadColumns.ThreadColumn.THREAD_ID.columnName + "=?", new String[]{threadId});
            }
        } catch (RemoteException e) {
            Log2.error(TAG, e.getMessage());
            Log2.logThrowable(e);
        } finally {
            if (providerClientThreads != null) {
                providerClientThreads.release();
            }
            if (providerClientMessages != null) {
                providerClientMessages.release();
            }
            if (providerClientAttachments != null) {
                providerClientAttachments.release();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets is_new to 0 asynchronously; because the values contain is_new, the MESSAGE branch of
     * update also recomputes the owning thread's count_new_messages. The row count reaches the
     * handler's onUpdateComplete with the given token and cookie.
     */
    public static void markMessageRead(AsyncQueryHandler asyncQueryHandler, int token, Object cookie, String messageId) {
        ContentValues values = new ContentValues();
        values.put(MessageColumns.MessageColumn.IS_NEW.columnName, 0);
        asyncQueryHandler.startUpdate(token, cookie, messageUri.buildUpon().appendPath(messageId).build(), values, null, null);
    }

    /**
     * Runs the THREAD branch of delete, which removes the thread's attachments, messages and
     * thread row; its draft is not touched.
     */
    public static void deleteThreadAsync(AsyncQueryHandler asyncQueryHandler, int token, Object cookie, String threadId) {
        asyncQueryHandler.startDelete(token, cookie, threadUri.buildUpon().appendPath(threadId).build(), null, null);
    }

    /**
     * Stores the message text and peer URI as the draft of its thread; has_attachments is always
     * written as 0. Returns false only when a RemoteException is caught.
     */
    public static boolean saveDraft(final Context context, final EsimMessage message) {
        boolean result = true;
        String threadId = message.getThreadId();
        String peerUri = message.getPeerUri().getChatUri();
        String text = message.getMessageText();
        ContentValues values = new ContentValues();
        values.put(DraftColumns.DraftColumn.THREAD_ID.columnName, threadId);
        values.put(DraftColumns.DraftColumn.PEER_URI.columnName, peerUri);
        values.put(DraftColumns.DraftColumn.MESSAGE.columnName, text);
        values.put(DraftColumns.DraftColumn.HAS_ATTACHMENTS.columnName, 0);

        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient providerClient = resolver.acquireContentProviderClient(draftsUri);
        try {
            assert providerClient != null;
            // The DRAFTS insert uses insertWithOnConflict with CONFLICT_REPLACE; the update after
            // it writes the same values to every draft whose thread_id equals the path segment.
            providerClient.insert(draftsUri.buildUpon().appendPath(threadId).build(), values);
            providerClient.update(draftsUri.buildUpon().appendPath(threadId).build(), values, null, null);
        } catch (RemoteException e) {
            Log2.error(TAG, e.getLocalizedMessage());
            Log2.logThrowable(e);
            result = false;
        } finally {
            assert providerClient != null;
            providerClient.release();
        }
        return result;
    }

    /**
     * Rebuilds a draft as an EsimMessage holding only thread id, peer URI and text, or returns
     * null when the thread has no draft or the call fails.
     */
    public static EsimMessage loadDraft(final Context context, final String threadId) {
        EsimMessage message = null;
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient providerClient = resolver.acquireContentProviderClient(draftsUri);
        try {
            assert providerClient != null;
            Cursor draftCursor = providerClient.query(draftsUri.buildUpon().appendPath(threadId).build(), DraftColumns.PROJECTION, null, null, null);
            assert draftCursor != null;
            // When more than one draft matches, only the first row is read.
            if (draftCursor.moveToNext()) {
                String peerUri = draftCursor.getString(draftCursor.getColumnIndex(DraftColumns.DraftColumn.PEER_URI.columnName));
                String messageText = draftCursor.getString(draftCursor.getColumnIndex(DraftColumns.DraftColumn.MESSAGE.columnName));
                message = new EsimMessage();
                message.setThreadId(threadId);
                // The stored string came from getChatUri in saveDraft and is parsed back into a
                // SipUri here.
                message.setPeerUri(SipUri.parseSipAddressFull(peerUri));
                message.setMessageText(messageText);
            }
            draftCursor.close();
        } catch (RemoteException e) {
            Log2.error(TAG, e.getLocalizedMessage());
            Log2.logThrowable(e);
        } finally {
            assert providerClient != null;
            providerClient.release();
        }
        return message;
    }

    /**
     * Returns true unless a RemoteException is caught, so true also covers a thread that had no
     * draft.
     */
    public static boolean deleteDraft(final Context context, final String threadId) {
        boolean result = true;
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient providerClient = resolver.acquireContentProviderClient(draftsUri);
        try {
            assert providerClient != null;
            // The DRAFTS delete branch takes the thread id from the path and does not read this
            // selection.
            providerClient.delete(draftsUri.buildUpon().appendPath(threadId).build(), DraftColumns.DraftColumn.THREAD_ID.columnName + "=?", new String[]{threadId});
        } catch (RemoteException e) {
            Log2.error(TAG, e.getLocalizedMessage());
            Log2.logThrowable(e);
            result = false;
        } finally {
            assert providerClient != null;
            providerClient.release();
        }
        return result;
    }

    /**
     * Leaves the database closed; it is opened on the first data call after handleResult has
     * provided the passphrase.
     */
    @Override
    public boolean onCreate() {
        database = null;
        App.getServices().addStateListener(this);
        return true;
    }

    /**
     * Removes the listener added in onCreate before the framework shutdown.
     */
    @Override
    public void shutdown() {
        App.getServices().removeStateListener(this);
        super.shutdown();
    }

    /**
     * Matches the URI and runs the query under the lock with a fresh builder. Most single-key URIs
     * ignore the caller's selection and bind the last path segment as the only argument; MESSAGES
     * passes selection, arguments and sort order through, and CHAT_CONTACTS forwards to the
     * contacts provider. Unmatched URIs return null.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection,
                        final String selection, final String[] selectionArgs,
                        final String sortOrder) {
        Cursor cursor = null;
        try {
            // Every exit, including the early return, releases the lock in the finally block;
            // openDatabase runs under it so two threads never open the database at once.
            lock.lock();
            openDatabase();
            String uriParam;
            int uriCode = uriMatcher.match(uri);
            // UriMatcher.NO_MATCH is -1, so unknown URIs leave here; the upper bound keeps the
            // index inside the codes array.
            if (uriCode < 0 || uriCode > UriCode.getCodes().length - 1)
                return null;
            uriCode = UriCode.getCodes()[uriCode];
            // A new builder per call matters because setTables and setProjectionMap change its
            // state.
            SQLiteQueryBuilder queryBuilder = ComponentRegistry.getQueryBuilder();
            switch (uriCode) {
                case UriCode.THREADS:
                    queryBuilder.setTables(ThreadColumns.TABLE);
                    // The caller's sort order is not used; threads always come oldest first by
                    // their created seconds.
                    cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, ThreadColumns.ThreadColumn.CREATED.columnName + " ASC");
                    break;
                case UriCode.MESSAGES_IN_THREAD:
                    uriParam = uri.getLastPathSegment();
                    queryBuilder.setTables(MessageColumns.TABLE);
                    // Projection entries are translated through projectionMap, and strict mode
                    // rejects entries the map does not hold.
                    queryBuilder.setProjectionMap(MessageColumns.projectionMap);
                    queryBuilder.setStrictProjectionMap(true);
                    // The caller's selection and arguments are replaced by the thread id from the
                    // path.
                    cursor = queryBuilder.query(database, projection, MessageColumns.MessageColumn.THREAD_ID.columnName + "=?", new String[]{uriParam}, null, null, MessageColumns.MessageColumn.CREATED.columnName + " ASC");
                    break;
                case UriCode.ATTACHMENTS:
                    uriParam = uri.getLastPathSegment();
                    queryBuilder.setTables(AttachmentColumns.TABLE);
                    cursor = queryBuilder.query(database, projection, AttachmentColumns.AttachmentColumn.MESSAGE_ID.columnName + "=?", new String[]{uriParam}, null, null, AttachmentColumns.AttachmentColumn.ID.columnName + " ASC");
                    break;
                case UriCode.THREAD:
                    uriParam = uri.getLastPathSegment();
                    queryBuilder.setTables(ThreadColumns.TABLE);
                    cursor = queryBuilder.query(database, projection, ThreadColumns.ThreadColumn.THREAD_ID.columnName + "=?", new String[]{uriParam}, null, null, null);
                    break;
                case UriCode.MESSAGE:
                    uriParam = uri.getLastPathSegment();
                    queryBuilder.setTables(MessageColumns.TABLE);
                    queryBuilder.setProjectionMap(MessageColumns.projectionMap);
                    queryBuilder.setStrictProjectionMap(true);
                    cursor = queryBuilder.query(database, projection, MessageColumns.MessageColumn.MESSAGE_ID.columnName + "=?", new String[]{uriParam}, null, null, null);
                    break;
                case UriCode.MESSAGES:
                    queryBuilder.setTables(MessageColumns.TABLE);
                    queryBuilder.setProjectionMap(MessageColumns.projectionMap);
                    queryBuilder.setStrictProjectionMap(true);
                    cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case UriCode.ATTACHMENT:
                    uriParam = uri.getLastPathSegment();
                    queryBuilder.setTables(AttachmentColumns.TABLE);
                    cursor = queryBuilder.query(database, projection, AttachmentColumns.AttachmentColumn.ID.columnName + "=?", new String[]{uriParam}, null, null, null);
                    break;
                case UriCode.NEW_MESSAGE_COUNT:
                    uriParam = uri.getLastPathSegment();
                    queryBuilder.setTables(MessageColumns.TABLE);
                    queryBuilder.setProjectionMap(MessageColumns.projectionMap);
                    queryBuilder.setStrictProjectionMap(true);
                    // Uses COUNT_PROJECTION instead of the caller's projection, which the map
                    // expands to COUNT(*) AS count_rows; without GROUP BY this gives exactly one
                    // row, holding 0 when nothing matches. The "1" matches is_new as saveMessage
                    // stores true.
                    cursor = queryBuilder.query(database, MessageColumns.COUNT_PROJECTION, MessageColumns.MessageColumn.THREAD_ID.columnName + "=? AND " + MessageColumns.MessageColumn.IS_NEW.columnName + "=?", new String[]{uriParam, "1"}, null, null, null);
                    break;
                case UriCode.CHAT_CONTACTS:
                    // Keeps only contact data rows of the SIP address type with a non-empty
                    // address, and ANDs any caller selection in parentheses. Selection
                    // "display_name LIKE ?" with args {"A%"} becomes "mimetype=? AND data1 != ''
                    // AND (display_name LIKE ?)" with args {SIP item type, "A%"}.
                    String whereClause = selection != null ? "mimetype=? " + "AND " + ContactsProjection.ContactsColumn.PEER_URI.columnName + " != ''" + " AND (" + selection + ")" : ("mimetype=? " + "AND " + ContactsProjection.ContactsColumn.PEER_URI.columnName + " != ''");
                    String[] args;
                    // The mimetype value goes first because its placeholder comes first in the
                    // where clause; caller arguments follow in their order.
                    if (selectionArgs != null) {
                        args = new String[selectionArgs.length + 1];
                        args[0] = ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE;
                        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                    } else {
                        args = new String[1];
                        args[0] = ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE;
                    }
                    // Runs against the contacts provider with ContactsProjection; the chat
                    // database is still opened above though this branch does not use it.
                    cursor = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, ContactsProjection.PROJECTION, whereClause, args, sortOrder);
                    break;
                case UriCode.DRAFTS:
                    uriParam = uri.getLastPathSegment();
                    queryBuilder.setTables(DraftColumns.TABLE);
                    cursor = queryBuilder.query(database, projection, DraftColumns.DraftColumn.THREAD_ID.columnName + "=?", new String[]{uriParam}, null, null, null);
                    break;
            }
            return cursor;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gives one directory MIME type for the threads, messages-in-thread, attachments, thread,
     * message and attachment URIs; messages, new-message count, chat contacts, drafts and unknown
     * URIs get null. Needs neither the lock nor the database.
     */
    @Override
    public String getType(Uri uri) {
        String ret = null;
        int uriCode = uriMatcher.match(uri);
        if (uriCode >= 0 && uriCode <= UriCode.getCodes().length - 1) {
            uriCode = UriCode.getCodes()[uriCode];
            switch (uriCode) {
                case UriCode.THREADS:
                case UriCode.MESSAGES_IN_THREAD:
                case UriCode.ATTACHMENTS:
                case UriCode.THREAD:
                case UriCode.MESSAGE:
                case UriCode.ATTACHMENT:
                    ret = "vnd.android.cursor.dir/vnd.dorsarex.callog";
                    break;
            }
        }
        return ret;
    }

    /**
     * Adds one row to the table the URI selects and returns the same URI on success, not one
     * carrying the new row id. URIs other than thread, message, attachment and drafts, unknown
     * URIs and failed inserts return null. Path segments are never read, so key columns must be in
     * the values.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        try {
            lock.lock();
            openDatabase();
            int uriCode = uriMatcher.match(uri);
            long _id;
            if (uriCode < 0 || uriCode > UriCode.getCodes().length - 1)
                return null;
            uriCode = UriCode.getCodes()[uriCode];
            switch (uriCode) {
                case UriCode.THREAD:
                    try {
                        database.beginTransaction();
                        _id = database.insert(ThreadColumns.TABLE, null, values);
                    } finally {
                        // The transaction is marked successful and ended whenever one is open,
                        // committing the single insert; insert reports a failed row as -1.
                        if (database.inTransaction()) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                    }
                    if (_id != -1)
                        return uri;
                    break;
                case UriCode.MESSAGE:
                    try {
                        database.beginTransaction();
                        _id = database.insert(MessageColumns.TABLE, null, values);
                    } finally {
                        if (database.inTransaction()) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                    }
                    if (_id != -1)
                        return uri;
                    break;
                case UriCode.ATTACHMENT:
                    try {
                        database.beginTransaction();
                        _id = database.insert(AttachmentColumns.TABLE, null, values);
                    } finally {
                        if (database.inTransaction()) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                    }
                    if (_id != -1)
                        return uri;
                    break;
                // CONFLICT_REPLACE replaces a conflicting draft row instead of failing; which
                // columns conflict depends on the table's constraints.
                case UriCode.DRAFTS:
                    try {
                        database.beginTransaction();
                        //try to replace a draft at first
                        _id = database.insertWithOnConflict(DraftColumns.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    } finally {
                        if (database.inTransaction()) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                    }
                    if (_id != -1)
                        return uri;
                    break;
            }
            // Reached for codes without an insert case and for failed inserts.
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Deletes every attachment of the message whose id is the last path segment and returns the
     * row count. The caller must hold the lock and have opened the database; inside another
     * transaction its begin and end nest within the outer one.
     */
    private int deleteAttachments(Uri uri) {
        String uriParam;
        int ret = 0;
        try {
            database.beginTransaction();
            uriParam = uri.getLastPathSegment();
            ret = database.delete(AttachmentColumns.TABLE, AttachmentColumns.AttachmentColumn.MESSAGE_ID.columnName + "=?", new String[]{uriParam});
        } finally {
            if (database.inTransaction()) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Deletes the attachments of every message in the thread named by the last path segment, then
     * the messages, and returns attachment rows plus message rows; two messages with one
     * attachment each give 4. The thread row and drafts are left to the caller.
     */
    private int deleteThreadMessages(Uri uri) {
        String uriParam;
        int ret = 0;
        try {
            database.beginTransaction();
            uriParam = uri.getLastPathSegment();
            // Message ids are collected before the messages are deleted, since attachments are
            // found by message id.
            Cursor cursor = database.query(MessageColumns.TABLE, new String[]{MessageColumns.MessageColumn.MESSAGE_ID.columnName}, MessageColumns.MessageColumn.THREAD_ID.columnName + "=?", new String[]{uriParam}, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String messageId = cursor.getString(cursor.getColumnIndex(MessageColumns.MessageColumn.MESSAGE_ID.columnName));
                ret += deleteAttachments(attachmentsUri.buildUpon().appendPath(messageId).build());
            }
            cursor.close();
            // Runs after the cursor is closed, once every id has been read.
            ret += database.delete(MessageColumns.TABLE, MessageColumns.MessageColumn.THREAD_ID.columnName + "=?", new String[]{uriParam});
        } finally {
            if (database.inTransaction()) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Deletes the messages chosen by selection, then fixes each affected thread: one left without
     * messages loses its drafts and its row, otherwise its first_message_id moves to the earliest
     * remaining message. All of it is one transaction that is rolled back and reported as 0 if any
     * step throws, including the row-count checks below.
     */
    private int deleteMessages(final String selection, final String[] whereArgs) {
        int ret = 0;
        // Thrown before the transaction starts, so delete ends with this exception instead of a 0
        // result; an empty selection would otherwise match every message.
        if (TextUtils.isEmpty(selection) || whereArgs == null) {
            throw new InvalidParameterException("Wrong arguments to the messages delete() function");
        }
        try {
            database.beginTransaction();
            //firstly get all the threads that may suffer from deleted messages
            Cursor cursor = database.query(true, MessageColumns.TABLE, new String[]{MessageColumns.MessageColumn.THREAD_ID.columnName}, selection, whereArgs, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                //now we have those threadIds
                //in the next step delete all the messages
                ret = database.delete(MessageColumns.TABLE, selection, whereArgs);
                Log2.info("Chat", "We've just deleted " + ret + " messages");
                if (ret <= 0) {
                    throw new RuntimeException("Number of deleted rows for messages table should be at least one but we've got " + String.valueOf(ret));
                }
                //find out which threads are affected and empty?
                while (cursor.moveToNext()) {
                    String threadId = cursor.getString(cursor.getColumnIndex(MessageColumns.MessageColumn.THREAD_ID.columnName));
                    String threadSelection = MessageColumns.MessageColumn.THREAD_ID.columnName + " = ?";
                    String[] threadSelectionArgs = {threadId};
                    // SQLite returns the bare message_id from the row holding MIN(created), which
                    // is the earliest remaining message; the aggregate always yields one row, with
                    // NULLs when the thread is empty.
                    String[] projection = {"MIN(" + MessageColumns.MessageColumn.CREATED.columnName + ")", MessageColumns.MessageColumn.MESSAGE_ID.columnName};

                    //look up the earliest message remaining on that particular thread
                    Cursor threadCursor = database.query(MessageColumns.TABLE, projection, threadSelection, threadSelectionArgs, null, null, null);
                    // Stays null when no messages remain, since the aggregate row then holds NULL.
                    String messageId = null;
                    //if there is nothing left, the thread must be deleted
                    if (threadCursor != null && threadCursor.moveToNext()) {
                        //get the message
                        messageId = threadCursor.getString(threadCursor.getColumnIndex(MessageColumns.MessageColumn.MESSAGE_ID.columnName));
                    }
                    // Null and empty both mean the thread has no messages left.
                    if (TextUtils.isEmpty(messageId)) {
                        //delete the drafts and the thread because there's no messages left
                        int tempRet;
                        // Any number of drafts may go, but exactly one thread row must, otherwise
                        // the exception rolls back the whole transaction.
                        tempRet = database.delete(DraftColumns.TABLE, threadSelection, threadSelectionArgs);
                        Log2.debug("Chat", "Number of deleted drafts for thread [" + threadId + "] is:" + tempRet);
                        tempRet = database.delete(ThreadColumns.TABLE, threadSelection, threadSelectionArgs);
                        Log2.info("Chat", "We've just deleted thread " + threadId);
                        if (tempRet != 1) {
                            throw new RuntimeException("Number of deleted rows for threads table should be equal to one but we've got " + String.valueOf(tempRet));
                        }
                    } else {
                        //update the thread by setting the earliest remaining message as its first message
                        ContentValues values = new ContentValues();
                        values.put(ThreadColumns.ThreadColumn.FIRST_MESSAGE_ID.columnName, messageId);
                        int tempRet = database.update(ThreadColumns.TABLE, values, threadSelection, threadSelectionArgs);
                        if (tempRet != 1) {
                            throw new RuntimeException("Number of updated rows for threads table should be equal to one but we've got" + String.valueOf(tempRet));
                        }
                    }
                    threadCursor.close();
                }
            }
            cursor.close();
            // Marked successful only after every step passed; a thrown exception skips this, so
            // endTransaction in the finally block rolls back.
            if (database.inTransaction()) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            // Any failure, including the row-count exceptions above, reports 0 deleted rows.
            ret = 0;
            Log2.error("Chat", "Error deleting messages");
            e.printStackTrace();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Removes rows for the matched URI under the lock and returns how many went; unknown URIs,
     * NEW_MESSAGE_COUNT and CHAT_CONTACTS return 0.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        String uriParam;
        int ret = 0;
        try {
            lock.lock();
            openDatabase();
            int uriCode = uriMatcher.match(uri);
            if (uriCode < 0 || uriCode > UriCode.getCodes().length - 1)
                return 0;
            uriCode = UriCode.getCodes()[uriCode];
            switch (uriCode) {
                // Clears attachments, messages and threads and returns their summed row count;
                // drafts are kept.
                case UriCode.THREADS:
                    try {
                        database.beginTransaction();
                        ret = database.delete(AttachmentColumns.TABLE, null, null);
                        ret += database.delete(MessageColumns.TABLE, null, null);
                        ret += database.delete(ThreadColumns.TABLE, null, null);
                    } finally {
                        if (database.inTransaction()) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                    }
                    break;
                case UriCode.THREAD:
                    uriParam = uri.getLastPathSegment();
                    // Messages and attachments go first in their own transaction and their count
                    // is not added, so ret is 1 when the thread row existed and 0 otherwise.
                    deleteThreadMessages(messagesInThreadUri.buildUpon().appendPath(uriParam).build());
                    try {
                        database.beginTransaction();
                        ret = database.delete(ThreadColumns.TABLE, ThreadColumns.ThreadColumn.THREAD_ID.columnName + "=?", new String[]{uriParam});
                    } finally {
                        if (database.inTransaction()) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                    }
                    break;
                case UriCode.MESSAGE:
                    uriParam = uri.getLastPathSegment();
                    ret = deleteAttachments(attachmentsUri.buildUpon().appendPath(uriParam).build());
                    // Attachments are deleted and committed before deleteMessages runs, and both
                    // counts are added; deleteMessages also drops the thread when this was its
                    // last message.
                    ret += deleteMessages(MessageColumns.MessageColumn.MESSAGE_ID.columnName + "=?", new String[]{uriParam});
                    break;
                case UriCode.MESSAGES:
                    // Caller's selection and arguments go straight to deleteMessages, which throws
                    // on an empty selection or null arguments.
                    ret = deleteMessages(selection, selectionArgs);
                    break;
                case UriCode.ATTACHMENT:
                    try {
                        database.beginTransaction();
                        uriParam = uri.getLastPathSegment();
                        ret = database.delete(AttachmentColumns.TABLE, AttachmentColumns.AttachmentColumn.ID.columnName + "=?", new String[]{uriParam});
                    } finally {
                        if (database.inTransaction()) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                    }
                    break;
                // The ATTACHMENTS URI already ends with the message id, so it is passed on
                // unchanged.
                case UriCode.ATTACHMENTS:
                    ret = deleteAttachments(uri);
                    break;
                case UriCode.MESSAGES_IN_THREAD:
                    ret = deleteThreadMessages(uri);
                    break;
                // Removes the draft of the thread in the path; the caller's selection is not read.
                case UriCode.DRAFTS:
                    try {
                        database.beginTransaction();
                        uriParam = uri.getLastPathSegment();
                        ret = database.delete(DraftColumns.TABLE, DraftColumns.DraftColumn.THREAD_ID.columnName + "=?", new String[]{uriParam});
                    } finally {
                        if (database.inTransaction()) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                    }
                    break;
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Updates rows for the matched URI under the lock and returns how many changed. Single-row
     * URIs key on the last path segment and ignore the caller's selection; MESSAGES passes
     * selection and arguments through. THREADS, ATTACHMENTS and codes without a case return 0
     * without writing.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String uriParam;
        int ret;
        try {
            lock.lock();
            openDatabase();
            int uriCode = uriMatcher.match(uri);
            if (uriCode < 0 || uriCode > UriCode.getCodes().length - 1)
                return 0;
            uriCode = UriCode.getCodes()[uriCode];
            switch (uriCode) {
                case UriCode.THREADS:
                    return 0;
                case UriCode.THREAD:
                    try {
                        database.beginTransaction();
                        uriParam = uri.getLastPathSegment();
                        ret = database.update(ThreadColumns.TABLE, values, ThreadColumns.ThreadColumn.THREAD_ID.columnName + "=?", new String[]{uriParam});
                    } finally {
                        if (database.inTransaction()) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                    }
                    break;
                case UriCode.MESSAGE:
                    uriParam = uri.getLastPathSegment();
                    database.beginTransaction();
                    ret = database.update(MessageColumns.TABLE, values, MessageColumns.MessageColumn.MESSAGE_ID.columnName + "=?", new String[]{uriParam});
                    if (database.inTransaction()) {
                        database.setTransactionSuccessful();
                        database.endTransaction();
                    }
                    // When is_new is written, the thread's count_new_messages is recomputed from
                    // the table instead of adjusted by one, so marking an already read message
                    // read again leaves it unchanged. Three new messages with one marked read give
                    // a count of 2.
                    if (values.containsKey(MessageColumns.MessageColumn.IS_NEW.columnName)) {
                        // Calls this provider's own query while holding the lock, which the
                        // reentrant lock allows; the message id from the path finds the thread id.
                        Cursor cursor = query(messageUri.buildUpon().appendPath(uriParam).build(), new String[]{MessageColumns.MessageColumn.THREAD_ID.columnName}, MessageColumns.MessageColumn.MESSAGE_ID.columnName + "=?", new String[]{uriParam}, null);
                        assert cursor != null;
                        String threadId = "";
                        if (cursor.moveToNext()) {
                            threadId = cursor.getString(cursor.getColumnIndex(MessageColumns.MessageColumn.THREAD_ID.columnName));
                        }
                        cursor.close();

                        // An unknown message id leaves threadId empty and a stored NULL leaves it
                        // null, so no thread is touched in either case.
                        if (threadId != null && !threadId.isEmpty()) {
                            Cursor countCursor = query(newMessageCountUri.buildUpon().appendPath(threadId).build(), null, null, null, null);
                            assert countCursor != null;
                            int count = 0;
                            if (countCursor.moveToNext()) {
                                count = countCursor.getInt(countCursor.getColumnIndex(MessageColumns.MessageColumn.COUNT.columnName));
                            }
                            countCursor.close();
                            ContentValues threadCV = new ContentValues();
                            threadCV.put(ThreadColumns.ThreadColumn.COUNT_NEW_MESSAGES.columnName, count);
                            // Recursive call into the THREAD branch; its result is not added, so
                            // ret counts only message rows.
                            update(threadUri.buildUpon().appendPath(threadId).build(), threadCV, ThreadColumns.ThreadColumn.THREAD_ID.columnName + "=?", new String[]{threadId});
                        }
                    }
                    break;
                case UriCode.MESSAGES:
                    try {
                        database.beginTransaction();
                        ret = database.update(MessageColumns.TABLE, values, selection, selectionArgs);
                    } finally {
                        if (database.inTransaction()) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                    }
                    break;
                case UriCode.ATTACHMENT:
                    try {
                        uriParam = uri.getLastPathSegment();
                        database.beginTransaction();
                        ret = database.update(AttachmentColumns.TABLE, values, AttachmentColumns.AttachmentColumn.ID.columnName + "=?", new String[]{uriParam});
                    } finally {
                        if (database.inTransaction()) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                    }
                    break;
                case UriCode.ATTACHMENTS:
                    return 0;
                case UriCode.DRAFTS:
                    try {
                        database.beginTransaction();
                        uriParam = uri.getLastPathSegment();
                        ret = database.update(DraftColumns.TABLE, values, DraftColumns.DraftColumn.THREAD_ID.columnName + "=?", new String[]{uriParam});
                    } finally {
                        if (database.inTransaction()) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                    }
                    break;
                // Covers MESSAGES_IN_THREAD, NEW_MESSAGE_COUNT and CHAT_CONTACTS, which write
                // nothing.
                default:
                    return 0;
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Opens the database once and reuses it; every data method calls this under the lock. Writable
     * access is tried first with read-only access as the fallback, and if both fail an
     * IllegalStateException reaches the caller.
     */
    private void openDatabase() {
        Log2.trace(TAG, "Check if we need to open chat database");
        boolean dbOpen = database != null && database.isOpen();
        if (dbOpen) {
            Log2.trace(TAG, "Chat db id opened already - exiting...");
            return;
        }
        // handleResult has not stored a key yet, so the data call fails here instead of asking the
        // helper to open the database.
        if ("".equals(passphrase)) {
            throw new IllegalStateException("Password for chat database should not be empty");
        }
        try {
            Log2.trace(TAG, "Opening the chat database...");
            // The helper from ComponentRegistry takes the passphrase as the SQLCipher key.
            database = ComponentRegistry.getDatabaseHelper().getWritableDatabase(passphrase);
        } catch (SQLiteException e) {
            Log2.error(TAG, "Unable to open chats database for writing");
            Log2.logThrowable(e);
            e.printStackTrace();
            try {
                database = ComponentRegistry.getDatabaseHelper().getReadableDatabase(passphrase);
            } catch (SQLiteException e1) {
                Log2.logThrowable(e1);
                e1.printStackTrace();
                throw new IllegalStateException("Can't open chat db", e1);
            }
        }
    }

    /**
     * Reads the encoded key stored under the chat alias and keeps it in the static passphrase for
     * openDatabase. A null or empty key throws IllegalStateException, after the field has already
     * been set. A database already open keeps the key it was opened with.
     */
    @Override
    public final void handleResult(final SecretKeysProvider secretKeysProvider) {
        passphrase = secretKeysProvider.getEncodedKey("com.teltemex.cgphone.alias.chat");
        if (passphrase == null || passphrase.isEmpty()) {
            throw new IllegalStateException("ERROR: Unable to get passphrase for chats database!");
        }
    }

    /**
     * Codes for the provider's URI kinds. The matcher stores each code minus one, so codes must
     * keep codes[i] equal to i + 1; a new code is appended here and registered with its value
     * minus one.
     */
    public static final class UriCode {
        public static final int THREADS = 1;
        public static final int MESSAGES_IN_THREAD = 2;
        public static final int ATTACHMENTS = 3;

        public static final int THREAD = 4;
        public static final int MESSAGE = 5;
        public static final int MESSAGES = 6;
        public static final int ATTACHMENT = 7;

        public static final int NEW_MESSAGE_COUNT = 8;
        public static final int CHAT_CONTACTS = 9;
        public static final int DRAFTS = 10;

        private static final int[] codes = {
                THREADS,
                MESSAGES_IN_THREAD,
                ATTACHMENTS,

                THREAD,
                MESSAGE,
                MESSAGES,
                ATTACHMENT,
                NEW_MESSAGE_COUNT,
                CHAT_CONTACTS,
                DRAFTS
        };

        /**
         * Returns a copy so callers cannot change the mapping; each data method calls it twice per
         * request.
         */
        public static int[] getCodes() {
            return codes.clone();
        }
    }

    public static final class KeyValueColumns {

        public enum KeyValueColumn {
            ID("_id"),
            KEY("key"),
            VALUE("value");

            final String columnName;

            KeyValueColumn(final String columnName) {
                this.columnName = columnName;
            }
        }

    }

    /**
     * Threads table columns; CREATED holds seconds and COUNT_NEW_MESSAGES is kept in step by
     * saveMessage and update.
     */
    public static final class ThreadColumns {
        protected static final String TABLE = "threads";

        public static final String[] PROJECTION =
                {
                        ThreadColumn.THREAD_ID.columnName,
                        ThreadColumn.CREATED.columnName,
                        ThreadColumn.FIRST_MESSAGE_ID.columnName,
                        ThreadColumn.LATEST_MESSAGE_ID.columnName,
                        ThreadColumn.PEER_URI.columnName,
                        ThreadColumn.DISPLAY_NAME.columnName,
                        ThreadColumn.COUNT_NEW_MESSAGES.columnName,
                        ThreadColumn.ID.columnName
                };

        public enum ThreadColumn {
            ID("_id"),
            THREAD_ID("thread_id"),
            CREATED("created"),
            FIRST_MESSAGE_ID("first_message_id"),
            LATEST_MESSAGE_ID("latest_message_id"),
            PEER_URI("peer_uri"),
            DISPLAY_NAME("display_name"),
            COUNT_NEW_MESSAGES("count_new_messages");

            public final String columnName;

            ThreadColumn(String columnName) {
                this.columnName = columnName;
            }
        }
    }

    /**
     * Messages table columns plus count_rows, a column that exists only through projectionMap and
     * COUNT_PROJECTION.
     */
    public static final class MessageColumns {
        protected static final String TABLE = "messages";

        /**
         * Also the source of projectionMap, so a column missing from this list cannot be requested
         * through message URIs.
         */
        public static final String[] PROJECTION =
                {
                        MessageColumn.CREATED.columnName,
                        MessageColumn.DIRECTION.columnName,
                        MessageColumn.DISPLAY_NAME.columnName,
                        MessageColumn.DISPOSITION_STATUS.columnName,
                        MessageColumn.DISPOSITION_TYPE.columnName,
                        MessageColumn.HAS_ATTACHMENTS.columnName,
                        MessageColumn.IS_NEW.columnName,
                        MessageColumn.MESSAGE.columnName,
                        MessageColumn.MESSAGE_ID.columnName,
                        MessageColumn.PEER_URI.columnName,
                        MessageColumn.THREAD_ID.columnName,
                        MessageColumn.STATE.columnName,
                        MessageColumn.ID.columnName
                };

        public static final String[] COUNT_PROJECTION =
                {
                        MessageColumn.COUNT.columnName
                };

        /**
         * Used with strict projection maps in query, so only keys placed here can be requested for
         * messages.
         */
        private final static Map<String, String> projectionMap = new HashMap<String, String>();

        static {
            // count_rows expands to COUNT(*) AS count_rows so the cursor column keeps the name
            // callers look up; each PROJECTION column maps to itself.
            projectionMap.put(MessageColumn.COUNT.columnName, "COUNT(*)" + " AS " + MessageColumn.COUNT.columnName);
            // containsKey keeps the count entry and the first mapping of any name from being
            // overwritten.
            for (String col : PROJECTION) {
                if (!projectionMap.containsKey(col)) {
                    projectionMap.put(col, col);
                }
            }
        }

        /**
         * Values follow saveMessage: created in seconds, direction true for incoming, state by
         * enum name, dispositions by ordinal.
         */
        public enum MessageColumn {
            ID("_id"),
            THREAD_ID("thread_id"),
            MESSAGE_ID("message_id"),
            CREATED("created"),
            DIRECTION("direction"),
            PEER_URI("peer_uri"),
            DISPLAY_NAME("display_name"),
            MESSAGE("message"),
            HAS_ATTACHMENTS("has_attachments"),
            IS_NEW("is_new"),
            STATE("state"),
            DISPOSITION_TYPE("disposition_type"),
            DISPOSITION_STATUS("disposition_status"),
            COUNT("count_rows");

            public final String columnName;

            MessageColumn(String columnName) {
                this.columnName = columnName;
            }
        }
    }

    /**
     * Attachments table columns; rows are addressed one at a time by _id and linked to messages
     * through message_id.
     */
    public static final class AttachmentColumns {
        protected static final String TABLE = "attachments";

        public enum AttachmentColumn {
            ID("_id"),
            MESSAGE_ID("message_id"),
            MIME_TYPE("mime_type"),
            ATTACHMENT("attachment"),
            PREVIEW("preview");

            final String columnName;

            AttachmentColumn(String columnName) {
                this.columnName = columnName;
            }
        }
    }

    /**
     * Drafts table columns; draftsUri/<threadId> addresses the draft by thread_id.
     */
    public static final class DraftColumns {
        protected static final String TABLE = "drafts";

        /**
         * Requested by loadDraft, which reads only peer_uri and message from it.
         */
        public static final String[] PROJECTION =
                {
                        DraftColumn.HAS_ATTACHMENTS.columnName,
                        DraftColumn.MESSAGE.columnName,
                        DraftColumn.PEER_URI.columnName,
                        DraftColumn.THREAD_ID.columnName,
                        DraftColumn.ID.columnName
                };

        public enum DraftColumn {
            ID("_id"),
            THREAD_ID("thread_id"),
            PEER_URI("peer_uri"),
            MESSAGE("message"),
            HAS_ATTACHMENTS("has_attachments");

            final String columnName;

            DraftColumn(final String name) {
                this.columnName = name;
            }
        }
    }

    /**
     * Columns read from the system contacts Data table for CHAT_CONTACTS.
     */
    public static final class ContactsProjection {

        public static final String[] PROJECTION =
                {
                        ContactsColumn.ID.columnName,
                        ContactsColumn.PEER_URI.columnName,
                        ContactsColumn.PEER_NAME.columnName
                };

        public enum ContactsColumn {
            ID(ContactsContract.Data._ID),
            /**
             * For SIP address rows DATA1 holds the address, which query requires to be non-empty.
             */
            PEER_URI(ContactsContract.Data.DATA1),
            PEER_NAME(ContactsContract.Data.DISPLAY_NAME);

            public final String columnName;

            ContactsColumn(String columnName) {
                this.columnName = columnName;
            }
        }
    }
}
