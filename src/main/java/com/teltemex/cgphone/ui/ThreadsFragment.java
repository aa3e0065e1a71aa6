/*
 * Shows the chat thread list as one tab of a ViewPager. It loads threads from the chat content
 * provider through a restartable loader, binds each row with a custom view binder, and opens a
 * chat on tap. Deletion runs through an async query handler, whose completion restarts the loader.
 * Local broadcasts restart the loader on thread updates and toggle the "new chat" menu item on
 * chat status changes. onCreateView must run before onReady or any event, because it creates the
 * adapter, the query handler and the loader callbacks that the later steps use.
 */
package com.teltemex.cgphone.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.BaseFragment;
import com.teltemex.cgphone.cache.CallLogCursorLoader;
import com.teltemex.cgphone.chat.ChatService;
import com.teltemex.cgphone.chat.db.ChatProvider;
import com.teltemex.cgphone.chat.db.ChatProvider.MessageColumns.MessageColumn;
import com.teltemex.cgphone.chat.db.ChatProvider.ThreadColumns;
import com.teltemex.cgphone.chat.db.ChatProvider.ThreadColumns.ThreadColumn;
import com.teltemex.cgphone.chat.db.ThreadsAdapter;
import com.teltemex.cgphone.support.ComponentRegistry;
import com.teltemex.cgphone.ui.chat.ChatActivity;
import com.teltemex.cgphone.ui.chat.ChatView;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.util.SipUri;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also acts as the loader's error listener, so database failures seen by the loader come back here
 * through notifyError and show as a dialog.
 */
public class ThreadsFragment extends BaseFragment implements CallLogCursorLoader.ErrorListener {

    private static final String TAG = "Messages";

    /**
     * Built in onCreateView; the loader callbacks swap cursors into it and the click and context
     * menu handlers read rows from it by position.
     */
    private ThreadsAdapter adapter; // custom adapter
    /**
     * Created anew in each onStart and unregistered in onStop, so registration always pairs with
     * the fragment's visible lifetime.
     */
    private BroadcastReceiver eventReceiver;

    /**
     * Set only through newInstance; when it is null, notifyError shows every error instead of only
     * those raised while the chat tab is current.
     */
    private ViewPager pager;

    /**
     * Created once, on the first onCreateView, and kept across view recreations so pending async
     * operations still reach this fragment.
     */
    private AsyncQueryHandler queryHandler;

    /**
     * Last chat availability reported by a CHAT_STATUS event; it starts false, so "new chat" stays
     * disabled until such an event says otherwise.
     */
    private boolean chatAvailable;

    /**
     * Prefix for every action and extra key below, so each string is namespaced under the chat
     * activity's class name.
     */
    private static final String activityClassName = ChatActivity.class.getCanonicalName();
    /**
     * The one action the event receiver listens for; the kind of event travels in the EVENT extra,
     * not in the action itself.
     */
    public static final String updateAction = String.format("%s.update_view", activityClassName);

    /**
     * Kinds of event carried in the EVENT extra of an updateAction broadcast; each constant pairs
     * with its own namespaced string.
     */
    public enum ThreadEvent {
        NONE(String.format("%s.none", activityClassName)),
        THREAD_UPDATE(String.format("%s.thread_update", activityClassName)),
        CHAT_STATUS(String.format("%s.chat_status", activityClassName));

        public final String action;

        ThreadEvent(String action) {
            this.action = action;
        }

        /**
         * Reverse index from action string to constant, sized to the number of constants and
         * filled once in the static block below.
         */
        private final static Map<String, ThreadEvent> eventsByAction =
                new ConcurrentHashMap<String, ThreadEvent>(ThreadEvent.values().length);

        static {
            for (ThreadEvent event : ThreadEvent.values()) {
                eventsByAction.put(event.action, event);
            }
        }

        /**
         * Get the enum instance associated with a given intent action.
         */
        public static ThreadEvent fromAction(String action) {
            // A missing extra maps to NONE, which the receiver's switch ignores.
            if (action == null) {
                return NONE;
            }

            // Unknown strings also fall back to NONE instead of yielding null, so callers can
            // switch on the result without a null check.
            if (eventsByAction.containsKey(action)) {
                return eventsByAction.get(action);
            }

            return NONE;
        }
    }

    /**
     * Extra names used on updateAction broadcasts: EVENT picks the ThreadEvent, and
     * CHAT_AVAILABILITY carries the boolean for CHAT_STATUS.
     */
    public static enum ExtraKey {
        EVENT(String.format("%s.event", activityClassName)),
        CHAT_AVAILABILITY(String.format("%s.chat_availability", activityClassName));

        public final String key;

        ExtraKey(String key) {
            this.key = key;
        }
    }

    /**
     * Uses loader id 0 everywhere; each restartLoader(0, ...) call in this class discards the
     * current load and queries the thread table again.
     */
    final class ThreadLoaderCallbacks implements android.app.LoaderManager.LoaderCallbacks {

        @Override
        public void onLoaderReset(Loader loader) {
            // Drops the adapter's cursor when the loader is reset, so the list no longer reads
            // from a cursor that may be closed.
            adapter.swapCursor(null);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle b) {
            // Queries the whole thread table with the thread projection, with no selection,
            // arguments or sort order.
            CallLogCursorLoader loader = new CallLogCursorLoader(getActivity(), ChatProvider.threadsUri,
                    ThreadColumns.PROJECTION, null, null, null);
            // Routes the loader's database errors to notifyError.
            loader.errorListener = ThreadsFragment.this;
            return loader;
        }

        @Override
        public void onLoadFinished(Loader loader, final Object data) {
            final Cursor cursor = (Cursor) data;
            // Guarded because the callbacks can in principle fire before the adapter exists.
            if (adapter != null) adapter.swapCursor(cursor);
            
            // Looks the views up on the activity instead of holding references, and quietly
            // returns if the current layout lacks either one.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View lv = getActivity().findViewById(R.id.chat_threads_listview);
                    View no_messages = getActivity().findViewById(R.id.chat_threads_listview_empty);

                    if (lv == null || no_messages == null) return;

                    // Zero rows hides the list and shows the empty-state view; any other count
                    // does the reverse, so exactly one of the two is visible.
                    if (cursor.getCount() == 0) {
                        lv.setVisibility(View.GONE);
                        no_messages.setVisibility(View.VISIBLE);
                    } else {
                        lv.setVisibility(View.VISIBLE);
                        no_messages.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private ThreadLoaderCallbacks loaderCallbacks;

    /**
     * Maps a context menu item's order to an action: the item for an action is added with order
     * action - 1, and the selection handler indexes actions by that order.
     */
    static final class ContextMenuActions {
        public static final int deleteAction = 1;
        private static final int[] actions = new int[]{deleteAction};

        public static int[] getActions() {
            // Returns a copy so callers cannot change the shared table.
            return actions.clone();
        }

        protected ContextMenuActions() {
        }
    }

    /**
     * Static nested class holding only a weak reference, so a pending provider operation does not
     * keep a destroyed fragment alive.
     */
    private static final class ThreadQueryHandler extends AsyncQueryHandler {

        private final WeakReference<ThreadsFragment> fragmentRef;

        public ThreadQueryHandler(ContentResolver cr, ThreadsFragment f) {
            super(cr);
            fragmentRef = new WeakReference<ThreadsFragment>(f);
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            // Every kind of completed operation is handled the same way: token and result are
            // ignored, and only the cookie decides whether to refresh.
            refreshIfOwner(cookie);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            refreshIfOwner(cookie);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            refreshIfOwner(cookie);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            refreshIfOwner(cookie);
        }

        /**
         * Refreshes only when the cookie is this very fragment instance, as passed by
         * onContextItemSelected, and only while the fragment is still reachable.
         */
        private void refreshIfOwner(Object cookie) {
            final ThreadsFragment f = fragmentRef.get();
            if (f != null && cookie == f) {
                f.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Completion callbacks are not assumed to be on the UI thread, so the
                        // loader restart is posted there.
                        f.getLoaderManager().restartLoader(0, null, f.loaderCallbacks);
                    }
                });
            }
        }
    }

    /**
     * Keeps the hosting pager so errors can be limited to when the chat tab is shown.
     */
    public static ThreadsFragment newInstance(ViewPager pager) {
        ThreadsFragment fragment = new ThreadsFragment();
        fragment.pager = pager;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater localInflater, ViewGroup container, Bundle savedInstanceState) {
        // this fragment contributes items to the options menu
        setHasOptionsMenu(true);
        final View messagesView = localInflater.inflate(R.layout.fragment_chat_threads, container, false);

        if (queryHandler == null) {
            // Uses the inflated view's context for the content resolver, and does so only once per
            // fragment instance.
            queryHandler = new ThreadQueryHandler(messagesView.getContext().getContentResolver(), this);
        }
        Activity parent = getActivity();
        // The projection columns are paired by position with these five view ids, and
        // ThreadViewBinder fills every one of them by view id.
        adapter = new ThreadsAdapter(parent.getBaseContext(), ThreadColumns.PROJECTION,
                new int[]{R.id.avatar_image, R.id.peer_name, R.id.last_message, R.id.last_message_timestamp, R.id.num_new_messages});
        adapter.setViewBinder(new ThreadViewBinder());
        ListView listView = messagesView.findViewById(R.id.chat_threads_listview);
        listView.setTextFilterEnabled(false);
        listView.setAdapter(adapter);
        // Long-press on a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Must exist before onReady or any broadcast restarts the loader, since each of those
        // passes this object.
        loaderCallbacks = new ThreadLoaderCallbacks();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns the row's cursor moved to the tapped position; the thread id
                // and peer URI are read as strings and passed to the chat screen.
                Cursor c = (Cursor) adapter.getItem(position);
                // open new activity to show the chat thread.

                String threadId = c.getString(c.getColumnIndex(ThreadColumn.THREAD_ID.columnName));
                String peerUri = c.getString(c.getColumnIndex(ThreadColumn.PEER_URI.columnName));

                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra(ChatView.ChatExtra.THREAD_ID.key, threadId);
                intent.putExtra(ChatView.ChatExtra.PEER_URI.key, peerUri);
                // NEW_TASK lets the activity start even if the context is not an activity task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Clears the platform's private permanent-menu-key flag through reflection so the action
        // bar draws an overflow button; when the field is absent the call is skipped without
        // error.
        try {
            // Force enabling of the action bar overflow menu button.
            ViewConfiguration config = ViewConfiguration.get(getActivity());
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (NoSuchFieldException ignored) {
        } catch (IllegalAccessException e) {
            Log2.debug(TAG, "dummy");
        }

        return messagesView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only updateAction is matched; ThreadEvent.fromAction then decodes the event from the
        // extra.
        IntentFilter eventFilter = new IntentFilter(ThreadsFragment.updateAction);
        eventReceiver = new ThreadsFragment.EventReceiver();
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, eventFilter);
    }

    @Override
    public final void onReady(AppBootstrap bootstrap) {

        // Starts, or restarts, the thread query once the app has finished bootstrapping.
        getLoaderManager().restartLoader(0, null, loaderCallbacks);

        // get services status

        Intent i = new Intent(getActivity(), ChatService.class);
        // Asks the chat service for its status; CHAT_STATUS events handled by EventReceiver are
        // what change chatAvailable and the menu.
        i.putExtra(ChatService.ExtraKey.EVENT.key, ChatService.ChatAction.QUERY_CHAT_STATUS.key);
        getActivity().getApplicationContext().startService(i);
    }

    @Override
    public void onStop() {
        // Unregisters the receiver made in onStart, before the base class stops.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        super.onStop();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the thread list gets this menu. The item id is the list's view id and the order is
        // deleteAction - 1, which is 0, the position of delete in the action table.
        if (v.getId() == R.id.chat_threads_listview) {
            menu.add(0, v.getId(), ContextMenuActions.deleteAction - 1, R.string.chat_thread_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Gives the base class first claim on the item.
        if (super.onContextItemSelected(item)) {
            return true;
        }

        // Context items from other views share this callback, so anything not tagged with the list
        // id is left for them.
        if (item.getItemId() != R.id.chat_threads_listview) {
            return false;
        }

        // The order is used as an index into the action table, which holds one entry, so any order
        // of 1 or more is rejected here before indexing.
        if (item.getOrder() >= ContextMenuActions.getActions().length) {
            Log2.warn(TAG, String.format("Unimplemented context menu action: %d", item.getOrder()));
            return false;
        }

        // The menu info from an AdapterView long-press holds the row position, used to move the
        // adapter's cursor to the chosen thread.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        Cursor cursor = (Cursor) adapter.getItem(info.position);

        // I could try to prevent direct database Ids from leaking from a view
        final String threadId = cursor.getString(cursor.getColumnIndex(ThreadColumn.THREAD_ID.columnName));

        // Worked example: the delete item has order 0, actions[0] is deleteAction (1), and so the
        // delete case runs.
        switch (ContextMenuActions.getActions()[item.getOrder()]) {
            case ContextMenuActions.deleteAction:
                Log2.trace(TAG, String.format("Deleting thread %s", threadId));
                // The current time truncated to int serves only as the token, which the handler
                // ignores; passing this fragment as cookie is what makes refreshIfOwner reload the
                // list when the delete completes.
                ChatProvider.deleteThreadAsync(queryHandler, (int) System.currentTimeMillis(), this, threadId);
                return true;
            default:
                Log2.warn(TAG,
                        String.format("Unimplemented context menu action: %s", getResources().getString(item.getItemId())));
                return false;
        }
    }

    /**
     * Receives thread update and chat availability events and reloads
     * the thread list accordingly.
     */
    private final class EventReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // A broadcast without the EVENT extra carries no instruction, so it is logged and
            // dropped.
            if (!intent.hasExtra(ExtraKey.EVENT.key)) {
                Log2.error(TAG, "Intent didn't contain an event!");
                return;
            }

            // May be null when the fragment is detached; both handled events then skip the UI
            // work.
            final Activity activity = getActivity();
            ThreadEvent event = ThreadEvent.fromAction(intent.getStringExtra(ExtraKey.EVENT.key));
            Log2.info(TAG, "Received event " + event);

            switch (event) {
                case THREAD_UPDATE:
                    // is it possible to clear thread after deletion of the last message
                    if (activity != null) {
                        // Posted to the UI thread because the loader manager is touched from here.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getLoaderManager().restartLoader(0, null, loaderCallbacks);
                            }
                        });
                    }
                    break;
                case CHAT_STATUS:
                    // A missing availability extra counts as unavailable.
                    chatAvailable = intent.getBooleanExtra(ExtraKey.CHAT_AVAILABILITY.key, false);
                    if (chatAvailable) {
                        Log2.info(TAG, "Chat is available");
                    } else {
                        Log2.info(TAG, "Chat is NOT available");
                    }
                    if (activity != null) {
                        // Makes the menu be prepared again, so onPrepareOptionsMenu applies the
                        // new chatAvailable to the "new chat" item.
                        activity.invalidateOptionsMenu();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The thread list is reloaded on a status change too.
                                getLoaderManager().restartLoader(0, null, loaderCallbacks);
                            }
                        });
                    }
                    break;
            }
        }
    }

    @Override
    public final void notifyError(final CallLogCursorLoader.DbError error) {
        // When a pager is known and the chat tab is not current, the error is dropped without
        // logging, so background loads on hidden tabs raise no dialog.
        if (pager != null && pager.getCurrentItem() != MainActivity.Tab.CHAT.ordinal()) return;
        Log2.error(TAG, "Loader error: " + error);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Each known DbError value picks its own title and message; any other value gets
                // the generic pair. The neutral button has no listener, so it only closes the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNeutralButton(R.string.chat_threads_error_ok, null);
                switch (error) {
                    case NO_TABLE:
                        builder.setTitle(R.string.chat_threads_error_notable_title);
                        builder.setMessage(R.string.chat_threads_error_notable_reason);
                        break;
                    case ENCRYPTED_OR_CORRUPTED:
                        builder.setTitle(R.string.chat_threads_error_encrypted_title);
                        builder.setMessage(R.string.chat_threads_error_encrypted_reason);
                        break;
                    case DB_LOCKED:
                        builder.setTitle(R.string.chat_threads_error_locked_title);
                        builder.setMessage(R.string.chat_threads_error_locked_reason);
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
                }
                builder.create().show();
            }
        });
    }

    // this is the right fragment to paste a [+] button to start a new chat ;-)

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Adds the chat thread menu items to the host's options menu; onCreateView enabled this
        // with setHasOptionsMenu.
        inflater.inflate(R.menu.chat_threads, menu);

        final MenuItem newThread = menu.findItem(R.id.chat_new_thread);
        // Starts the new-message screen in its own task flag set, the same way rows open existing
        // chats.
        newThread.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getActivity(), ChatNewMessageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });

        // Starts in the state last reported by a CHAT_STATUS event.
        newThread.setEnabled(chatAvailable);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem newThread = menu.findItem(R.id.chat_new_thread);
        // Null-checked because the menu being prepared may not contain this fragment's item.
        if (newThread != null) newThread.setEnabled(chatAvailable);
    }

    /**
     * Binds each list cell by its view id rather than by column index. Avatar, last message and
     * timestamp each run their own content resolver query on every bind.
     */
    private final class ThreadViewBinder implements SimpleCursorAdapter.ViewBinder {
        @SuppressLint("SimpleDateFormat")
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        @Override
        public final boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            // Left empty when no contact matches, which selects the default picture below.
            String contact_id = "";

            switch (view.getId()) {
                case R.id.avatar_image:
                    ImageView avatar = (ImageView) view;
                    String peerUri = cursor.getString(cursor.getColumnIndex(ThreadColumn.PEER_URI.columnName));
                    String dataCol = ContactsContract.Data.DATA1;
                    String contactIdCol = ContactsContract.Data.CONTACT_ID;
                    String mimetypeCol = ContactsContract.Data.MIMETYPE;
                    String sipMimeType = SipAddress.CONTENT_ITEM_TYPE;

                    // look up the contact that has the peer's SIP address

                    Cursor c = getActivity().getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[]{contactIdCol},
                            String.format("%s=? AND %s=?", dataCol, mimetypeCol),
                            new String[]{peerUri, sipMimeType},
                            null);
                    // Runs one contacts query per bind. Only the first contact whose SIP address
                    // equals the peer URI is used; its CONTACT_ID is appended to
                    // Contacts.CONTENT_URI.
                    if (c != null && c.moveToNext()) {
                        contact_id = c.getString(c.getColumnIndex(contactIdCol));
                    }

                    // A found contact id opens that contact's photo stream; no match or no photo
                    // falls back to the stock contact picture.
                    if (contact_id != null && !contact_id.isEmpty()) {
                        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact_id);
                        InputStream avatarIs = ContactsContract.Contacts.openContactPhotoInputStream(getActivity()
                                .getContentResolver(), contact);
                        if (avatarIs != null) {
                            BufferedInputStream bis = new BufferedInputStream(avatarIs);
                            Bitmap bitmap = BitmapFactory.decodeStream(bis);
                            avatar.setImageBitmap(bitmap);
                            try {
                                // Closing the buffered wrapper closes the photo stream beneath it
                                // as well.
                                bis.close();
                            } catch (IOException ignored) {
                            }
                        } else {
                            avatar.setImageResource(R.drawable.ic_contact_picture);
                        }
                    } else avatar.setImageResource(R.drawable.ic_contact_picture);
                    // The contacts cursor is closed on every path after its one row has been read.
                    if (c != null) {
                        c.close();
                    }
                    // Returning true tells the adapter the view is handled, so it does no default
                    // binding of its own.
                    return true;
                case R.id.peer_name:
                    TextView peer = (TextView) view;
                    String peer_name = cursor.getString(cursor.getColumnIndex(MessageColumn.DISPLAY_NAME.columnName));
                    // Only an empty display name falls back to the SIP address; the parsed URI
                    // resolves a name through the shared resolver, and an address that fails to
                    // parse leaves the cell blank.
                    if ("".equals(peer_name)) {
                        String sipAddress = cursor.getString(cursor.getColumnIndex(MessageColumn.PEER_URI.columnName));
                        SipUri uri = SipUri.parseSipAddressFull(sipAddress);
                        if (uri != null) {
                            uri.resolveDisplayName(ComponentRegistry.getDisplayNameResolver());
                            peer.setText(uri.getNameToDisplay());
                        } else {
                            peer.setText("");
                            Log2.error(TAG, String.format("Invalid SIP URI in fillPeerName(): %s", sipAddress));
                        }
                    } else {
                        peer.setText(peer_name);
                    }
                    return true;
                case R.id.num_new_messages:
                    TextView num_msg = (TextView) view;
                    int num_new_messages = cursor.getInt(cursor.getColumnIndex(ThreadColumn.COUNT_NEW_MESSAGES.columnName));
                    num_msg.setText(String.format("%d", num_new_messages));
                    // The badge shows the count as text but is hidden when there are zero new
                    // messages.
                    if (num_new_messages == 0) {
                        num_msg.setVisibility(View.GONE);
                    } else {
                        num_msg.setVisibility(View.VISIBLE);
                    }
                    return true;
                case R.id.last_message:
                    TextView last_msg = (TextView) view;
                    String latest_message_id = cursor.getString(cursor.getColumnIndex(ThreadColumn.LATEST_MESSAGE_ID.columnName));

                    // Fetches the message text by its id, which is both appended to the message
                    // URI and given as the selection argument.
                    Cursor lastMessageCursor = getActivity().getContentResolver().query(
                            ChatProvider.messageUri.buildUpon().appendPath(latest_message_id).build(),
                            new String[]{MessageColumn.MESSAGE.columnName},
                            MessageColumn.MESSAGE_ID.columnName + "=?",
                            new String[]{latest_message_id},
                            null);

                    String messageText = "";

                    // With no matching message, the cell shows an empty string and the miss is
                    // logged with the thread id.
                    if (lastMessageCursor != null && lastMessageCursor.moveToNext()) {
                        messageText = lastMessageCursor.getString(lastMessageCursor.getColumnIndex(MessageColumn.MESSAGE.columnName));
                    } else {
                        Log2.error(TAG, String.format("Can't find corresponding message for latest_message_id %s in thread %s",
                                latest_message_id, cursor.getString(cursor.getColumnIndex(ThreadColumn.THREAD_ID.columnName))));
                    }

                    last_msg.setText(messageText);

                    if (lastMessageCursor != null) {
                        lastMessageCursor.close();
                    }

                    return true;
                case R.id.last_message_timestamp:
                    TextView last_time = (TextView) view;
                    // Reuses the variable declared in the previous case, since every case of a
                    // switch shares one scope.
                    latest_message_id = cursor.getString(cursor.getColumnIndex(ThreadColumn.LATEST_MESSAGE_ID.columnName));

                    Cursor lastTimeCursor = getActivity().getContentResolver().query(
                            ChatProvider.messageUri.buildUpon().appendPath(latest_message_id).build(),
                            new String[]{MessageColumn.CREATED.columnName},
                            MessageColumn.MESSAGE_ID.columnName + "=?",
                            new String[]{latest_message_id},
                            null);

                    if (lastTimeCursor != null && lastTimeCursor.moveToNext()) {
                        // CREATED is multiplied by 1000 to give epoch milliseconds, as in 90
                        // becoming 90000.
                        long time = lastTimeCursor.getLong(lastTimeCursor.getColumnIndex(MessageColumn.CREATED.columnName)) * 1000;

                        // messages from today show the time, older ones a short date
                        Calendar currentTime = Calendar.getInstance();
                        Calendar tmp = Calendar.getInstance();
                        tmp.setTimeInMillis(time);
                        // Year and day of year must both match today's; a message from the same
                        // day of a different year still gets the short date.
                        if (currentTime.get(Calendar.YEAR) == tmp.get(Calendar.YEAR)
                                && currentTime.get(Calendar.DAY_OF_YEAR) == tmp.get(Calendar.DAY_OF_YEAR))
                            last_time.setText(dateFormat.format(time)); // keep time, day of the message is today
                        else
                            last_time.setText(SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(time)); // just shortDate

                    } else {
                        Log2.error(TAG, String.format("Can't find corresponding message for latest_message_id %s in thread %s",
                                latest_message_id, cursor.getString(cursor.getColumnIndex(ThreadColumn.THREAD_ID.columnName))));
                        // A message that cannot be found shows "???" as its time.
                        last_time.setText("???");
                    }

                    if (lastTimeCursor != null) {
                        lastTimeCursor.close();
                    }

                    return true;
                default:
                    // Views without a case are reported as handled and left untouched.
                    return true;
            }
        }
    }
}
