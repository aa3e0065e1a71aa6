/*
 * Starts and stops the call and chat services, launches the keep-alive service when run, and posts
 * a notification for each missed call added to the call log. For a new entry it reads the record
 * from the call-log provider, keeps only the missed type, builds text from the stored or resolved
 * caller name, and shows a notification that opens the main activity's history tab.
 */
package com.teltemex.cgphone.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.calllog.CallLogProvider;
import com.teltemex.cgphone.calls.CallService;
import com.teltemex.cgphone.chat.ChatService;
import com.teltemex.cgphone.core.TaskManager;
import com.teltemex.cgphone.impl.KeepAliveService;
import com.teltemex.cgphone.ui.MainActivity;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.event.CallLogEventListener;
import com.dorsarex.voipengine.util.DisplayNameResolver;
import com.dorsarex.voipengine.util.SipUri;

/**
 * Performs the job of background services.
 */
public final class ServiceController implements TaskManager, CallLogEventListener {
	
	private final Context context;
	private final DisplayNameResolver displayNameResolver;
	
	public ServiceController(Context context, DisplayNameResolver displayNameResolver) {
		this.context = context;
		this.displayNameResolver = displayNameResolver;
	}

	@Override
	public final void start() {
		 Intent startService = new Intent(context, CallService.class);
         // The extra carries the NONE action, the same value stop sends.
         startService.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.NONE.action);
         context.getApplicationContext().startService(startService);

         Intent startChatService = new Intent(context, ChatService.class);
         startChatService.putExtra(ChatService.ExtraKey.EVENT.key, ChatService.ChatAction.NONE.key);
         context.getApplicationContext().startService(startChatService);
	}
	
	@Override
	public final void stop() {
		Intent stopService = new Intent(context, CallService.class);
        stopService.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.NONE.action);
        // stopService matches the service by component, so the attached extra does not change what
        // is stopped.
        context.getApplicationContext().stopService(stopService);

        Intent stopChatService = new Intent(context, ChatService.class);
        stopChatService.putExtra(ChatService.ExtraKey.EVENT.key, ChatService.ChatAction.NONE.key);
        context.getApplicationContext().stopService(stopChatService);
	}

	@Override
	public final void run() {
		// Uses the held Context directly, while start and stop go through the application context.
		Intent startService = new Intent(context, KeepAliveService.class);
        context.startService(startService);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onCallLogAdded(String id) {
		// Read new call_log record
		Cursor cursor = context.getContentResolver().query(CallLogProvider.ALL_CALLS_URI, CallLogProvider.PROJECTION, CallLogProvider.Column.ID.columnName + "=?", new String[]{id}, null);
		// A null cursor means the query failed, and no notification is posted.
		if (cursor == null) {
			Log2.error("ScHelper", "Empty cursor in onCallLogAdded(). Low memory?");
		} else {
			// An id with no matching row closes the cursor and posts nothing.
			if (cursor.moveToNext()) {
				// Extract call info
				int type = cursor.getInt(cursor.getColumnIndex(CallLogProvider.Column.TYPE.columnName));
				// Records of any other type close the cursor and return before any notification
				// text is built.
				if (type != CallLogProvider.CallType.MISSED - 1) {
					// Only missed calls are notified
					cursor.close();
					return;
				}
				String peerUri = cursor.getString(cursor.getColumnIndex(CallLogProvider.Column.PEER_URI.columnName));
				String peerName = cursor.getString(cursor.getColumnIndex(CallLogProvider.Column.PEER_NAME.columnName));
				// Closed once the needed fields are read, so name resolution below runs with no
				// open cursor.
				cursor.close();
				// Resolve peer's display name
				String notificationText = "";
				SipUri peer = SipUri.parseSipAddress(peerUri);
				if (peer != null) {
					// A stored name counts only if it is non-empty and not the URI repeated; for
					// example, a name equal to "sip:101@host" with that same URI falls through to
					// the resolver.
					boolean nameDisplayed = peerName != null && !"".equals(peerName) && !peerName.equals(peerUri);
					if (!nameDisplayed) {
						nameDisplayed = peer.resolveDisplayName(displayNameResolver);
					}
					// Prepare notification text
					if (nameDisplayed) {
						// A resolved name is used over the stored one; the extension fills the
						// second placeholder.
						notificationText += String.format(context.getString(R.string.calllog_notification_text), peer.isDisplayNameResolved() ? peer.getNameToDisplay() : peerName, peer.getExtension());
					} else {
						// Unknown callers get the unknown-caller label plus the display name taken
						// from the URI.
						notificationText += String.format(context.getString(R.string.calllog_notification_text_unknown), context.getString(R.string.calllog_unknown_caller), peer.getNameToDisplay());
					}
				} else {
					Log2.error("ScHelper", String.format("Invalid SIP URI in onCallLogAdded(): %s", peerUri));
				}
				// Send notification
		        Intent historyIntent = new Intent(context, MainActivity.class);
		        historyIntent.setAction(MainActivity.ACTION_SWITCH_TO_TAB);
		        historyIntent.putExtra(MainActivity.TAB_SWITCH_KEY, MainActivity.Tab.HISTORY);
		        Notification.Builder builder = new Notification.Builder(context)
		            .setContentTitle(context.getString(R.string.calllog_notification_title))
		            .setContentText(notificationText)
		            .setSmallIcon(R.drawable.ic_logo_notif)
		            .setContentIntent(PendingIntent.getActivity(context, 0, historyIntent, 0))
		        	.setAutoCancel(true);
		        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        // Before Jelly Bean, build() is not available, so the deprecated getNotification()
		        // is used, hence the suppression on this method.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		        	// Both branches reuse notification id 0, so a newer missed call replaces the
		        	// previous notification.
		        	notificationManager.notify(0, builder.getNotification());
		        } else {
		        	notificationManager.notify(0, builder.build());
		        }
			} else {
				cursor.close();
			}
		}
	}
}
