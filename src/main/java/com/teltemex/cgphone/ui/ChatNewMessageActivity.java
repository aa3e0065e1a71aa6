/*
 * Lets the user pick a chat contact, or type a number, and opens ChatActivity for it. onCreate
 * wires up a list adapter, a search field and loader 6. Typing, and onReady (which supplies the
 * account domain), restart that loader. Its callbacks query ChatProvider's contacts with the
 * current searchText and domain, drop rows without a parseable SIP address and, for an all-digit
 * search with no results, show a single "@@NEW_CHAT@@" placeholder row. ContactViewBinder draws
 * each row, the item click turns the row into a chat URI, and loader failures arrive through
 * notifyError as a dialog.
 */
package com.teltemex.cgphone.ui;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.cache.CallLogCursorLoader;
import com.teltemex.cgphone.chat.db.ChatProvider;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.BaseActivity;
import com.teltemex.cgphone.ui.chat.ChatActivity;
import com.teltemex.cgphone.ui.chat.ChatView;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.util.SipUri;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChatNewMessageActivity extends BaseActivity implements CallLogCursorLoader.ErrorListener {
    private static final String TAG = ChatNewMessageActivity.class.getSimpleName();

    /**
     * Loader callbacks for the contact list; they read the activity's domain, searchText and
     * adapter at the moment each callback runs.
     */
    final class ThreadsLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        @Override
        public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            // Builds three LIKE patterns. With domain "example.org" and searchText "12" the
            // arguments are "%@example.org", "%12%@example.org" and "%12%". A row must then have a
            // URI in that domain and either contain 12 somewhere before @example.org or have a
            // name containing 12. An empty search gives "%%", which matches any non-null value.
            // While domain is still empty, the first pattern is "%@", which matches only URIs
            // ending in @.
            final String thisUserString = "%@" + domain;
            final String searchUserString = "%" + searchText + "%";
            final String searchUserUri = searchUserString + "@" + domain;

            final String[] cleanArgs = {
                    thisUserString, searchUserUri, searchUserString
            };

            final String cleanSelection = ChatProvider.ContactsProjection.ContactsColumn.PEER_URI.columnName + " LIKE ?" +
                    " AND (" +
                    ChatProvider.ContactsProjection.ContactsColumn.PEER_URI.columnName + " LIKE ? OR " +
                    ChatProvider.ContactsProjection.ContactsColumn.PEER_NAME.columnName + " LIKE ?" +
                    ")";

            // Rows come back sorted by peer name, and database failures reach notifyError through
            // errorListener.
            final CallLogCursorLoader loader = new CallLogCursorLoader(
                    ChatNewMessageActivity.this, ChatProvider.chatContactsUri,
                    ChatProvider.ContactsProjection.PROJECTION,
                    cleanSelection,
                    cleanArgs,
                    ChatProvider.ContactsProjection.ContactsColumn.PEER_NAME.columnName + " ASC");
            loader.errorListener = ChatNewMessageActivity.this;
            return loader;
        }

        @Override
        public final void onLoadFinished(final Loader loader, final Object data) {
            final Cursor   cursor = (Cursor) data;
            // With no adapter there is nothing to fill, so the delivered cursor is ignored.
            if (adapter == null) {
                return;
            }

            // The copy keeps the source's column names, and addRow needs exactly that many values,
            // so this relies on the source having the three columns copied below.
            final MatrixCursor cleanCursor = new MatrixCursor(
                    cursor.getColumnNames(), cursor.getCount());
            // The loader owns the cursor and delivers it again after a restart, so it is rewound
            // here instead of being closed.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                // Only rows whose column 1 parses as a SIP address reach the list; columns 0, 1
                // and 2 are copied as int, string and string.
                final SipUri uri = SipUri.parseSipAddress(
                        cursor.getString(1));
                if (uri != null) {
                    cleanCursor.addRow(new Object[]{
                            cursor.getInt  (0),
                            cursor.getString(1),
                            cursor.getString(2)});
                }
            }

            // The list shows the filtered copy; the placeholder check below can still replace it.
            adapter.swapCursor(cleanCursor);
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // With no match for an all-digit search, offer a new chat with that number
                    if (adapter != null && adapter.isEmpty()) {
                        // An empty searchText passes this test because the loop never runs, so an
                        // empty search with no rows also yields the placeholder. "0049" stays
                        // true, while "12a" turns false at 'a'.
                        boolean isDigitString = true;
                        for (int i = 0; i < searchText.length(); ++i) {
                            final char c = searchText.substring(i, i + 1).charAt(0);
                            if ("0123456789".indexOf(c) == -1) {
                                isDigitString = false;
                                break;
                            }
                        }
                        if (isDigitString) {
                            // One row in the same column order as the filtered rows: id -1, the
                            // marker URI, and the typed digits as the name, which both the item
                            // click and the binder check for.
                            final MatrixCursor outCursor = new MatrixCursor(
                                    ChatProvider.ContactsProjection.PROJECTION, 1);
                            final MatrixCursor.RowBuilder builder = outCursor.newRow();
                            builder.add(-1);
                            builder.add("@@NEW_CHAT@@");
                            builder.add(searchText);
                            adapter.swapCursor(outCursor);
                        }
                    }
                }
            });
        }

        @Override
        public final void onLoaderReset(final Loader loader) {
            // Drops the adapter's reference to the cursor the loader is releasing.
            adapter.swapCursor(null);
        }
    }

    /**
     * AsyncQueryHandler whose completion callbacks do nothing, so results of operations started
     * through it are discarded.
     */
    private static final class NoOpQueryHandler extends AsyncQueryHandler {
        public NoOpQueryHandler(final ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected final void onInsertComplete(
                final int token, final Object cookie, final Uri uri) {
        }

        @Override
        protected final void onDeleteComplete(
                final int token, final Object cookie, final int result) {
        }

        @Override
        protected final void onUpdateComplete(
                final int token, final Object cookie, final int result) {
        }

        @Override
        protected final void onQueryComplete(
                final int token, final Object cookie, final Cursor cursor) {
        }
    }

    private ThreadsLoaderCallbacks loaderCallbacks;
    private AsyncQueryHandler      queryHandler;
    /**
     * Package-visible and shared with the loader callbacks, the binder and the click listener;
     * null until onCreate sets it.
     */
    SimpleCursorAdapter adapter;
    /**
     * Trimmed text of the search field, read by the loader query and by the digit check.
     */
    String searchText = "";
    /**
     * Account SIP domain, empty until onReady fills it; used in the query patterns and to build
     * new-chat URIs.
     */
    private String domain = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        searchText = "";
        setContentView(R.layout.activity_chatview_new_message);
        // Created at most once per activity instance.
        if (queryHandler == null) queryHandler = new NoOpQueryHandler(getContentResolver());
        // Starts with no cursor; the loader supplies one later. The binder reads every value by
        // column name and ignores the column index it is given, so this column list only decides
        // which three views are handed to it.
        adapter = new SimpleCursorAdapter(this, R.layout.chat_new_message_listview_row,
                null, new String[] {
                ChatProvider.ContactsProjection.ContactsColumn.ID.columnName,
                ChatProvider.ContactsProjection.ContactsColumn.PEER_NAME.columnName,
                ChatProvider.ContactsProjection.ContactsColumn.PEER_URI.columnName },
                new int[] { R.id.avatar_image, R.id.peer_extension, R.id.peer_name }, 0);
        adapter.setViewBinder(new ContactViewBinder());

        final ListView listView = (ListView) findViewById(R.id.chat_contact_list);
        listView.setTextFilterEnabled(true);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(
                    final AdapterView<?> parent, final View view, final int position, final long id) {
                // getItem returns the adapter's cursor moved to the clicked row.
                final Cursor   cursor  = (Cursor) adapter.getItem(position);
                final String   peerUri = cursor.getString(cursor.getColumnIndex(
                        ChatProvider.ContactsProjection.ContactsColumn.PEER_URI.columnName));
                // Parsed before the marker check, but only the non-placeholder branch uses it.
                final SipUri   uri     = SipUri.parseSipAddressFull(peerUri);
                final Intent   intent  = new Intent(ChatNewMessageActivity.this, ChatActivity.class);
                // For the placeholder, the typed digits in PEER_NAME are combined with the account
                // domain into a sips URI that serves as both thread id and peer.
                if ("@@NEW_CHAT@@".equals(peerUri)) {
                    final String fixedUri = SipUri.create(cursor.getString(
                            cursor.getColumnIndex(ChatProvider.ContactsProjection.ContactsColumn.PEER_NAME.columnName)), domain).getSipsUri();
                    intent.putExtra(ChatView.ChatExtra.THREAD_ID.key, fixedUri);
                    intent.putExtra(ChatView.ChatExtra.PEER_URI.key,  fixedUri);

                } else {
                    // A URI that does not parse shows an alert and opens nothing.
                    if (uri == null) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                ChatNewMessageActivity.this);
                        builder.setTitle(R.string.chat_invalid_uri_title)
                                .setMessage(R.string.chat_invalid_uri_text)
                                .setNeutralButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        Log2.debug(TAG, String.format(
                                "Invalid SIP URI in onItemClick(): %s", peerUri));
                        return;
                    }

                    // The thread id and the peer URI are the same chat-form URI.
                    intent.putExtra(ChatView.ChatExtra.THREAD_ID.key, uri.getChatUri());
                    intent.putExtra(ChatView.ChatExtra.PEER_URI.key,  uri.getChatUri());
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log2.info(TAG, "Launching chat activity for " + peerUri);
            }
        });

        loaderCallbacks = new ThreadsLoaderCallbacks();
        // Loader id 6 is also the one restarted on each text change and in onReady, so each
        // restart replaces this loader's query.
        getLoaderManager().initLoader(6, null, loaderCallbacks);

        final EditText editText = (EditText) findViewById(R.id.contact_search);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(
                    final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public final void onTextChanged(
                    final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public final void afterTextChanged(final Editable s) {
                // Each edit restarts the query with the trimmed text, so "  12 " becomes "12"; a
                // null Editable is ignored.
                if (s != null) {
                    searchText = s.toString().trim();
                    getLoaderManager().restartLoader(6, null, loaderCallbacks);
                }
            }
        });
    }

    @Override
    public final void notifyError(final CallLogCursorLoader.DbError error) {
        // Logs the error and shows a dialog through runOnUiThread, which runs it at once when
        // already on the UI thread and posts it otherwise.
        Log2.error(TAG, "Loader error: " + error);
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        ChatNewMessageActivity.this);
                builder.setNeutralButton(R.string.chat_threads_error_ok, null);

                // Each known DbError maps to its own title and message; any other value uses the
                // generic unknown-error texts.
                switch (error) {
                    case ENCRYPTED_OR_CORRUPTED:
                        builder.setTitle(R.string.chat_threads_error_encrypted_title);
                        builder.setMessage(R.string.chat_threads_error_encrypted_reason);
                        break;
                    case DB_LOCKED:
                        builder.setTitle(R.string.chat_threads_error_locked_title);
                        builder.setMessage(R.string.chat_threads_error_locked_reason);
                        break;
                    case NO_TABLE:
                        builder.setTitle(R.string.chat_threads_error_notable_title);
                        builder.setMessage(R.string.chat_threads_error_notable_reason);
                        break;
                    case NOT_WRITABLE_DIRECTORY:
                        builder.setTitle(R.string.chat_threads_error_nonwritable_title);
                        builder.setMessage(R.string.chat_threads_error_nonwritable_reason);
                        break;
                    case OUT_OF_MEMORY:
                        builder.setTitle(R.string.chat_threads_error_outofmemory_title);
                        builder.setMessage(R.string.chat_threads_error_outofmemory_reason);
                        break;
                    default:
                        builder.setTitle(R.string.chat_threads_error_unknown_title);
                        builder.setMessage(R.string.chat_threads_error_unknown_reason);
                        break;
                }
                builder.create().show();
            }
        });
    }

    @Override
    public final void onStopped() {

    }

    @Override
    public final void onReady(final AppBootstrap bootstrap) {
        // Domain used for the contact filter and for new-chat URIs; it stays empty until this
        // runs, so the list is loaded again with it.
        domain = bootstrap.accountController.getDomain();
        getLoaderManager().restartLoader(6, null, loaderCallbacks);
    }

    /**
     * Fills the avatar, extension and name views of a row. It returns true for those three so the
     * adapter does no binding of its own, and false for any other view.
     */
    private final class ContactViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public final boolean setViewValue(final View v, final Cursor cursor, final int columnIndex) {
            // Looked up by name rather than taken from columnIndex, because every case needs the
            // peer URI whatever column it was called for.
            final int peerUriColumn = cursor.getColumnIndex(
                    ChatProvider.ContactsProjection.ContactsColumn.PEER_URI.columnName);
            switch (v.getId()) {
                case R.id.avatar_image:
                    final ImageView avatarImage = (ImageView) v;
                    final String peerUri = cursor.getString(peerUriColumn);
                    final String noSipUriForContact = "";
                    // The placeholder row gets a fixed image and no contact lookup.
                    if ("@@NEW_CHAT@@".equals(peerUri)) {
                        avatarImage.setImageResource(R.drawable.chats_placeholder);
                    } else {
                        final ContentResolver cr = getContentResolver();
                        // Finds the contact whose SIP address equals the full peer URI; only the
                        // first matching row is used.
                        final String options = String.format("%s=? AND %s=?",
                                ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
                                ContactsContract.Data.MIMETYPE);
                        final String[] args = new String[]{peerUri,
                                ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE};
                        final Cursor contactCursor = cr.query(
                                ContactsContract.Data.CONTENT_URI,
                                new String[]{ContactsContract.Data.CONTACT_ID},
                                options, args, null);

                        String contactId = noSipUriForContact;
                        // With no cursor or no matching row, contactId keeps its default and the
                        // generic contact picture is used.
                        if (contactCursor != null && contactCursor.moveToNext()) {
                            contactId = contactCursor.getString(
                                    contactCursor.getColumnIndex(
                                            ContactsContract.Data.CONTACT_ID));
                        }
                        if (contactId != null && !contactId.isEmpty()) {
                            final Uri        contactUri  = Uri.withAppendedPath(
                                    ContactsContract.Contacts.CONTENT_URI, contactId);
                            final InputStream photoFile  = ContactsContract.Contacts.
                                    openContactPhotoInputStream(getContentResolver(), contactUri);
                            if (photoFile != null) {
                                // The contact's photo stream is decoded through a buffer and
                                // shown; the stream is closed afterwards, and a failure to close
                                // is ignored.
                                final Bitmap bmap = BitmapFactory.decodeStream(new BufferedInputStream(photoFile));
                                avatarImage.setImageBitmap(bmap);
                                try {
                                    photoFile.close();
                                } catch (IOException ignored) {
                                }

                            } else {
                                avatarImage.setImageResource(R.drawable.ic_contact_picture);
                            }
                        } else {
                            avatarImage.setImageResource(R.drawable.ic_contact_picture);
                        }
                        // The lookup cursor is closed on both the found and not-found paths of
                        // this branch.
                        if (contactCursor != null) {
                            contactCursor.close();
                        }
                    }
                    return true;

                case R.id.peer_extension:
                    // For the extension view, a null or empty name leaves the view as it is and
                    // the placeholder hides it. Otherwise the view shows the URI's extension, or
                    // the invalid-URI text when the URI does not parse.
                    final TextView tv    = (TextView) v;
                    final int      index = cursor.getColumnIndex(
                            ChatProvider.ContactsProjection.ContactsColumn.PEER_NAME.columnName);
                    final String   name  = cursor.getString(index);
                    if (name == null || "".equals(name)) {
                        return true;
                    }

                    final String peerUri1 = cursor.getString(peerUriColumn);
                    String peerNum;
                    if ("@@NEW_CHAT@@".equals(peerUri1)) {
                        peerNum = "";
                        tv.setText(peerNum);
                        tv.setVisibility(View.GONE);
                        return true;
                    }

                    final SipUri sipUri = SipUri.parseSipAddressFull(peerUri1);
                    if (sipUri != null) {
                        peerNum = sipUri.getExtension();

                    } else {
                        peerNum = getString(R.string.chat_invalid_uri);
                        Log2.error(TAG, String.format(
                                "Invalid SIP URI in fillPeerExtension(): %s", peerUri1));
                    }
                    tv.setText(peerNum);
                    // Made visible again because a recycled row view may have been hidden for the
                    // placeholder.
                    tv.setVisibility(View.VISIBLE);
                    return true;

                case R.id.peer_name:
                    // Precedence for the name view: the placeholder always shows the new-message
                    // text. Otherwise a non-empty contact name is shown, else the URI's extension,
                    // else an empty string when the URI does not parse.
                    final TextView tv1      = (TextView) v;
                    final int      index1   = cursor.getColumnIndex(
                            ChatProvider.ContactsProjection.ContactsColumn.PEER_NAME.columnName);
                    final String   contact  = cursor.getString(index1);
                    final String   peerUri2 = cursor.getString(peerUriColumn);
                    String         name1;
                    if (contact == null || contact.isEmpty()) {
                        if ("@@NEW_CHAT@@".equals(peerUri2)) {
                            name1 = getString(R.string.chat_new_message);

                        } else {
                            final SipUri sipUri1 = SipUri.parseSipAddressFull(peerUri2);
                            if (sipUri1 != null) {
                                name1 = sipUri1.getExtension();

                            } else {
                                name1 = "";
                                Log2.error(TAG, String.format(
                                        "Invalid SIP URI in fillPeerName(): %s", peerUri2));
                            }
                        }
                        tv1.setText(name1);

                    } else {
                        if ("@@NEW_CHAT@@".equals(peerUri2)) {
                            name1 = getString(R.string.chat_new_message);
                            tv1.setText(name1);

                        } else {
                            tv1.setText(contact);
                        }
                    }
                    return true;

                default:
                    return false;
            }
        }
    }
}
