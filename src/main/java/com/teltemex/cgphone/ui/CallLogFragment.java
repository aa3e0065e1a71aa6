package com.teltemex.cgphone.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.BaseFragment;
import com.teltemex.cgphone.cache.CallLogCursorLoader;
import com.teltemex.cgphone.cache.CallLogCursorLoader.DbError;
import com.teltemex.cgphone.calllog.CallLogAdapter;
import com.teltemex.cgphone.calllog.CallLogProvider;
import com.teltemex.cgphone.calllog.CallLogProvider.CallType;
import com.teltemex.cgphone.calllog.CallLogProvider.Column;
import com.teltemex.cgphone.calls.CallService;
import com.teltemex.cgphone.calls.CallService.ExtraKey;
import com.teltemex.cgphone.calls.CallService.ServiceAction;
import com.teltemex.cgphone.chat.ChatService;
import com.teltemex.cgphone.contacts.ContactDetailsDialog;
import com.teltemex.cgphone.contacts.ContactStore;
import com.teltemex.cgphone.contacts.impl.AndroidContactStore;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.VoIpEngine;
import com.dorsarex.voipengine.VoIpEngine.State;
import com.dorsarex.voipengine.event.EngineStateListener;
import com.dorsarex.voipengine.util.SipUri;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This Fragment displays the application's call log.
 */
public class CallLogFragment extends BaseFragment implements CallLogCursorLoader.ErrorListener {

    private static final String TAG = CallLogFragment.class.getSimpleName();
    private final static String CLASS_NAME = CallLogFragment.class.getCanonicalName();

    /**
     * Event types for chat status broadcast {@link android.content.Intent}s.
     *
     */
    public static enum ChatEventType {

        /**
         * Keys are prefixed with this class's canonical name to keep them distinct from other
         * broadcast keys.
         */
        NONE(String.format("%s.none", CLASS_NAME)),

        /**
         * Chat availability status has changed.
         */
        CHAT_STATUS(String.format("%s.chat_status", CLASS_NAME));

        public final String key;

        private static final Map<String, ChatEventType> byKey;

        static {
            // The map is filled once when the enum class is initialised, so every key passed to
            // fromKey is looked up in a complete table.
            byKey = new ConcurrentHashMap<String, ChatEventType>(ChatEventType.values().length);
            for (ChatEventType e : ChatEventType.values()) {
                byKey.put(e.key, e);
            }
        }

        private ChatEventType(String key) {
            this.key = key;
        }

        /**
         * Convenience method for mapping a Intent string key to the
         * corresponding {@link ChatEventType}.
         *
         * @param key
         *            A chat event intent string key.
         * @return The corresponding {@link ChatEventType}, or NONE if unknown.
         */
        public static ChatEventType fromKey(String key) {
            // Null and unknown keys both give NONE so that callers can switch on the result
            // without a null check.
            if (key == null)
                return NONE;
            if (byKey.containsKey(key))
                return byKey.get(key);
            else
                return NONE;
        }
    }

    /**
     * The extra keys whose values may be contained in chat status
     * {@link android.content.Intent} broadcast messages.
     *
     */
    public static enum ChatExtra {

        /**
         * The event type of the broadcast.
         */
        EVENT(String.format("%s.event", CLASS_NAME)),

        /**
         * Indicates chat availability
         */
        CHAT_AVAILABILITY(String.format("%s.chat_availability", CLASS_NAME));

        public final String key;

        private ChatExtra(String key) {
            this.key = key;
        }
    }

    /**
     * Holds the defined actions to take for Context Menu items; an action's
     * value minus one is the order of its context menu item.
     *
     */
    static final class ContextMenuAction {

        public static final int actionCall = 1;
        public static final int actionChat = 2;
        public static final int actionAddNew = 3;
        public static final int actionAddExisting = 4;
        public static final int actionDelete = 5;

        /**
         * The list of possible action int values.
         */
        private static final int[] ACTIONS = {actionCall, actionChat, actionAddNew, actionAddExisting, actionDelete};

        /**
         * @return An array of the defined context menu actions.
         */
        public static int[] getActions() {
            // A copy is returned so that callers cannot reorder the table that menu orders are
            // mapped through.
            return ACTIONS.clone();
        }

        /**
         * Disallow instantiation.
         */
        protected ContextMenuAction() {
        }
    }

    /**
     * Binds a CallLogAdapter's views to its data.
     *
     */
    private static final class CallLogViewBinder implements ViewBinder {

        /**
         * The TYPE column stores an index, so the missed type is compared as MISSED - 1.
         */
        private static final int missedTypeIndex = CallType.MISSED - 1;

        @SuppressLint("SimpleDateFormat")
        private final SimpleDateFormat timeFormat;

        private final Context context;

        public CallLogViewBinder(Context context) {
            this.context = context;
            // TODO: take 24 hr setting into account when formatting
            this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }

        /**
         * Two calendars fall on the same day only when both year and day-of-year match, so the
         * same date in different years does not count.
         */
        private static boolean isSameDay(Calendar first, Calendar second) {
            return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                    && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.widget.SimpleCursorAdapter.ViewBinder#setViewValue(android.
         * view.View, android.database.Cursor, int)
         */
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            switch (view.getId()) {
                case R.id.direction_image: {
                    ImageView directionView = (ImageView) view;
                    // The TYPE column holds an index into CallType.getValues(), not a CallType
                    // constant. Indices outside that array return false so the adapter falls back
                    // to its default binding.
                    int iType = cursor.getInt(cursor.getColumnIndex(Column.TYPE.columnName));
                    if (iType < 0 || iType >= CallType.getValues().length)
                        return false;
                    switch (CallType.getValues()[iType]) {
                        case CallType.INCOMING:
                            directionView.setImageResource(R.drawable.history_incoming);
                            break;
                        case CallType.OUTGOING:
                            directionView.setImageResource(R.drawable.history_outgoing);
                            break;
                        case CallType.MISSED:
                            directionView.setImageResource(R.drawable.history_missed);
                            break;
                        default:
                            Log2.error(TAG, String.format("Unknown call direction: %s", iType));
                            directionView.setImageDrawable(null);
                            break;
                    }
                    return true;
                }
                case R.id.caller_name: {
                    TextView callerNameView = (TextView) view;

                    String sipAddress = cursor.getString(cursor.getColumnIndex(Column.PEER_URI.columnName));
                    String remoteNumber = "";
                    SipUri u = SipUri.parseSipAddressFull(sipAddress);
                    if (u != null)
                        remoteNumber = u.getExtension();
                    else
                        Log2.error(TAG, "Invalid SIP URI in fillRemoteName: " + sipAddress);

                    String remoteName = cursor.getString(cursor.getColumnIndex(Column.PEER_NAME.columnName));
                    // When the name is missing, empty, or just the raw URI, the extension is shown
                    // instead. If the URI failed to parse, that extension is an empty string.
                    if (remoteName == null || "".equals(remoteName) || remoteName.equals(sipAddress))
                        callerNameView.setText(remoteNumber);
                    else
                        callerNameView.setText(remoteName);

                    int iType = cursor.getInt(cursor.getColumnIndex(Column.TYPE.columnName));
                    // The stored type is an index, so a missed call is recognised by MISSED - 1
                    // and not by MISSED itself.
                    if (iType == missedTypeIndex) {
                        boolean highlighted = (cursor.getInt(cursor.getColumnIndex(Column.HIGHLIGHTED.columnName)) != 0);
                        if (highlighted) {
                            callerNameView.setTextColor(callerNameView.getResources().getColor(R.color.calllog_name_highlighted_text));
                            String id = cursor.getString(cursor.getColumnIndex(Column.ID.columnName));
                            CallLogProvider.clearHighlight(context.getApplicationContext(), id);
                            // Leaving the switch here skips the reset to the normal colour below.
                            // The highlight is cleared in the provider at the moment it is first
                            // shown, so the next bind of this row uses the normal colour.
                            break;
                        }
                    }
                    // Rows are recycled, so the colour has to be set on every bind. Otherwise a
                    // highlighted colour would carry over to another row.
                    callerNameView.setTextColor(callerNameView.getResources().getColor(R.color.calllog_name_text));
                    break;
                }
                case R.id.caller_number: {
                    TextView callerNumberView = (TextView) view;

                    String sipAddress = cursor.getString(cursor.getColumnIndex(Column.PEER_URI.columnName));
                    String remoteNumber = "";
                    SipUri u = SipUri.parseSipAddressFull(sipAddress);
                    if (u != null)
                        remoteNumber = u.getExtension();
                    else
                        Log2.error(TAG, "Invalid SIP URI in fillRemoteNumber(): " + sipAddress);

                    String remoteName = cursor.getString(cursor.getColumnIndex(Column.PEER_NAME.columnName));

                    String callDurationStr = "";
                    long startSeconds = 0, endSeconds = 0;
                    int iType = cursor.getInt(cursor.getColumnIndex(Column.TYPE.columnName));
                    if (iType != missedTypeIndex) {
                        startSeconds = cursor.getLong(cursor.getColumnIndex(Column.STARTED_TIMESTAMP.columnName));
                        endSeconds = cursor.getLong(cursor.getColumnIndex(Column.ENDED_TIMESTAMP.columnName));
                        // DateUtils.formatElapsedTime takes seconds, so the difference is treated
                        // as seconds. This matches the call_start columns, which multiply the same
                        // timestamp by 1000. For example, 125 becomes " (02:05)". A zero or
                        // negative difference leaves the suffix empty, and missed calls never get
                        // one.
                        if (endSeconds - startSeconds > 0)
                            callDurationStr = String.format(" (%s)", DateUtils.formatElapsedTime(endSeconds - startSeconds));
                    }

                    // This line mirrors the name rule above. With no usable name the name line
                    // already shows the number, so this line shows "Unknown". Otherwise it shows
                    // "+" and the extension, for example "+4930123 (01:05)".
                    if (remoteName == null || "".equals(remoteName) || remoteName.equals(sipAddress))
                        callerNumberView.setText(String.format("Unknown%s", callDurationStr));
                    else
                        callerNumberView.setText(String.format("+%s%s", remoteNumber, callDurationStr));

                    break;
                }
                case R.id.call_start1: {
                    TextView startTimeView1 = (TextView) view;

                    // Get the timestamp of the start time
                    long ts = cursor.getLong(cursor.getColumnIndex(Column.STARTED_TIMESTAMP.columnName)) * 1000;

                    // The timestamp was multiplied by 1000 above because STARTED_TIMESTAMP is read
                    // as seconds and Calendar needs milliseconds.
                    Calendar callTime = Calendar.getInstance();
                    callTime.setTimeInMillis(ts);
                    Calendar currentDay = Calendar.getInstance();
                    Calendar previousDay = Calendar.getInstance();
                    // Calendar.add rolls the year as well, so a call on 31 December still counts
                    // as yesterday when viewed on 1 January.
                    previousDay.add(Calendar.DATE, -1);

                    // If the call's day and current day are identical,
                    // format the time. If the call's day and the
                    // current day differ only by one, add "Yesterday".
                    // Otherwise, format the date.
                    if (isSameDay(currentDay, callTime))
                        startTimeView1.setText(timeFormat.format(ts));
                    else if (isSameDay(previousDay, callTime))
                        startTimeView1.setText(startTimeView1.getResources().getString(R.string.calllog_yesterday));
                    else
                        startTimeView1.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(ts));

                    break;
                }
                case R.id.call_start2: {
                    TextView startTimeView2 = (TextView) view;

                    // Get the timestamp of the start time
                    long ts = cursor.getLong(cursor.getColumnIndex(Column.STARTED_TIMESTAMP.columnName)) * 1000;

                    // Together the two start lines show "time / blank" for today, "Yesterday /
                    // time" for yesterday and "date / time" for anything older.
                    Calendar callTime = Calendar.getInstance();
                    callTime.setTimeInMillis(ts);
                    Calendar currentDay = Calendar.getInstance();

                    // If the call's day and current day are identical,
                    // leave the second line of the start time blank.
                    // Otherwise, format the time.
                    if (isSameDay(currentDay, callTime))
                        startTimeView2.setText("");
                    else
                        startTimeView2.setText(timeFormat.format(ts));

                    break;
                }
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Loads call content from the SQL database asynchronously to avoid
     * blocking the UI thread.
     */
    final class LoaderCallbacks implements LoaderManager.LoaderCallbacks {

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.content
         * .Loader)
         */
        @Override
        public void onLoaderReset(Loader loader) {
            // We have to set the CursorAdapter's Cursor to null, so we
            // don't try to use it.
            adapter.swapCursor(null);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
         * android.os.Bundle)
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The loader reads contentUri when it is created. A filter change therefore needs
            // restartLoader, and initLoader would not pick it up.
            CallLogCursorLoader loader =
                new CallLogCursorLoader(getActivity(), contentUri, CallLogProvider.PROJECTION, null, null, null);
            // Load errors come back through notifyError on this fragment.
            loader.errorListener = CallLogFragment.this;
            return loader;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.content
         * .Loader, java.lang.Object)
         */
        @Override
        public void onLoadFinished(Loader loader, Object data) {
            Cursor cursor = (Cursor) data;

            // Only loader 0 follows the chosen filter. Loader 3 keeps the URI it was created with,
            // so its results would replace the filtered list.
            if (adapter != null && loader.getId() == 0) {
                adapter.swapCursor(cursor);
                // Both the delete-all state and the empty view depend on the new cursor, so they
                // are updated after the swap and on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
               		 View viewForSubMenuAccessAll = CallLogFragment.this.getView();
                        if (viewForSubMenuAccessAll != null) {
                            ListView listView = (ListView) viewForSubMenuAccessAll.findViewById(R.id.calllog_listview);
                            // The options menu may not have been created yet, in which case
                            // deleteAllItem is still null.
                            if (deleteAllItem != null) {
                                deleteAllItem.setEnabled(listView.getCount() > 0);
                            }
                        }

                        View view = CallLogFragment.this.getView();
                        if (view != null && adapter != null) {
                            View listView = view.findViewById(R.id.calllog_listview);
                            View emptylistView = view.findViewById(R.id.calllog_listview_empty);
                            // Either the list or the empty placeholder is visible, never both.
                            if (adapter.isEmpty()) {
                                listView.setVisibility(View.GONE);
                                emptylistView.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.VISIBLE);
                                emptylistView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles asynchronous queries to the SQL database for the call log
     * content. These queries are done on a separate thread to avoid
     * blocking the main UI thread for too long. When each query
     * operation completes, this class restarts the associated content
     * loader.
     */
    private static final class CallLogQueryHandler extends AsyncQueryHandler {

        /**
         * This is held weakly so that queued queries do not extend the fragment's lifetime past
         * its destruction.
         */
        private final WeakReference<CallLogFragment> fragmentRef;

        /**
         * Constructs a CallLogQueryHandler.
         */
        public CallLogQueryHandler(ContentResolver cr, CallLogFragment fragment) {
            super(cr);
            this.fragmentRef = new WeakReference<CallLogFragment>(fragment);
        }

        /**
         * We restart the content loader as these database calls run
         */
        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            // Deletes reload the list through the same path as queries.
            restartLoaderFor(cookie);
        }

        /** {@inheritDoc} */
        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
        }

        /**
         * We restart the content loader as these database calls run
         *
         * @param cursor
         *            Data returned from the query. It is ignored.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            restartLoaderFor(cookie);
        }

        /**
         * Restarts the calllog content loader in the Fragment referred to
         * by our WeakReference. We ensure that the cookie matches the
         * Fragment stored in our reference.
         *
         * @param cookie
         *            The CallLogFragment whose lifetime is bound to the
         *            AsyncQuery operation. Each asynchronous query
         *            operation needs to accompanied by a cookie that
         *            contains the calling Fragment to ensure that the
         *            calling Activity is still alive.
         */
        private void restartLoaderFor(Object cookie) {
            final CallLogFragment fragment = fragmentRef.get();

            if (fragment != null) {
                // Only completions whose cookie is the same fragment this handler was built for
                // restart its loader. The weak reference lets a pending database operation finish
                // without keeping the fragment alive.
                if (cookie == fragment) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Because there is no guarantee that
                            // the engine is running when we call
                            // this, we make an exception here to check
                            // for that.
                            VoIpEngine engine = CallLogFragment.engine;
                            // The restart only happens once the engine has been handed over and is
                            // STARTED. A delete issued earlier refreshes the list when onReady or
                            // onEngineStart runs.
                            if (engine != null && engine.getState().equals(State.STARTED))
                                fragment.getLoaderManager().restartLoader(0, null, fragment.loaderCallbacks);
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts the call log loaders once the VoIP engine has started.
     *
     */
    private final class EngineListener implements EngineStateListener {

        /** {@inheritDoc} */
        @Override
        public void onEngineShutdown(VoIpEngine engine) {
            // not used
        }

        /** {@inheritDoc} */
        @Override
        public void onEngineShuttingDown(VoIpEngine engine) {
            // not used
        }

        /** {@inheritDoc} */
        @Override
        public void onEngineStart(VoIpEngine engine) {
            // Engine callbacks are not assumed to be on the UI thread, so loader setup is posted
            // there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loaderCallbacks = new LoaderCallbacks();
                    // Loaders 3 and 0 share the same callbacks, but only loader 0's results land in
                    // the adapter.
                    getLoaderManager().initLoader(3, null, loaderCallbacks);
                    getLoaderManager().restartLoader(0, null, loaderCallbacks);
                }
            });
        }

        /** {@inheritDoc} */
        @Override
        public void onEngineStarting(VoIpEngine engine) {
            // not used
        }
    }

    /**
     * Listens for chat status messages to (de)activate the "Start chat"
     * context menu item.
     *
     */
    private final class ChatEventReceiver extends BroadcastReceiver {

        /**
         * Handle incoming {@link ChatEventType#CHAT_STATUS} messages.
         *
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // An event that is missing or unknown maps to NONE below and is ignored.
            if (!intent.hasExtra(ChatExtra.EVENT.key)) {
                Log2.error(TAG, "Intent didn't contain an event!");
                return;
            }
            ChatEventType e = ChatEventType.fromKey(intent.getStringExtra(ChatExtra.EVENT.key));
            Log2.info(TAG, String.format("Received event %s", e));
            switch (e) {
                case CHAT_STATUS:
                    // A missing availability extra counts as unavailable. The value takes effect
                    // the next time a context menu is built, not in one that is already open.
                    chatAvailable = intent.getBooleanExtra(ChatExtra.CHAT_AVAILABILITY.key, false);
                    if (chatAvailable)
                        Log2.info(TAG, "Chat is available");
                    else
                        Log2.info(TAG, "Chat is NOT available");
                    break;
                default:
                    // not used
                    break;
            }
        }
    }

    private final EngineListener engineListener = new EngineListener();
    private LoaderCallbacks loaderCallbacks;
    private BroadcastReceiver eventReceiver;

    /**
     * The VoIP engine handed over when the application is ready.
     */
    private static VoIpEngine engine;

    /**
     * To reduce the impact of database operations on the UI thread, all
     * database calls are performed on an AsyncQueryHandler on separate
     * worker threads.
     */
    private AsyncQueryHandler queryHandler;

    /**
     * The ViewPager this fragment is shown in.
     */
    private ViewPager viewPager;
    
    /**
     * To provide for remote party contact storage, this class uses a
     * ContactStore, which abstracts away the platform-specific details.
     */
    private ContactStore contactsSaver;

    /**
     * This field contains the content provider URI for the call log
     * calls that should be displayed.
     */
    private Uri contentUri = CallLogProvider.ALL_CALLS_URI;

    /**
     * Displays the data from the call log database.
     * 
     */
    CallLogAdapter adapter;

    /**
     * This counts the index in the spinner's list of filters that has
     * been chosen.
     */
    private int filterPosition = 0;

    /**
     * Enables the "Start a chat" context menu item if there is a chat
     * server available. This will be updated by the chat status
     * broadcasts.
     */
    private boolean chatAvailable;
    /**
     * A value of -1 means no row has been tapped yet.
     */
    private int selectedPosition = -1;

    /**
     * This is null until onCreateOptionsMenu runs, and code outside it must check for that.
     */
    MenuItem deleteAllItem;
    private String peerName;
    private String peerSipAddress;

    /**
     * The ViewPager is kept only in a field. A fragment recreated by the system has none, so
     * notifyError then shows every error.
     */
    public static CallLogFragment newInstance(ViewPager viewPager) {
    	CallLogFragment f = new CallLogFragment();
        f.viewPager = viewPager;
        return f;    
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The call log fragment's overriding of this method determines
        // whether the Fragment contributes to the menu.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_calllog, container, false);

        // The picker's answer can reach a fragment that the system has recreated meanwhile.
        if (savedInstanceState != null)
            peerSipAddress = savedInstanceState.getString("PEER_SIP_ADDRESS");

        // The handler is created only once and survives view recreation, because its completions
        // are matched against this fragment.
        if (queryHandler == null)
            queryHandler = new CallLogQueryHandler(view.getContext().getContentResolver(), this);

        Activity activity = getActivity();
        contactsSaver = new AndroidContactStore(activity);

        // Allocate the array of views for the adapter to fill in

        adapter =
            new CallLogAdapter(activity.getBaseContext(), CallLogProvider.PROJECTION, new int[]{
                R.id.direction_image, R.id.caller_name, R.id.caller_number, R.id.call_start1, R.id.call_start2});
        adapter.setViewBinder(new CallLogViewBinder(activity));
        //create listView and allow context menus on it
        final ListView listView = (ListView) view.findViewById(R.id.calllog_listview);
        listView.setTextFilterEnabled(false);
        listView.setAdapter(adapter);
        // Registering the list enables context menus on it. They are opened from the item click
        // listener.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // onCreateContextMenu and onContextItemSelected read the row at this position, so
                // it must be set before the menu is opened.
                selectedPosition = position;
                getActivity().openContextMenu(listView);
            }
        });
        
        // Consuming the long click stops the context menu from opening on a long press. It only
        // opens through the single-tap listener, which records selectedPosition first.
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				return true;
			}
		});

        // Show the overflow menu even on devices with a hardware menu key
	    try {
	        ViewConfiguration config = ViewConfiguration.get(getActivity());
	        // Setting this hidden platform field to false shows the overflow menu even on devices
	        // with a hardware menu key. Platforms without the field throw NoSuchFieldException,
	        // which is ignored and leaves the default behaviour.
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    }  catch (NoSuchFieldException e) {
	    }catch (IllegalAccessException e) {
	    	Log2.debug(TAG, "dummy");
	    }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PEER_SIP_ADDRESS", peerSipAddress);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // This is registered here and unregistered in onStop, so chat status is tracked only while
        // the fragment is started.
        IntentFilter intentFilter = new IntentFilter(ThreadsFragment.updateAction);
        eventReceiver = new ChatEventReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        if (engine != null) {
            engine.removeEngineStateListener(engineListener);
        }
        // This must mirror the registration in onStart. eventReceiver is replaced on every start.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.calllog, menu);
        deleteAllItem = menu.findItem(R.id.action_delete_all);
        deleteAllItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(R.string.calllog_clear_confirm);
                alert.setPositiveButton(R.string.calllog_clear_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The token is the current time truncated to int. The handler ignores
                        // tokens, and the cookie (this fragment) decides whether the list is
                        // reloaded once the delete finishes.
                        CallLogProvider.deleteAllAsync(
                        		 queryHandler, (int) System.currentTimeMillis(), CallLogFragment.this);
                    }
                });
                alert.setNegativeButton(R.string.calllog_clear_no, null);
                alert.show();
                return true;
            }
        });

        MenuItem filterItem = menu.findItem(R.id.calllog_filter);
        Spinner spinner = (Spinner) filterItem.getActionView();
        // The saved filter is restored before the listener is attached, so that a recreated menu
        // starts on the last chosen filter.
        spinner.setSelection(filterPosition);
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                // Position 0 shows all calls and position 1 shows missed calls only. Any other
                // position leaves the filter unchanged.
                filterPosition = position; // Save the position for any
                // future menu recreation
                switch (position) {
                    case 0:
                        contentUri = CallLogProvider.ALL_CALLS_URI;
                        // Before the engine has started there are no callbacks, so only contentUri
                        // changes and the next load uses it.
                        if (loaderCallbacks != null)
                            getLoaderManager().restartLoader(0, null, loaderCallbacks);
                        break;
                    case 1:
                        contentUri = CallLogProvider.MISSED_CALLS_URI;
                        if (loaderCallbacks != null)
                            getLoaderManager().restartLoader(0, null, loaderCallbacks);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId() == R.id.calllog_listview) {
            // This reads the row recorded by the item click and not the ContextMenuInfo.
            Cursor entry = (Cursor) adapter.getItem(selectedPosition);
            String peerUri = entry.getString(entry.getColumnIndex(Column.PEER_URI.columnName));
            SipUri sipUri = SipUri.parseSipAddress(peerUri);

            // Each item's order is its action value minus one, and onContextItemSelected relies on
            // exactly this mapping.
            menu.add(Menu.NONE, v.getId(), ContextMenuAction.actionCall - 1, R.string.calllog_context_call);
            if (chatAvailable)
                menu.add(Menu.NONE, v.getId(), ContextMenuAction.actionChat - 1, R.string.calllog_context_chat);
            // The two contact entries are offered only when no contact already has this SIP URI.
            if (sipUri != null && !CallLogProvider.hasContact(getActivity().getApplicationContext(), sipUri)) {
                menu.add(Menu.NONE, v.getId(), ContextMenuAction.actionAddNew - 1, R.string.calllog_context_new_contact);
                menu.add(Menu.NONE, v.getId(), ContextMenuAction.actionAddExisting - 1, R.string.calllog_context_existing_contact);
            }
            menu.add(Menu.NONE, v.getId(), ContextMenuAction.actionDelete - 1, R.string.calllog_context_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (super.onContextItemSelected(item))
            return true;
        else if (item.getItemId() == R.id.calllog_listview) {
            // Any order outside ACTIONS is rejected before it is used as an index, so only the
            // five defined actions can be dispatched.
            if (item.getOrder() >= ContextMenuAction.getActions().length) {
                Log2.warn(TAG, String.format("Unimplemented context menu action: %d", item.getOrder()));
                return false;
            }

            Cursor c = (Cursor) adapter.getItem(selectedPosition);
            String id = c.getString(c.getColumnIndex(Column.ID.columnName));
            String peerName = c.getString(c.getColumnIndex(Column.PEER_NAME.columnName));
            String peerUri = c.getString(c.getColumnIndex(Column.PEER_URI.columnName));

            // Every context menu item shares the list view's id as its item id, so the item's
            // order is what identifies the action. Order n maps back to ACTIONS[n]; for example,
            // order 2 is actionAddNew. Reordering ACTIONS, or adding items with other orders,
            // changes which action runs.
            int action = ContextMenuAction.getActions()[item.getOrder()];
            switch (action) {
                case ContextMenuAction.actionCall: {
                    Log2.info(TAG, "Placing outgoing call...");
                    Intent serviceIntent = new Intent(getActivity(), CallService.class);
                    serviceIntent.putExtra(ExtraKey.EVENT.key, ServiceAction.USER_DIAL.action);
                    serviceIntent.putExtra(ExtraKey.DIAL_STRING.key, peerUri);
                    getActivity().getApplicationContext().startService(serviceIntent);
                }
                    break;
                case ContextMenuAction.actionChat: {
                    Log2.info(TAG, "Opening chat session...");
                    SipUri uri = SipUri.parseSipAddress(peerUri);
                    if (uri == null) {
                        Log2.error(TAG, "Invalid SIP URI in startChat(): " + peerUri);
                        break;
                    }

                    Intent serviceIntent = new Intent(getActivity(), ChatService.class);
                    serviceIntent.putExtra(ChatService.ExtraKey.EVENT.key, ChatService.ChatAction.USER_START_CHAT.key);
                    serviceIntent.putExtra(ChatService.ExtraKey.PEER_URI.key, uri.getChatUri());
                    getActivity().startService(serviceIntent);
                }
                    break;
                case ContextMenuAction.actionAddNew: {
                    // Let the user complete the new contact in a dialog,
                    // prefilled with the peer's name (if any) and SIP address.

                    SipUri sipUri = SipUri.parseSipAddressFull(peerUri);
                    if (sipUri == null) {
                        Log2.error(TAG, String.format("Invalid SIP URI passed to addAsNewContact(): %s", peerUri));
                        break;
                    }

                    ContactDetailsDialog dialog = new ContactDetailsDialog();
                    dialog.store = contactsSaver;
                   
                    Bundle dialogBundle = new Bundle();
                    if (!TextUtils.isEmpty(peerName)) {
                        dialogBundle.putString("PEER_NAME", peerName);
                    }
                    dialogBundle.putString("PEER_SIP_ADDRESS", sipUri.getSipsUri());
                    dialog.setArguments(dialogBundle);
                    dialog.show(getFragmentManager(), "Contacts");				
               
                }
                    break;
                case ContextMenuAction.actionAddExisting: {
                    Intent contactsIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    // The name and address are kept in fields because the picked contact arrives
                    // later in onActivityResult. Request code 13370 must match the check there.
                    // An address that fails to parse opens no picker, so no earlier address is saved.
                    this.peerName = peerName;
                    SipUri uri = SipUri.parseSipAddressFull(peerUri);
                    if (uri != null) {
                        peerSipAddress = uri.getSipsUri();
                        startActivityForResult(contactsIntent, 13370);
                    }
                }
                    break;
                case ContextMenuAction.actionDelete:
                    Log2.trace(TAG, String.format("Deleting call log entry %s", id));
                    // The list refreshes through onDeleteComplete and not here, because the delete
                    // runs asynchronously.
                    CallLogProvider.deleteById(queryHandler, (int) System.currentTimeMillis(), this, id);
                    break;
                default:
                    Log2.warn(TAG, String.format("Unimplemented context menu action: %s", getResources().getString(item.getItemId())));
                    return false;
            }
        } else
            return false;

        return true;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        if (reqCode == 13370) {
            if (resultCode == Activity.RESULT_OK) {

                // The last path segment of the picked contact URI is passed as the contact id to
                // store the saved SIP address under.
                Uri result = data.getData();
                contactsSaver.updateSipAddress(result.getLastPathSegment(), peerSipAddress);
            }
        } else
            super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * This listener provides callbacks for errors that may occur during
     * accesses to the call log database by the calllog content loader. If
     * such an error occurs, the user needs to be notified that the call
     * log is unavailable.
     */
    @Override
    public final void notifyError(final DbError error) {
        
    	// Only show the error when there is no ViewPager or the call log
    	// tab is the one currently shown.
    	if(viewPager == null || viewPager.getCurrentItem() == MainActivity.Tab.HISTORY.ordinal()){
	        // Errors are logged only when they are also shown.
	        Log2.error(TAG, "Loader error: " + error);
	        // The dialog is built and shown on the UI thread whichever thread reported the error.
	        getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	
	                builder.setNeutralButton(R.string.calllog_error_ok, null);
	
	                switch (error) {
	                    case NO_TABLE:
	                        builder.setTitle(R.string.calllog_error_notable_title);
	                        builder.setMessage(R.string.calllog_error_notable_reason);
	                        break;
	                    case ENCRYPTED_OR_CORRUPTED:
	                        builder.setTitle(R.string.calllog_error_encrypted_title);
	                        builder.setMessage(R.string.calllog_error_encrypted_reason);
	                        break;
	                    case DB_LOCKED:
	                        builder.setTitle(R.string.calllog_error_locked_title);
	                        builder.setMessage(R.string.calllog_error_locked_reason);
	                        break;
	                    case NOT_WRITABLE_DIRECTORY:
	                        builder.setTitle(R.string.calllog_error_nonwritable_title);
	                        builder.setMessage(R.string.calllog_error_nonwritable_reason);
	                        break;
	                    case OUT_OF_MEMORY:
	                        builder.setTitle(R.string.calllog_error_outofmemory_title);
	                        builder.setMessage(R.string.calllog_error_outofmemory_reason);
	                        break;
	                    default:
	                        builder.setTitle(R.string.calllog_error_unknown_title);
	                        builder.setMessage(R.string.calllog_error_unknown_reason);
	                        break;
	                }
	
	                AlertDialog dialog = builder.create();
	                dialog.show();
	            }
	        });
	    	}
    }

    @Override
    public final void onStopped() {
    }

    @Override
    public final void onReady(AppBootstrap bs) {
        // The engine is static, so every instance of this fragment and the query handler see the
        // last engine handed over.
        engine = bs.engine;
        VoIpEngine.State engineState = engine.getState();
        // If the engine is not yet started, loading waits for onEngineStart. The listener is
        // removed again in onStop.
        if (engineState.equals(State.STARTED)) {
            // The callbacks are created once. Loader 0 is restarted on every onReady so that it
            // picks up the current contentUri.
            if (loaderCallbacks == null) {
                loaderCallbacks = new LoaderCallbacks();

                getLoaderManager().initLoader(3, null, loaderCallbacks);
            }
            getLoaderManager().restartLoader(0, null, loaderCallbacks);
        } else
            engine.addEngineStateListener(engineListener);

        // Ask the chat service for the current chat status
        Intent serviceIntent = new Intent(getActivity(), ChatService.class);
        // This asks the chat service for the current chat status. chatAvailable is only updated by
        // CHAT_STATUS broadcasts handled by the receiver registered in onStart.
        serviceIntent.putExtra(ChatService.ExtraKey.EVENT.key, ChatService.ChatAction.QUERY_CHAT_STATUS.key);
        getActivity().getApplicationContext().startService(serviceIntent);
    }
}
