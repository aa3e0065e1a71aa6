/*
 * Shows one chat thread's messages from the chat content provider, lets the user type and send a
 * message, and switches the screen between usable and key-unavailable layouts as the presenter
 * reports. onCreate reads the peer URI and thread id from the intent; if either is missing or
 * empty it installs a NullChatView and sets up no list, loader or input listeners. Otherwise it
 * gets a presenter from ChatFactory, binds a MessagesAdapter through MessageViewBinder, and loads
 * the thread's rows through ThreadLoaderCallbacks. Lifecycle events are forwarded to the
 * presenter, which calls back through the ChatScreen methods; MessageQueryHandler reloads the list
 * when a write it was handed completes for this activity.
 */
package com.teltemex.cgphone.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.teltemex.cgphone.ChatFactory;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.chat.db.ChatProvider;
import com.teltemex.cgphone.chat.db.MessagesAdapter;
import com.teltemex.cgphone.support.ComponentRegistry;
import com.teltemex.cgphone.cache.CallLogCursorLoader;
import com.teltemex.cgphone.ui.ThreadsFragment;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.chat.EsimMessage;
import com.dorsarex.voipengine.util.SipUri;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * View (MVP) for showing messages, sending and receiving them.
 */
public class ChatActivity extends Activity implements ChatScreen {

  /**
   * Log2 tag taken from the simple class name.
   */
  private static final String logTag = ChatActivity.class.getSimpleName();

  /**
   * Set exactly once in onCreate, to either a NullChatView or a factory-built presenter, so the
   * lifecycle and menu methods can call it without a null check.
   */
  private ChatView presenter;

  /**
   * Stays null on the NullChatView path; onDestroy and onLoadFinished test it before use.
   */
  private MessagesAdapter messageAdapter;
  /**
   * Also null on the NullChatView path, which is how onResume knows there is nothing to reload.
   */
  private ThreadLoaderCallbacks loaderCallbacks;
  /**
   * Created once in onCreate and shared with MessageViewBinder, which uses it to mark messages
   * read off the UI thread.
   */
  private AsyncQueryHandler queryHandler;

  private EditText newMessageInput;
  ListView messageList;
  private View noKeysView;
  private View inputControls;

  /**
   * Raw peer address from the intent; it is the empty string when there is no intent, and null
   * when the intent lacks the extra.
   */
  private String peerUri;
  /**
   * Thread id used both for the presenter and as the last path segment of the loader's query URI.
   */
  private String threadId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // prevent screen-capture in chat
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE);

    // The layout must be set before the findViewById calls below, or they find nothing.
    setContentView(R.layout.activity_chatview);

    // get intent values from the ui
    final Intent i = getIntent();
    if (i != null) {
      // get the peer uri from the intent
      peerUri = i.getStringExtra(ChatView.ChatExtra.PEER_URI.key);
      // get the thread_id from the intent
      threadId = i.getStringExtra(ChatView.ChatExtra.THREAD_ID.key);
    }else{
      // Empty strings make the check below choose NullChatView, the same as missing extras.
      peerUri = "";
      threadId = "";
    }

    // The ChatScreen methods null-check these views before touching them.
    newMessageInput = (EditText) findViewById(R.id.chat_new_message);
    messageList = (ListView) findViewById(R.id.chat_messages_listview);
    noKeysView = findViewById(R.id.chat_no_keys);
    inputControls = findViewById(R.id.chat_input_controls);
    // check peer user uri
    if ((peerUri == null) || (threadId == null) || (peerUri.isEmpty()) || (threadId.isEmpty())) {
      // set the controller
      presenter = new NullChatView();
    }
    else{

      // The parsed address goes to the factory; the raw string stays in peerUri for the menu
      // check.
      SipUri sipUri = SipUri.parseSipAddressFull(peerUri);

      // set the controller
      presenter =
          ChatFactory.getInstance().createChatView(
              this,
              threadId,
              sipUri);
      presenter.setNameResolver(ComponentRegistry.getDisplayNameResolver());

      // The guard keeps a single handler for the activity, so the binder and the handler's restart
      // logic see the same instance.
      if (queryHandler == null) {
        queryHandler = new MessageQueryHandler(getContentResolver(), this);
      }

      // message adapter for the ui
      messageAdapter =
          new MessagesAdapter(getApplicationContext(), ChatProvider.MessageColumns.PROJECTION,
              new int[]{R.id.timestamp, R.id.message, R.id.status, R.id.message_ttl_inc,
                  R.id.message_ttl_out});
      // The id array is matched in order to ChatProvider.MessageColumns.PROJECTION, and the binder
      // draws every one of those five views itself.
      messageAdapter.setViewBinder(new MessageViewBinder(this, queryHandler));
      messageList.setTextFilterEnabled(false);
      messageList.setAdapter(messageAdapter);

      loaderCallbacks = new ThreadLoaderCallbacks();
      // The first load uses loader id 5, while onResume, onThreadUpdated and the query handler
      // restart id 0. Both ids share these callbacks and feed the same adapter.
      getLoaderManager().initLoader(5, null, loaderCallbacks);

      // scroll listview to newest message when size of the edit view changes
      newMessageInput.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                  int oldTop, int oldRight, int oldBottom) {
          // Position equal to the item count is one past the last row, so the list scrolls to the
          // newest message whenever the input field is resized.
          messageList.smoothScrollToPosition(messageAdapter.getCount());
        }
      });

      newMessageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean handled = false;
          // Only the IME send action is consumed; any other action returns false so the framework
          // still handles it.
          if (actionId == EditorInfo.IME_ACTION_SEND) {
            final String text = v.getText().toString();

            // The field is not cleared here; the presenter does that through clearMessageText if
            // it chooses to.
            presenter.sendInput(text);
            handled = true;
          }
          return handled;
        }
      });

      findViewById(R.id.send_button).setOnClickListener(new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (newMessageInput != null) {
            final String text = newMessageInput.getText().toString();
            presenter.sendInput(text);
          }
        }
      });

    }

  }

  @Override
  protected void onStart() {
    super.onStart();
    Log2.debug(logTag, "onStart()");

    presenter.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log2.debug(logTag, "onResume()");

    // Passes the activity's current intent so the presenter can read it again on each resume.
    presenter.onResume(getIntent());

    // Restarting on every resume re-queries the thread, so changes made while paused show up.
    // The NullChatView path has no callbacks and no list to load.
    if (loaderCallbacks != null) {
      getLoaderManager().restartLoader(0, null, loaderCallbacks);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.chat, menu);

    menu.findItem(R.id.chat_call_peer).setOnMenuItemClickListener(
        new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {
            // Returning true marks the click as handled so no other menu handling runs.
            presenter.dialPeer();
            return true;
          }
        });

    return true;
  }

  /**
   * The presenter is told before super.onStop(), while the activity is still fully
   * stopped-but-valid.
   */
  @Override protected void onStop() {
    Log2.debug(logTag, "onStop()");

    presenter.onStop();

    super.onStop();
  }

  /**
   * Same ordering as onStop: presenter first, then the framework.
   */
  @Override protected void onPause() {
    Log2.debug(logTag, "onPause()");

    presenter.onPause();

    super.onPause();
  }

  @Override
  public final String getMessageText() {
    // Returns null only when the input view is absent; otherwise the current text, possibly empty.
    String content = null;
    if (newMessageInput != null) {
      content = newMessageInput.getText().toString();
    }
    return content;
  }

  @Override
  public final void setMessageText(String text) {
    // A null text leaves the field untouched; otherwise the content is cleared and replaced by the
    // given text.
    if (newMessageInput != null && text != null) {
      newMessageInput.setText("");
      newMessageInput.append(text);
    }
  }

  @Override
  public final void prepareView() {
    if (newMessageInput != null) {
      // Focus goes to the input so typing can start right away.
      newMessageInput.requestFocus();
    }
  }

  @Override
  public final void clearMessageText() {
    if (newMessageInput != null) {
      newMessageInput.setText("");
    }
  }

  @Override
  public final void showChatAvailable() {
    Log2.debug(logTag, "Chat is available");
    // Work is posted to the UI thread because views may be changed only there, which lets the
    // presenter call this from any thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (messageList != null) {
          messageList.setVisibility(View.VISIBLE);
        }
        if (noKeysView != null) {
          noKeysView.setVisibility(View.GONE);
        }
        if (inputControls != null) {
          inputControls.setVisibility(View.VISIBLE);
        }
        if (newMessageInput != null) {
          newMessageInput.setHint("");
          newMessageInput.setEnabled(true);
          newMessageInput.setFocusableInTouchMode(true);
          newMessageInput.setFocusable(true);
          // Plain text with autocorrect and multi-line entry, the same input type
          // showChatUnavailable sets.
          newMessageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
      }
    });
  }

  @Override
  public final void showChatUnavailable() {
    Log2.debug(logTag, "Chat is unavailable");
    // The view changes here match showChatAvailable: list and input controls shown, input enabled.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (messageList != null) {
          messageList.setVisibility(View.VISIBLE);
        }
        if (noKeysView != null) {
          noKeysView.setVisibility(View.GONE);
        }
        inputControls.setVisibility(View.VISIBLE);
        if (newMessageInput != null) {
          newMessageInput.setHint("");
          newMessageInput.setEnabled(true);
          newMessageInput.setFocusableInTouchMode(true);
          newMessageInput.setFocusable(true);
          newMessageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
      }
    });
  }

  @Override
  public final void showKeyUnavailable() {
    Log2.debug(logTag, "Secure call required before chat");
    // Hides the message list and the input controls and shows the no-keys view instead.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (messageList != null) {
          messageList.setVisibility(View.GONE);
        }
        if (noKeysView != null) {
          noKeysView.setVisibility(View.VISIBLE);
        }
        inputControls.setVisibility(View.GONE);
        if (newMessageInput != null) {
          newMessageInput.setHint(getResources().getString(R.string.chat_not_available));
          newMessageInput.setEnabled(false);
          // TYPE_NULL together with disabled, non-focusable state keeps any keyboard from opening
          // for the field.
          newMessageInput.setInputType(InputType.TYPE_NULL);
          newMessageInput.setFocusable(false);
        }
      }
    });
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem callItem = menu.findItem(R.id.chat_call_peer);
    if (callItem != null) {
      // Only null is tested, so the call item is still visible when both values are the empty
      // string.
      callItem.setVisible(peerUri != null && threadId != null);
    }
    return true;
  }

  @Override
  protected void onDestroy() {
    Cursor cursor;
    // The adapter's current cursor is closed here as the activity goes away.
    if (messageAdapter != null &&
        (cursor = messageAdapter.getCursor()) != null) {
      cursor.close();
    }
    super.onDestroy();
  }

  @Override
  public void onThreadUpdated() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Restarts the loader on the UI thread so the list re-queries after the presenter reports
        // a change.
        getLoaderManager().restartLoader(0, null, loaderCallbacks);
      }
    });
  }

  @Override
  public void showError(final int reason) {

    final String title;
    final String message;

    title = getString(R.string.chat_error_not_available_title);
    // A reason of -1 shows the plain text; any other reason is passed as the format argument to
    // the same string resource.
    if (reason == -1) {
      message = getString(R.string.chat_error_not_available_text);
    }
    else {
      String stringTemplate = getString(R.string.chat_error_not_available_text);
      message = String.format(stringTemplate, reason);
    }

    Log2.debug(logTag, String.format("Displaying error popup with title \"%s\" and text \"%s\"",
        title, message));

    runOnUiThread(new Runnable() {
      public void run() {
        // The builder needs the activity as its context, which is why the outer instance is used
        // rather than the application context.
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
        builder.setTitle(title)
            .setMessage(message)
            .setNeutralButton(android.R.string.ok, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
      }
    });
  }

  @Override
  public void refreshView() {
    // Invalidating the menu makes the framework call onPrepareOptionsMenu again, refreshing the
    // call item's visibility.
    invalidateOptionsMenu();
  }

  /**
   * Serves both loader ids and also receives database errors from CallLogCursorLoader.
   */
  final class ThreadLoaderCallbacks
      implements LoaderManager.LoaderCallbacks, CallLogCursorLoader.ErrorListener {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

      // Builds the thread's URI by appending threadId as a path segment; a thread id of 42 gives
      // messagesInThreadUri followed by /42.
      Uri uri =
          ChatProvider.messagesInThreadUri.buildUpon().appendPath(threadId).build();

      // No selection, selection arguments or sort order are given, so row order is whatever the
      // provider returns.
      CallLogCursorLoader loader = new CallLogCursorLoader(
          ChatActivity.this,
          uri,
          ChatProvider.MessageColumns.PROJECTION,
          null,
          null,
          null);

      // Without this listener the loader's database errors would not reach notifyError and no
      // dialog would appear.
      loader.errorListener = this;
      return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
      final Cursor cursor = (Cursor) data;
      if (messageAdapter != null) {
        messageAdapter.swapCursor(cursor);
        // The Handler binds to the looper of the calling thread, which is the main thread for
        // loader callbacks, so the delayed scroll runs there.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // scroll to the end of the list after a short delay (100ms)
            if (messageList != null && cursor != null) {
              messageList.smoothScrollToPosition(cursor.getCount());
            }
          }
        }, 100);
      }
    }

    @Override
    public void onLoaderReset(Loader loader) {
      // Drops the adapter's reference to the cursor the loader is about to release.
      messageAdapter.swapCursor(null);
    }

    @Override
    public void notifyError(final CallLogCursorLoader.DbError error) {
      Log2.error(logTag, "Loader error: " + error);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // setup the dialog for alerting the user
          final AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
          // The neutral button has no listener, so it just dismisses the dialog.
          builder.setNeutralButton(R.string.chat_threads_error_ok, null);

          // customize alert dialog based on the error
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
            // Any DbError value not listed above gets the generic unknown-error text.
            default:
              builder.setTitle(R.string.chat_threads_error_unknown_title);
              builder.setMessage(R.string.chat_threads_error_unknown_reason);
              break;
          }
          builder.create().show();
        }
      });
    }
  }

  /** Binds message state to UI */
  public static final class MessageViewBinder implements SimpleCursorAdapter.ViewBinder {

    /**
     * Both formats use the short style of the default locale; the timestamp view joins them as
     * date, time.
     */
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    private final Activity activity;
    private final Resources resources;
    private final AsyncQueryHandler queryHandler;

    public MessageViewBinder(Activity activity, AsyncQueryHandler queryHandler) {
      this.activity = activity;
      this.queryHandler = queryHandler;
      this.resources = activity.getResources();
    }

    /**
     * Called by SimpleCursorAdapter for each mapped view of each row, with the cursor positioned
     * on that row.
     */
    @Override public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

      // Returning true for a missing or closed cursor stops the adapter from binding the view
      // itself.
      if (cursor == null || cursor.isClosed()) {
        return true;
      }

      boolean result = true;

      // A non-zero DIRECTION value marks the row as incoming; the ttl, message and status views
      // all branch on it.
      final boolean incoming =
          (cursor.getInt(cursor.getColumnIndex(ChatProvider.MessageColumns.MessageColumn.DIRECTION.columnName)) != 0);

      switch (view.getId()) {

        /** Format timestamp */
        case R.id.timestamp: {
          // CREATED is stored in seconds and multiplied by 1000 to get milliseconds.
          TextView textView = (TextView) view;
          // compare with the timestamp of the previous record in the cursor
          long timestamp =
              1000 * cursor.getLong(cursor.getColumnIndex(ChatProvider.MessageColumns.MessageColumn.CREATED.columnName));
          long prevTimestamp = 0L;
          // On the first row moveToPrevious fails and moves to before-first, so the moveToNext
          // below returns to row 0 in both cases, restoring the position the adapter expects.
          if (cursor.moveToPrevious()) {
            prevTimestamp =
                (1000 * cursor.getLong(cursor.getColumnIndex(ChatProvider.MessageColumns.MessageColumn.CREATED.columnName)));
          }
          cursor.moveToNext();

          Calendar prev = Calendar.getInstance();
          prev.setTimeInMillis(prevTimestamp);
          Calendar now = Calendar.getInstance();
          now.setTimeInMillis(timestamp);

          // The stamp is hidden only when both tests hold: 10:05 then 10:50 on one day is hidden,
          // 09:00 then 10:30 is shown, and 23:30 then 00:10 is shown because the day changed.
          boolean withinHour = ((timestamp - prevTimestamp) < (60 * 60 * 1000));
          boolean sameDay = (prev.get(Calendar.ERA) == now.get(Calendar.ERA)
                            && prev.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                            && prev.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR));

          // For the first row prevTimestamp stays 0, a different day, so the first message always
          // shows its stamp.
          if (sameDay && withinHour) {
            textView.setVisibility(View.GONE);
          }
          else {
            Date date = new Date(timestamp);
            textView.setText(String.format("%s, %s",
                dateFormat.format(date), timeFormat.format(date)));
            textView.setVisibility(View.VISIBLE);
          }
          break;
        }
        /** Days until expiring for outgoing message */
        case R.id.message_ttl_out: {
          TextView textView = (TextView) view;
          // Outgoing rows show this view with the days left; incoming rows hide it.
          textView.setVisibility(incoming ? View.GONE : View.VISIBLE);
          if (!incoming) {
            showDaysLeft(cursor, textView);
          }
          break;
        }
        /** Days until expiring for incoming message */
        case R.id.message_ttl_inc: {
          TextView textView = (TextView) view;
          // The mirror of the outgoing case: only incoming rows show this view.
          textView.setVisibility(incoming ? View.VISIBLE : View.GONE);
          if (incoming) {
            showDaysLeft(cursor, textView);
          }
          break;
        }
        /** Display message */
        case R.id.message: {
          TextView textView = (TextView) view;
          String message =
              cursor.getString(cursor.getColumnIndex(ChatProvider.MessageColumns.MessageColumn.MESSAGE.columnName));
          String messageId =
              cursor.getString(cursor.getColumnIndex(ChatProvider.MessageColumns.MessageColumn.MESSAGE_ID.columnName));
          // Requires the message view's parent in the row layout to be a RelativeLayout; its
          // gravity places the bubble left for incoming and right for outgoing.
          RelativeLayout bubbleLayout = (RelativeLayout) textView.getParent();
          textView.setText(message);
          bubbleLayout.setGravity(incoming ? Gravity.LEFT : Gravity.RIGHT);

          // set the text and bg color depending on the state
          int isNew = cursor.getInt(cursor.getColumnIndex(ChatProvider.MessageColumns.MessageColumn.IS_NEW.columnName));
          if (incoming) {
            textView.setBackgroundResource(R.drawable.chat_bubble_incoming);
            textView.setTextColor(resources.getColor(R.color.chat_message_incoming_textcolor));
          } else {

            String messageState =
                cursor.getString(cursor.getColumnIndex(ChatProvider.MessageColumns.MessageColumn.STATE.columnName));
            // valueOf needs the stored STATE to be an exact enum constant name; any other string
            // throws IllegalArgumentException.
            EsimMessage.State state = EsimMessage.State.valueOf(messageState);
              // Outgoing bubbles get the failed style only for FAILED; every other state uses the
              // normal outgoing style.
              if (state.equals(EsimMessage.State.FAILED)) {
                textView.setBackgroundResource(R.drawable.chat_bubble_failed);
                textView.setTextColor(resources.getColor(
                    R.color.chat_message_failed_textcolor));
              } else {
                textView.setBackgroundResource(R.drawable.chat_bubble_outgoing);
                textView.setTextColor(resources.getColor(
                    R.color.chat_message_outgoing_textcolor));
              }
          }

          // A row still flagged new is marked read when its bubble is bound, with the current time
          // truncated to int as the query token, and a local THREAD_UPDATE broadcast tells
          // ThreadsFragment to refresh.
          if (isNew != 0) {
            ChatProvider
                .markMessageRead(queryHandler, (int)System.currentTimeMillis(), this, messageId);

            // The intent names ThreadsFragment explicitly and carries the update event key with
            // the thread-update action.
            Intent intent = new Intent(ThreadsFragment.updateAction, null, activity, ThreadsFragment.class);
            intent.putExtra(ThreadsFragment.ExtraKey.EVENT
                .key, ThreadsFragment.ThreadEvent.THREAD_UPDATE
                .action);
            LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .sendBroadcast(intent);
          }

          break;
        }
        /** Set message state on outgoing message */
        case R.id.status: {
          TextView textView = (TextView) view;
          // decode async state
          String asyncState =
              cursor.getString(cursor.getColumnIndex(ChatProvider.MessageColumns.MessageColumn.STATE.columnName));
          EsimMessage.State state = EsimMessage.State.valueOf(asyncState);

          // Reads the same DIRECTION column as incoming above, with the same non-zero rule.
          int isIncomming =
              cursor.getInt(cursor.getColumnIndex(ChatProvider.MessageColumns.MessageColumn.DIRECTION.columnName));
          boolean incomming = (isIncomming != 0);

          if (incomming) {
            textView.setVisibility(View.GONE);
          }
          else {
            int stringResId;
            // FAILED, and any state not listed, falls to the default and shows the failed text.
            switch (state) {
              case DRAFT:
                stringResId = R.string.chat_message_status_draft;
                break;
              case DELIVERED:
                stringResId = R.string.chat_message_status_delivered;
                break;
              case SENDING:
                stringResId = R.string.chat_message_status_sending;
                break;
              case ENQUEUED:
                stringResId = R.string.chat_message_status_enqueued;
                break;
              case NOT_SENT:
                stringResId = R.string.chat_message_status_not_sent;
                break;
              default:
                stringResId = R.string.chat_message_status_failed;
                break;
            }
            textView.setText(resources.getString(stringResId));
            // Delivered outgoing messages hide the status line; all other outgoing states keep it
            // visible.
            if ((EsimMessage.State.DELIVERED).equals(state)) {
                textView.setVisibility(View.GONE);
            }
            else {
              textView.setVisibility(View.VISIBLE);
            }
          }

          if (incomming) {
            textView.setGravity(Gravity.LEFT);
          }
          else {
              textView.setGravity(Gravity.RIGHT);
          }

          // Only FAILED changes the status color here; other states keep whatever color the view
          // already has.
          if (state.equals(EsimMessage.State.FAILED)) {
            textView.setTextColor(resources.getColor(R.color.chat_status_failed));
          }
          break;
        }
        default:
          // Any other view id returns false so SimpleCursorAdapter binds it in its default way.
          result = false;
      }
      return result;
    }

    /**
     * CREATED is in seconds here, and messages are treated as living 604800 seconds, which is
     * seven days.
     */
    private static void showDaysLeft(Cursor cursor, TextView view) {
      long timestamp =
          cursor.getLong(cursor.getColumnIndex(ChatProvider.MessageColumns.MessageColumn.CREATED.columnName));
      // A created value of zero or less throws, and the exception propagates out of setViewValue.
      if (timestamp <= 0L) {
        throw new IllegalArgumentException("Wrong argument for timestamp value:["+timestamp+"]");
      }

      // The result rounds the remaining seconds up to whole days: created one day and one second
      // ago leaves 518399 seconds, giving 1 + 518398 / 86400 = 1 + 5 = 6, shown as 6d. Zero
      // seconds left still gives 1.
      final long days = 1 + ((604800 - ((new Date().getTime() / 1000) - timestamp) - 1) / 86400);
      view.setText(String.format("%dd", days));
    }
  }

  /**
   * Holds the activity through a WeakReference so queued query work does not keep a destroyed
   * activity reachable.
   */
  private static final class MessageQueryHandler extends AsyncQueryHandler {

    private final WeakReference<ChatActivity> activityRef;

    public MessageQueryHandler(ContentResolver cr, ChatActivity activity) {
      super(cr);
      activityRef = new WeakReference<>(activity);
    }

    /**
     * Query results are ignored; only writes trigger a reload.
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
      // nothing to do here
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
      // Inserts, updates and deletes all go through the same cookie check.
      restartLoaderIfSame(cookie);
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
      restartLoaderIfSame(cookie);
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
      restartLoaderIfSame(cookie);
    }

    /**
     * The parameter is the operation's cookie; the loader restarts only when it is this very
     * activity, compared by identity, and only while the activity has not been collected.
     */
    private void restartLoaderIfSame(Object activity) {
      // get the activity from the ref
      final ChatActivity a = activityRef.get();
      if (a != null) {
        if (activity == a) {
          a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Restarted on the UI thread with loader id 0 and the activity's shared callbacks,
              // so the adapter gets a fresh cursor.
              a.getLoaderManager().restartLoader(0, null, a.loaderCallbacks);
            }
          });
        }
      }
    }
  }

}
