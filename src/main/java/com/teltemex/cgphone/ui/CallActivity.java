/*
 * Shows the screen for one VoIP call and keeps it in step with CallService. On resume it asks the
 * service for an update. Updates then arrive as local broadcasts whose extras carry a call ID, a
 * page key and optional fields. handleIntent is the one path for both the launch intent, replayed
 * from onStart, and those broadcasts. It binds the activity to the first call ID it sees, drives
 * wake locks and the speaker from the call state, redraws the caller ID and status line, and swaps
 * fragments for the requested page. The nested fragments turn button presses into CallService
 * intents.
 */
package com.teltemex.cgphone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.calls.CallService;
import com.teltemex.cgphone.ui.components.ColorSpan;
import com.teltemex.cgphone.ui.components.EtaButton;
import com.teltemex.cgphone.ui.components.EtaToggleButton;
import com.teltemex.cgphone.ui.components.PhoneKeypadFragment;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.Call;
import com.dorsarex.voipengine.event.ZrtpProtocolEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity associated with a call. Displays a status line, call/peer info and the call controls.
 */
public class CallActivity extends Activity {
    /**
     * Prefix of the keys built by the enums below, so they share one namespace.
     * SHOW_SAS_EXPLANATORY_ICONS is the exception and uses AlarmActivity's prefix. Senders have to
     * build their keys from these enums, since the strings are derived at class load.
     */
    private static final String canonicalClassName = CallActivity.class.getCanonicalName();
    /**
     * Used only as the log tag in the Log2 calls.
     */
    private static final String simpleClassName = CallActivity.class.getSimpleName();
    /**
     * The receiver registered in onCreate filters on this action alone, so only local broadcasts
     * with it reach CallUpdateReceiver.
     */
    public static final String UPDATE_VIEW_ACTION = String.format("%s.update_view", canonicalClassName);
    
    /**
     * The page whose fragments are currently committed. handleIntent compares against it to avoid
     * re-adding fragments, and uses it when an intent names no page. It starts as NONE, so the
     * first real page always commits its fragments.
     */
    private CallPage currentPage = CallPage.NONE;
    /**
     * -1 means no call is bound yet. The first intent with a call ID, normally the launch intent
     * handled in onStart, sets it. After that, intents for any other ID are dropped in
     * handleIntent and CallUpdateReceiver.
     */
    private int callId = -1;
    /**
     * Decides whether END_CALL finishes the activity. It becomes false when an intent carries
     * AUTO_CLOSE false or a POPUP page is shown, and nothing sets it back to true.
     */
    private boolean autoClose = true;
    
    /**
     * Created only on API 21 and later, and null below, where proximityListener dims the screen
     * instead. Every use therefore checks it for null.
     */
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * Created unconditionally in onCreate. It is acquired while the call is connected and released
     * on pause or disconnect, but only while the screen is on.
     */
    private PowerManager.WakeLock partialWakeLock;
    /**
     * Set only below API 21 and unregistered in onDestroy.
     */
    private SensorEventListener proximityListener;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity
     * instance.
     */
    private BroadcastReceiver callReceiver;
    
	/**
	 * True while the POPUP dialog is showing, which stops a second dialog from being built. The
	 * dialog's cancel listener clears it.
	 */
	boolean popupShown = false;
	/**
	 * Set true by CONFIRMED or EARLY and false by INCOMING or DISCONNECTED. It gates wake-lock
	 * acquisition in onResume and hiding the content in the proximity listener.
	 */
	private boolean callConnected = false;
	/**
	 * Armed on every resume. The next update that carries PRESSED_SPEAKER pushes that value to
	 * AudioManager and clears it, so the speaker route is reapplied once per resume.
	 */
	private boolean speakerPending = false;
	/**
	 * Set by the END_CALL and CLOSING_CALL pages and saved in the instance state. Once true,
	 * onCreate, onRestoreInstanceState, onStart and onStop all finish the activity.
	 */
	private boolean callClosed = false;
	/**
	 * Ensures the ALARM page launches AlarmActivity at most once per activity instance.
	 */
	private boolean alarmStarted = false;
	/**
	 * True from onSaveInstanceState or onStop until onStart. It starts true. While it is set,
	 * handleIntent skips every fragment transaction, because committing after the state is saved
	 * throws IllegalStateException.
	 */
	private boolean stopped = true;

    // Constants:
    public enum CallPage {
        NONE(""),
        INCOMING(String.format("%s.incoming_view", canonicalClassName)),
        MAIN(String.format("%s.main_view", canonicalClassName)),
        PEER_VERIFICATION(String.format("%s.peer_verification_view", canonicalClassName)),
        DTMF(String.format("%s.dtmf_view", canonicalClassName)),
        ZRTP(String.format("%s.zrtp_view", canonicalClassName)),
        END_CALL(String.format("%s.end_call_view", canonicalClassName)),
        CLOSING_CALL(String.format("%s.closing_call_view", canonicalClassName)),
        ALARM(String.format("%s.alarm_view", canonicalClassName)),
        POPUP(String.format("%s.popup", canonicalClassName)),
        FORCE_FINISH(String.format("%s.force_finish", canonicalClassName));

        public final String key;

        private CallPage(String key) {
            this.key = key;
        }
        /**
         * Built once from values() in the static block. Enum constants exist before a static
         * initializer runs, so the map holds every page.
         */
        private static final Map<String, CallPage> pagesByKey = new ConcurrentHashMap<>(CallPage.values().length);
        static {
            for(CallPage page : CallPage.values()) {
                pagesByKey.put(page.key, page);
            }
        }

        /**
         * Never returns null. A null or unknown key gives NONE, which handleIntent then replaces
         * with currentPage, for example an unrecognised key while on DTMF keeps DTMF.
         */
        public static CallPage fromKey(String key) {
        	if (key == null) {
        		return NONE;
        	} else {
        		return pagesByKey.containsKey(key) ? pagesByKey.get(key) : NONE;
        	}
        }
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate and
     * onRestoreInstanceState.
     */
    public enum SavedStateKey {
        IS_CALL_CLOSED(String.format("%s.is_call_closed", canonicalClassName));

        final String key;

        private SavedStateKey(String key) {
            this.key = key;
        }
    }

    /**
     * Extra keys shared by launch intents, update broadcasts and fragment argument bundles.
     * CALL_ID is also the key fragments read from their arguments.
     */
    public enum IntentExtra {
        /** Integer ID associated with the call */
        CALL_ID(String.format("%s.call_id", canonicalClassName)),
        /** CallPage value for CallActivity */
        PAGE(String.format("%s.page", canonicalClassName)),
        /** Displays the name of the caller/callee */
        CALLERID_NAME(String.format("%s.callerid_name", canonicalClassName)),
        /** Displays the number of the caller/callee */
        CALLERID_NUMBER(String.format("%s.callerid_number", canonicalClassName)),
        /** Icon key for the call status (CallStatusIcon) */
        CALL_STATUS_ICON(String.format("%s.call_statusicon", canonicalClassName)),
        /** Text representation of the call status for the main content */
        CALL_STATUS_TEXT(String.format("%s.call_status", canonicalClassName)),
        /** Icon key for the SAS status (see SasStatus) */
        SAS_ICON(String.format("%s.sas_icon", canonicalClassName)),
        /** Text for the SAS field of the status bar */
        SAS_TEXT(String.format("%s.sas_text", canonicalClassName)),
        /** First word of the ZRTP verification code */
        SAS_TEXT1(String.format("%s.sas_text1", canonicalClassName)),
        /** Second word of the ZRTP verification code */
        SAS_TEXT2(String.format("%s.sas_text2", canonicalClassName)),
        /** Peer verification URL */
        PEER_URL(String.format("%s.peer_url", canonicalClassName)),
        /** Is the call timer active? (used in status bar) */
        CALL_TIMER_ACTIVE(String.format("%s.call_timer_active", canonicalClassName)),
        /** Time of call in seconds */
        CALL_TIMER(String.format("%s.call_timer", canonicalClassName)),
        /** Mute button enabled state (boolean) */
        ENABLED_MUTE(String.format("%s.enabled_mute", canonicalClassName)),
        /** DTMF button enabled state (boolean) */
        ENABLED_DTMF(String.format("%s.enabled_dtmf", canonicalClassName)),
        /** Speaker button enabled state (boolean) */
        ENABLED_SPEAKER(String.format("%s.enabled_speaker", canonicalClassName)),
        /** Call info button enabled state (boolean) */
        ENABLED_CALLINFO(String.format("%s.enabled_callinfo", canonicalClassName)),
        /** Hold button enabled state (boolean) */
        ENABLED_HOLD(String.format("%s.enabled_hold", canonicalClassName)),
        /** Hangup button enabled state (boolean) */
        ENABLED_HANGUP(String.format("%s.enabled_hangup", canonicalClassName)),
        /** Accept button enabled state (boolean) */
        ENABLED_ACCEPT(String.format("%s.enabled_accept", canonicalClassName)),
        /** Hold button pressed state (boolean) */
        PRESSED_HOLD(String.format("%s.pressed_hold", canonicalClassName)),
        /** Speaker button pressed state (boolean) */
        PRESSED_SPEAKER(String.format("%s.pressed_speaker", canonicalClassName)),
        /** Mute button pressed state (boolean) */
        PRESSED_MUTE(String.format("%s.pressed_mute", canonicalClassName)),
        /** Alert title (string) */
        ALERT_TITLE(String.format("%s.alert_title", canonicalClassName)),
        /** Alert message (string) */
        ALERT_MESSAGE(String.format("%s.alert_message", canonicalClassName)),
        /** ZRTP information for the peer endpoint */
        PEER_ENDPOINT(String.format("%s.peer_endpoint", canonicalClassName)),
        /** ZRTP information for the short authentication string type */
        SAS_TYPE(String.format("%s.sas_type", canonicalClassName)),
        /** ZRTP information for the cipher algorithm */ 
        CIPHER(String.format("%s.cipher", canonicalClassName)),
        /** ZRTP information for the hash algorithm */
        HASH(String.format("%s.hash", canonicalClassName)),
        /** ZRTP information for the key exchange algorithm */
        KEY_EXCHANGE(String.format("%s.key_exchange", canonicalClassName)),
        /** ZRTP information for the time the call has been secure */
        SECURE_SINCE(String.format("%s.secure_since", canonicalClassName)),
        /** ZRTP information for the SAS status */
        SAS_VERIFIED(String.format("%s.sas_verified", canonicalClassName)),
        /** ZRTP information for the AB verification status */
        AB_VERIFIED(String.format("%s.ab_verified", canonicalClassName)),
        /** ZRTP information for the SIGN verification status */
        SIGN_VERIFIED(String.format("%s.sign_verified", canonicalClassName)),
        /** Automatically close CallActivity when call ends? */
        AUTO_CLOSE(String.format("%s.auto_close", canonicalClassName)),
        /** Whether the alarm shows the icons explaining the SAS information (boolean) */
        SHOW_SAS_EXPLANATORY_ICONS(String.format("%s.show_sas_exp_icons", AlarmActivity.EXTRAS_PREFIX)),
        /**
         * Closes the constant list. The constant just above uses AlarmActivity.EXTRAS_PREFIX, so
         * it is not built from this class's prefix.
         */
        ;
        
        /**
         * The exact extra name that senders and readers must both use.
         */
        public final String key;
        private IntentExtra(String key) {
            this.key = key;
        }
    }
    
    /**
     * Chooses the drawable for the status-line icon. An unknown or missing key maps to NONE, which
     * clears the icon.
     */
    public enum CallStatusIcon {
        /** No icon */
        NONE(String.format("%s.call_status_none", canonicalClassName)),
        /** Call not secure */
        CALL_NOT_SECURE(String.format("%s.call_status_notsecure", canonicalClassName)),
        /** Call is secure */
        CALL_SECURE(String.format("%s.call_status_secure", canonicalClassName)),
        ;
        
        /**
         * Key-to-constant index, filled once in the static block that follows.
         */
        private static final Map<String, CallStatusIcon> statusByKey = new ConcurrentHashMap<>(CallStatusIcon.values().length);
        static {
            for (CallStatusIcon status : CallStatusIcon.values()) {
                statusByKey.put(status.key, status);
            }
        }
        
        /**
         * Null or unknown keys give NONE. handleIntent then clears the status icon rather than
         * leaving the old one.
         */
        public static CallStatusIcon fromKey(String key) {
            return key == null ? NONE : (statusByKey.containsKey(key) ? statusByKey.get(key) : NONE);
        }
        
        public final String key;
        private CallStatusIcon(String key) {
            this.key = key;
        }
    }
    
    /**
     * Colour of the SAS dot drawn by handleSasUpdate.
     */
    public enum SasStatus {
        /** No SAS icon */
        NONE(String.format("%s.sas_none", canonicalClassName)),
        /** Grey SAS icon */
        GREY(String.format("%s.sas_grey", canonicalClassName)),
        /** Red SAS icon */
        RED(String.format("%s.sas_red", canonicalClassName)),
        /** Green SAS icon */
        GREEN(String.format("%s.sas_green", canonicalClassName)),
        ;
        
        /**
         * Initial capacity matches the four constants. The map grows if more are added.
         */
        private static final Map<String, SasStatus> sasByKey = new ConcurrentHashMap<>(4);
        static {
            for(SasStatus status : values()) {
                sasByKey.put(status.key, status);
            }
        }
        /**
         * Null or unknown keys give NONE, which makes handleSasUpdate clear the dot.
         */
        public static SasStatus fromKey(String key) {
        	return key == null ? NONE : (sasByKey.containsKey(key) ? sasByKey.get(key) : NONE);
        }
        
        public final String key;
        private SasStatus(String key) {
            this.key = key;
        } 
    }
    
    /**
     * HangupAcceptFragment, BackHangupFragment and HangupFragment each inflate a button with this
     * ID, so it targets whichever of them is showing. On pages without one, for example ZRTP, the
     * lookup is null and nothing happens.
     */
    private void setHangupEnabled(boolean enabled) {
        ImageButton hangButton = (ImageButton) findViewById(R.id.callview_hangup_button);
        if(hangButton != null) hangButton.setEnabled(enabled);
    }

    // Activity Override Functions:
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and keeps the window off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Checks get() against null so that an absent key is not confused with false. finish()
        // does not stop onCreate, so the receiver and wake locks below are still created, and
        // onDestroy relies on them.
        if(savedInstanceState != null && savedInstanceState.get(SavedStateKey.IS_CALL_CLOSED.key) != null) {
            callClosed = savedInstanceState.getBoolean(SavedStateKey.IS_CALL_CLOSED.key);
            if(callClosed) {
                finish();
            }
        }
        // Has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_callview);
        
        // Register call status listener:
        IntentFilter intentFilter = new IntentFilter(UPDATE_VIEW_ACTION);
        // Stays registered while the activity is stopped, so updates keep arriving. handleIntent
        // uses stopped to skip fragment work in that state.
        callReceiver = new CallUpdateReceiver();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(callReceiver, intentFilter);

        // Init wake locks:
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Below API 21 proximity is handled by hand with a sensor listener. From API 21 a
        // PROXIMITY_SCREEN_OFF wake lock lets the system turn the screen off.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	        // Captured once, so that a far reading restores the brightness the window had when it
	        // was created.
	        final float originalBrightness = getWindow().getAttributes().screenBrightness;
	    	
	        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    	// Normal delay is enough because the listener only toggles visibility, flags and
	    	// brightness.
	    	Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	    	sensorManager.registerListener(proximityListener = new SensorEventListener() {
	    		
	    	    @Override
	    	    public void onSensorChanged(SensorEvent event) {
	    	    	// The window parameters are read fresh on every event and written back at the
	    	    	// end, so fullscreen and brightness follow the latest reading.
	    	    	Window window = CallActivity.this.getWindow();
	    	    	WindowManager.LayoutParams params = CallActivity.this.getWindow().getAttributes();
	    	  
	    	    	// The first child of android.R.id.content is the root inflated from
	    	    	// activity_callview, so hiding it hides the whole call screen.
	    	    	View actContentView = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content))
	    	    		    .getChildAt(0);

	    	        // The proximity sensor reports distance in values[0], and any value above zero
	    	        // counts as far. A covered sensor reporting 0 hides the content, and any
	    	        // positive reading shows it again.
	    	        if(event.values[0] > 0) {
	    	        	// show the content again
	    	        	params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	        	actContentView.setVisibility(View.VISIBLE);
	    	        	params.screenBrightness = originalBrightness;
	    	        } else {
	    	        	// While the call is not connected, a near reading changes nothing, and the
	    	        	// screen keeps the state from the last far reading.
	    	        	if(CallActivity.this.callConnected) {
	    	        	// hide the content and dim the screen
	    	            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    	        
	    	            actContentView.setVisibility(View.INVISIBLE);
	    	            // Brightness is a fraction of full scale, so 0.01f is almost off, not off.
	    	            params.screenBrightness = 0.01f;
	    	        	}
	    	        } 
	    	        // Applied on every event, even when the near branch changed nothing.
	    	        window.setAttributes(params);
	    	    }
	    	    @Override
	    	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    	    }
	    	}, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
        	// use SCREEN_OFF wakelock
        	proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, CallActivity.class.getCanonicalName());
        }
        
        // Keeps the CPU running while the screen is off. It is acquired only through
        // acquireWakeLocks.
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CallActivity.class.getCanonicalName());
    }

    @Override
    protected void onResume() {
        // Runs after onStart, so callId has already been bound from the launch intent when it
        // carried one.
        super.onResume();
        
        // apply the speaker state from the next update
        this.speakerPending = true;
        
        // request an immediate update from the call service
        Intent serviceIntent = new Intent(this, CallService.class);
        // The service is asked for a fresh state, and the answer comes back through
        // CallUpdateReceiver rather than as a return value.
        serviceIntent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
        serviceIntent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.REQUEST_UPDATE.action);
        getApplicationContext().startService(serviceIntent);
 
        // onPause may have released the locks, so they are taken again when resuming into a
        // connected call.
        if(callConnected) 
        	this.acquireWakeLocks();        
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Written before super, so the flag lands in the same bundle the platform saves.
        savedInstanceState.putBoolean(SavedStateKey.IS_CALL_CLOSED.key, this.callClosed);
        super.onSaveInstanceState(savedInstanceState);
        // Fragment commits are refused from here until onStart, because the state has already been
        // saved.
        this.stopped = true;
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	// This callback comes after onStart, so clearing stopped matches what onStart already did.
    	this.stopped = false;
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean returns false when the key is absent, so a bundle without it never finishes
        // the activity.
        this.callClosed = savedInstanceState.getBoolean(SavedStateKey.IS_CALL_CLOSED.key);
        if(this.callClosed) {
        	this.finish();
        }
    }
    
    /**
     * Wake locks are reference-counted by default. The isHeld checks keep each lock at one count,
     * so a single release frees it however many updates reported a connected call.
     */
    private void acquireWakeLocks()
    {
    	if (proximityWakeLock != null && !proximityWakeLock.isHeld())
    		proximityWakeLock.acquire();
    	
    	if (!partialWakeLock.isHeld())
    		partialWakeLock.acquire();
    }

    @Override
    protected void onDestroy() {
        // Deregister call status listener:
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callReceiver);
        // The sensor listener exists only below API 21. The wake locks may still be held when the
        // screen was off at the last pause, so they are released here whatever its state.
        if (proximityListener != null)
            ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(proximityListener);
        // The null check covers API levels below 21, where this lock is never created.
        if (proximityWakeLock != null && proximityWakeLock.isHeld())
            proximityWakeLock.release();
        if (partialWakeLock.isHeld())
            partialWakeLock.release();
        super.onDestroy();
    }

    /**
     * onPause leaves the locks held if the screen is already off, which is the case when proximity
     * turned it off.
     */
    @Override
    protected void onPause() {
        // release wake locks when going to the background
        this.releaseWakeLocks();
        super.onPause();
    }
    
    /**
     * isScreenOn is deprecated, which is why the warning is suppressed. It is still used below API
     * 20.
     */
    @SuppressWarnings("deprecation")
	private void releaseWakeLocks()
    {
    	PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20. Both branches release only while the screen is on, so
        // a lock held with the screen off stays until a later call finds it on, or until
        // onDestroy.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            if (powerManager.isScreenOn())
            {
            	if (proximityWakeLock != null && proximityWakeLock.isHeld())
            		proximityWakeLock.release();
            	
            	if (partialWakeLock.isHeld())
            		partialWakeLock.release();
            }
        } else {
        	if (powerManager.isInteractive())
        	{
        		if (proximityWakeLock != null && proximityWakeLock.isHeld())
            		proximityWakeLock.release();
        		
            	if (partialWakeLock.isHeld())
            		partialWakeLock.release();
        	}
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared before handleIntent below, so the replayed intent may commit fragments.
        this.stopped = false;
        // finish() only schedules the close, so the intent below is still handled.
        if(callClosed) {
            finish();
        }

        // This is the launch intent, or the latest broadcast that CallUpdateReceiver stored with
        // setIntent. A restart therefore replays the last known state of the call.
        Intent intent = this.getIntent();
        if(intent != null)
            this.handleIntent(intent);
    }

    @Override
    protected void onStop() {
    	// Set before super so that updates arriving while stopped skip fragment commits.
    	this.stopped = true;
        // A call closed while the activity was visible and not auto-closed finishes here once the
        // activity leaves the screen.
        if(callClosed) {
            finish();
        }
        super.onStop();
    }

    // Functions:
    private void handleIntent(Intent intent) {
        // Load call id:
        int eventCallId = intent.getIntExtra(IntentExtra.CALL_ID.key, -1);
        // This only ever turns autoClose off. A missing extra defaults to true and leaves the
        // field unchanged, so one intent with false keeps the activity open after END_CALL.
        if(!intent.getBooleanExtra(IntentExtra.AUTO_CLOSE.key, true)) {
            this.autoClose = false;
        }
        // Load page:
        CallPage page = CallPage.fromKey(intent.getStringExtra(IntentExtra.PAGE.key));
        // With no usable PAGE key the current page is re-run. Its fragments are not re-added
        // because currentPage matches, but its fields are refreshed. A status-only update while on
        // MAIN, for example, refreshes MAIN's buttons.
        if(page.equals(CallPage.NONE)) {
            page = this.currentPage;
        }

        // Logs the raw PAGE string, which may be null, not the resolved page.
        Log2.debug(simpleClassName, String.format("Received intent for call ID %d, show view %s",
            eventCallId, intent.getStringExtra(IntentExtra.PAGE.key)));
        
        // Handle Call ID:
        if(eventCallId == -1) {
            // Without a call ID, only FORCE_FINISH returns early. Any other page is processed with
            // callId left as it was.
            if(CallPage.FORCE_FINISH.equals(page)) {
                finish();
                return;
            }
        } else if(this.callId == -1) {
            // The first intent that carries an ID binds the activity to that call for its
            // lifetime.
            this.callId = eventCallId;
        } else if(this.callId != eventCallId) {
            // An intent for another call is dropped before any view, audio or wake-lock change.
            // Bound to 3 and receiving 7, the activity logs "3/7" and returns.
            Log2.debug(simpleClassName, String.format("mismatched call ID: %s/%s", this.callId, eventCallId));
            return;
        }

        // apply the pending speaker state once after resuming
        if (speakerPending)
        {
        	// speakerPending stays set until an intent actually carries PRESSED_SPEAKER. Updates
        	// without it leave the route alone and keep it pending.
        	if (intent.hasExtra(IntentExtra.PRESSED_SPEAKER.key))
        	{
        		boolean pressed = intent.getBooleanExtra(IntentExtra.PRESSED_SPEAKER.key, false /* default value */);
	        	AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
	        	// The communication mode is set before the speaker route on each application, so
	        	// the route applies to call audio.
	        	audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	        	audioManager.setSpeakerphoneOn(pressed);
	        	
	        	this.speakerPending = false;
        	}
        }
        
        // call status processor
        if (intent.hasExtra(IntentExtra.CALL_STATUS_TEXT.key))
        {
	    	// The same string is matched again below for the status text. Here only four states
	    	// change connectivity. Every other value leaves callConnected and the wake locks as
	    	// they were.
	    	Call.State state = Call.State.find(intent.getStringExtra(IntentExtra.CALL_STATUS_TEXT.key));
	    	switch (state)
	    	{
	    	// EARLY counts as connected as well as CONFIRMED, so wake locks and proximity dimming
	    	// start at the EARLY state.
	    	case CONFIRMED:
	    	case EARLY:
	    		this.callConnected = true;
	    		// acquire wake locks
	    		this.acquireWakeLocks();
	    		break;
	    	case INCOMING:
	    	// The locks are released only while the screen is on; see releaseWakeLocks.
	    	case DISCONNECTED:
	    		this.callConnected = false;
	    		// release wake locks
	            this.releaseWakeLocks();
	            break;
	    	default:break;
	    	}
        }
        
        // Update CallerID information:
        String extName = intent.getStringExtra(IntentExtra.CALLERID_NAME.key);
        String extNumber = intent.getStringExtra(IntentExtra.CALLERID_NUMBER.key);
        
        // skip the caller id update while the number is missing
        if(((extName == null || "".equals(extName)) && (extNumber == null || "".equals(extNumber))) ||
               ((extNumber == null || "".equals(extNumber)) && extName != null)) {
        } else {
            // Update names and numbers:
            TextView callerIdLabel = (TextView)findViewById(R.id.callview_callerid);
            if(callerIdLabel != null) {
                // Both colours come from the same colour resource. Name and number differ only in
                // the style passed to ColorSpan.
                int colorCallerName = this.getResources().getColor(R.color.callview_callerid_text);
                int colorCallerNumber = this.getResources().getColor(R.color.callview_callerid_text);
                // extNumber is non-empty in this branch, so the length is at least 1.
                int numberLength = extNumber.length();
                if(extName == null || "".equals(extName)) {
                    // With no name, the number alone is shown, and it is styled with the name
                    // style.
                    SpannableString number = new SpannableString(extNumber);
                    number.setSpan(new ColorSpan(getApplicationContext(), 
                        R.style.callview_callerid_name, colorCallerNumber), 0, numberLength, 
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    callerIdLabel.setText(number, TextView.BufferType.SPANNABLE);
                } else {
                    // Name and number are joined by one space. The name span covers 0 to n and the
                    // number span covers n+1 to n+1+length. "Desk" and "1001" give "Desk 1001",
                    // with spans 0–4 and 5–9 and the space left unstyled.
                    SpannableString callerIdText = new SpannableString(String.format("%s %s", extName, 
                        extNumber));
                    int spanPoint = extName.length();
                    callerIdText.setSpan(new ColorSpan(getApplicationContext(), 
                        R.style.callview_callerid_name, colorCallerName), 0, spanPoint, 
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    callerIdText.setSpan(new ColorSpan(getApplicationContext(), 
                        R.style.callview_callerid_number, colorCallerNumber), spanPoint+1,
                            spanPoint+1+numberLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    callerIdLabel.setText(callerIdText, TextView.BufferType.SPANNABLE);
                }
            }
        }

        // Update Status Line:
        ImageView callStatusIcon = (ImageView)findViewById(R.id.callview_call_status_icon);
        TextView callStatusText = (TextView)findViewById(R.id.callview_call_status_text);
        if(callStatusIcon != null && callStatusText != null) {
            // A missing icon extra keeps the previous icon. A present but unknown key clears it.
            if(intent.hasExtra(IntentExtra.CALL_STATUS_ICON.key)) {
                CallStatusIcon srcIcon = CallStatusIcon.fromKey(intent.getStringExtra(IntentExtra.CALL_STATUS_ICON.key));
                switch (srcIcon) {
                case CALL_NOT_SECURE:
                    callStatusIcon.setImageResource(R.drawable.call_status_not_secure);
                    break;
                case CALL_SECURE:
                    callStatusIcon.setImageResource(R.drawable.call_status_secure);
                    break;
                case NONE:
                default:
                    // A null drawable removes the icon entirely.
                    callStatusIcon.setImageDrawable(null);
                }
            }
            if(intent.hasExtra(IntentExtra.CALL_STATUS_TEXT.key)) {
                String statusText = intent.getStringExtra(IntentExtra.CALL_STATUS_TEXT.key);
                // The status string is first tried as a call state. Any value that is not one of
                // the six listed states goes to the default branch and is tried as a ZRTP protocol
                // event.
                Call.State state = Call.State.find(statusText);
                ZrtpProtocolEvent zrtpProtocolEvent = null;
                switch (state)
                {
                case CALLING:
                	callStatusText.setText(R.string.call_status_calling);
                	break;
                case INCOMING:
                	callStatusText.setText(R.string.call_status_incoming);
                	break;
                case EARLY:
                	callStatusText.setText(R.string.call_status_early);
                	break;
                case CONNECTING:
                	callStatusText.setText(R.string.call_status_connecting);
                	break;
                case CONFIRMED:
                	callStatusText.setText(R.string.call_status_confirmed);
                	break;
                case DISCONNECTED:
                	callStatusText.setText(R.string.call_status_disconnected);
                	break;
            	default:
            		zrtpProtocolEvent = ZrtpProtocolEvent.find(statusText);
            		switch (zrtpProtocolEvent)
            		{
            		case NO_ZRTP:
            			callStatusText.setText(R.string.call_zrtp_notsecure);
            			break;
            		case DISCOVERY:
            			callStatusText.setText(R.string.call_zrtp_discovery);
            			break;
            		case NEW_ENROLLMENT:
            		// These events leave the status text as it was.
            		case ALREADY_ENROLLED:
            		case SAS_RELAYED:
            			break;
            		case GOING_SECURE:
            			callStatusText.setText(R.string.call_zrtp_going_secure);
            			break;
            		case SECURE_TO_SERVER:
            			callStatusText.setText(R.string.call_zrtp_secure_to_server);
            			break;
            		case SECURE:
            			callStatusText.setText(R.string.call_zrtp_secure);
            			break;
            		default:
            			// Any other ZRTP event shows the raw status string unchanged.
            			callStatusText.setText(statusText);
            			break;
            		}
            		break;
                }
            }
        }

        // Update Content Area & Buttons:
        Log2.debug(simpleClassName, String.format("Show page %s", page.toString()));
        // Each page that owns fragments follows one pattern. Nothing happens while stopped.
        // Fragments are committed only when currentPage differs. The fields are refreshed on every
        // intent for that page.
        switch (page) {
            case INCOMING:
                // A stopped activity leaves currentPage untouched, so the fragments are added by
                // the next intent after onStart, such as the one replayed there.
                if(!stopped) {
                    // Check if the fragment has already been added (page or orientation change):
                    if(!this.currentPage.equals(CallPage.INCOMING)) {
                        FragmentManager manager = getFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        // Content and buttons are replaced in one transaction, so both change
                        // together.
                        transaction.replace(R.id.callview_content, new IncomingFragment());
    
                        Fragment hangButtonFragment = new HangupAcceptFragment();
                        Bundle fragArgs = new Bundle();
                        // The fragment gets the intent's CALL_ID, or -1 if it is absent, not
                        // this.callId.
                        fragArgs.putInt(IntentExtra.CALL_ID.key, intent.getIntExtra(IntentExtra.CALL_ID.key, -1));
                        hangButtonFragment.setArguments(fragArgs);
    
                        transaction.replace(R.id.callview_buttons, hangButtonFragment);
    
                        try {
                            // executePendingTransactions runs the commit synchronously, so the
                            // accept and hangup buttons exist for the findViewById calls below.
                            // currentPage is set even when the commit threw, so later intents for
                            // this page do not try again.
                            transaction.commit();
                            // Force the transaction to complete, so the buttons can be updated:
                            manager.executePendingTransactions();
                        } catch (java.lang.IllegalStateException e) {
                            Log2.error(simpleClassName, "ERROR: Unable to show Hangup/Accept buttons!");
                        }
                        this.currentPage = CallPage.INCOMING;
                    }
                    // Handle Button States:
                    if(intent.hasExtra(IntentExtra.ENABLED_HANGUP.key)) {
                        this.setHangupEnabled(intent.getBooleanExtra(IntentExtra.ENABLED_HANGUP.key, false));
                    }
                    // The accept button exists only in HangupAcceptFragment's layout. The null
                    // check covers a failed commit.
                    if(intent.hasExtra(IntentExtra.ENABLED_ACCEPT.key)) {
                        boolean enabled = intent.getBooleanExtra(IntentExtra.ENABLED_ACCEPT.key, false);
                        ImageButton acceptButton = (ImageButton)findViewById(R.id.callview_accept_button);
                        if(acceptButton != null) {
                            acceptButton.setEnabled(enabled);
                        }
                    }
                }
                break;
            case END_CALL:
                // callClosed is set even when autoClose keeps the activity open, so it still
                // finishes at the next onStop or recreation.
                this.callClosed = true;
                if(this.autoClose) {
                    finish();
                }
                break;
            case ALARM:
                // alarmStarted is set before launching, so repeated ALARM updates start
                // AlarmActivity only once.
                if(!this.alarmStarted) {
                    this.alarmStarted = true;
                    Intent alarmIntent = new Intent(this, AlarmActivity.class);
                    // ALERT_TITLE becomes the medium text and ALERT_MESSAGE the small text. The
                    // SAS-icons flag defaults to true when absent.
                    alarmIntent.putExtra(AlarmActivity.AlarmExtra.CALL_ID.key, intent.getIntExtra(IntentExtra.CALL_ID.key, -1));
                    alarmIntent.putExtra(AlarmActivity.AlarmExtra.MEDIUM_TEXT.key, intent.getStringExtra(IntentExtra.ALERT_TITLE.key));
                    alarmIntent.putExtra(AlarmActivity.AlarmExtra.SMALL_TEXT.key, intent.getStringExtra(IntentExtra.ALERT_MESSAGE.key));
                    alarmIntent.putExtra(AlarmActivity.AlarmExtra.SHOW_SAS_EXPLANATORY_ICONS.key, 
                        intent.getBooleanExtra(IntentExtra.SHOW_SAS_EXPLANATORY_ICONS.key, true));
                    startActivity(alarmIntent);
                    // The call screen closes right after handing over to AlarmActivity.
                    finish();
                }
                break;
            case PEER_VERIFICATION:
                if (!stopped) {
                    // Check if the fragment has already been added (page or orientation change):
                    if (!this.currentPage.equals(CallPage.PEER_VERIFICATION)) {
                        // Add page / buttons:
                        FragmentManager manager = this.getFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        VerificationFragment verificationFragment = new VerificationFragment();
                        transaction.replace(R.id.callview_content, verificationFragment);
                        Fragment sasMatchFragment = new SasMatchFragment();
                        Bundle fragArgs = new Bundle();
                        fragArgs.putInt(IntentExtra.CALL_ID.key, intent.getIntExtra(IntentExtra.CALL_ID.key, -1));
                        sasMatchFragment.setArguments(fragArgs);
                        transaction.replace(R.id.callview_buttons, sasMatchFragment);
                        // Unlike INCOMING, a failed commit here is ignored without logging.
                        try {
                            transaction.commit();
                            // Force the transaction to complete, so we can customize the fragment:
                            manager.executePendingTransactions();
                        } catch (java.lang.IllegalStateException e) {
                        }
                        this.currentPage = CallPage.PEER_VERIFICATION;
                    }
                    // Update fields:
                    if (intent.hasExtra(IntentExtra.PEER_URL.key)) {
                        String newVal = intent.getStringExtra(IntentExtra.PEER_URL.key);
                        TextView view = (TextView) findViewById(R.id.callview_verification_uri);
                        if (view != null && newVal != null) {
                            view.setText(newVal);
                        }
                    }
                    if (intent.hasExtra(IntentExtra.SAS_TEXT1.key)) {
                        String newVal = intent.getStringExtra(IntentExtra.SAS_TEXT1.key);
                        TextView view = (TextView) findViewById(R.id.callview_verification_sas1);
                        if (view != null && newVal != null) {
                            view.setText(newVal);
                        }
                    }
                    if (intent.hasExtra(IntentExtra.SAS_TEXT2.key)) {
                        String newVal = intent.getStringExtra(IntentExtra.SAS_TEXT2.key);
                        TextView view = (TextView) findViewById(R.id.callview_verification_sas2);
                        if (view != null && newVal != null) {
                            view.setText(newVal);
                        }
                    }
                }
                break;
            // Fills the info screen whose content is ZrtpInfoFragment and whose buttons are
            // BackUnverifyFragment.
            case ZRTP:
                if (!stopped) {
                    // Check if the fragment has already been added (page or orientation change):
                    if (!this.currentPage.equals(CallPage.ZRTP)) {
                        FragmentManager manager = this.getFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.replace(R.id.callview_content, new ZrtpInfoFragment());
                        Fragment backFragment = new BackUnverifyFragment();
                        Bundle fragArgs = new Bundle();
                        fragArgs.putInt(IntentExtra.CALL_ID.key, intent.getIntExtra(IntentExtra.CALL_ID.key, -1));
                        backFragment.setArguments(fragArgs);
                        transaction.replace(R.id.callview_buttons, backFragment);
                        try {
                            transaction.commit();
                            // Force the transaction to complete, so the buttons can be updated:
                            manager.executePendingTransactions();
                        } catch (java.lang.IllegalStateException e) {
                        }
                        this.currentPage = CallPage.ZRTP;
                    }
                    // Update ZRTP values:
                    if (intent.hasExtra(IntentExtra.PEER_ENDPOINT.key)) {
                        String newVal = intent.getStringExtra(IntentExtra.PEER_ENDPOINT.key);
                        if (newVal != null) {
                            ((TextView) findViewById(R.id.callview_info_peer_endpoint)).setText(newVal);
                        }
                    }
                    if (intent.hasExtra(IntentExtra.SAS_TYPE.key)) {
                        String newVal = intent.getStringExtra(IntentExtra.SAS_TYPE.key);
                        if (newVal != null) {
                            ((TextView) findViewById(R.id.callview_info_sas_type)).setText(newVal);
                        }
                    }
                    if (intent.hasExtra(IntentExtra.CIPHER.key)) {
                        String newVal = intent.getStringExtra(IntentExtra.CIPHER.key);
                        if (newVal != null) {
                            ((TextView) findViewById(R.id.callview_info_cipher)).setText(newVal);
                        }
                    }
                    if (intent.hasExtra(IntentExtra.HASH.key)) {
                        String newVal = intent.getStringExtra(IntentExtra.HASH.key);
                        if (newVal != null) {
                            ((TextView) findViewById(R.id.callview_info_hash)).setText(newVal);
                        }
                    }
                    if (intent.hasExtra(IntentExtra.KEY_EXCHANGE.key)) {
                        String newVal = intent.getStringExtra(IntentExtra.KEY_EXCHANGE.key);
                        if (newVal != null) {
                            ((TextView) findViewById(R.id.callview_info_key_exchange)).setText(newVal);
                        }
                    }
                    if (intent.hasExtra(IntentExtra.SECURE_SINCE.key)) {
                        String newVal = intent.getStringExtra(IntentExtra.SECURE_SINCE.key);
                        // The string resource is used as the format, with newVal as its single
                        // argument.
                        if (newVal != null) {
                            ((TextView) findViewById(R.id.callview_info_secure_since)).setText(
                                String.format(getString(R.string.call_info_secure_since), newVal));
                        }
                    }
                    // If any one of the three flags is present, all three icons are redrawn, and a
                    // missing flag reads as false and shows grey. Only SAS_VERIFIED=true, for
                    // example, gives a coloured SAS icon and grey AB and SIGN icons.
                    Bundle extras = intent.getExtras();
                    if (extras.containsKey(IntentExtra.AB_VERIFIED.key) || 
                            extras.containsKey(IntentExtra.SAS_VERIFIED.key) || 
                            extras.containsKey(IntentExtra.SIGN_VERIFIED.key)) {
                        ((ImageView)findViewById(R.id.call_info_ab_status)).setImageDrawable(
                            getResources().getDrawable(intent.getBooleanExtra(IntentExtra.AB_VERIFIED.key, false) ? 
                             R.drawable.call_info_ab : R.drawable.call_info_ab_grey));
                        ((ImageView)findViewById(R.id.call_info_sas_status)).setImageDrawable(
                            getResources().getDrawable(intent.getBooleanExtra(IntentExtra.SAS_VERIFIED.key, false) ? 
                             R.drawable.call_info_sas : R.drawable.call_info_sas_grey));
                        ((ImageView)findViewById(R.id.call_info_sign_status)).setImageDrawable(
                            getResources().getDrawable(intent.getBooleanExtra(IntentExtra.SIGN_VERIFIED.key, false) ? 
                             R.drawable.call_info_sign : R.drawable.call_info_sign_grey));
                    }
                }
                break;
            case CLOSING_CALL:
                // Set before the stopped check, so a stopped activity still finishes at its next
                // onStart.
                this.callClosed = true;
                if (!stopped) {
                    // Check if the fragment has already been added (page or orientation change):
                    if (!this.currentPage.equals(CallPage.CLOSING_CALL)) {
                        FragmentManager manager = getFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.replace(R.id.callview_content, new ContentHeaderFragment());
                        Fragment closeFragment = new CloseButtonFragment();
                        Bundle fragArgs = new Bundle();
                        fragArgs.putInt(IntentExtra.CALL_ID.key, intent.getIntExtra(IntentExtra.CALL_ID.key, -1));
                        closeFragment.setArguments(fragArgs);
                        transaction.replace(R.id.callview_buttons, closeFragment);
                        try {
                            transaction.commit();
                            // Force the transaction to complete, so the buttons can be updated:
                            manager.executePendingTransactions();
                        } catch (java.lang.IllegalStateException e) {
                        }
                        this.currentPage = CallPage.CLOSING_CALL;
                    }
                    // Update SAS:
                    this.handleSasUpdate(intent);
                }
                break;
            case DTMF:
                // The keypad needs its listener wired after the fragments exist, which is why the
                // setup is inside the try, after executing the transaction.
                if (!stopped) {
                    if (!this.currentPage.equals(CallPage.DTMF)) {
                        // Check if the fragment has already been added (page or orientation change):
                        FragmentManager manager = this.getFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        final DtmfFragment dtmfFragment = new DtmfFragment();
                        transaction.replace(R.id.callview_content, dtmfFragment);
                        Fragment backFragment = new BackHangupFragment();
                        Bundle fragArgs = new Bundle();
                        fragArgs.putInt(IntentExtra.CALL_ID.key, intent.getIntExtra(IntentExtra.CALL_ID.key, -1));
                        backFragment.setArguments(fragArgs);
                        // The same argument bundle goes to both fragments. The key listener reads
                        // CALL_ID back from DtmfFragment's arguments.
                        dtmfFragment.setArguments(fragArgs);
                        transaction.replace(R.id.callview_buttons, backFragment);
                        try {
                            transaction.commit();
                            // Force the transaction to complete, so we can get the keypad fragment:
                            manager.executePendingTransactions();
                            // getView() is non-null only once the transaction has run
                            // DtmfFragment's onCreateView.
                            View dtmfView = dtmfFragment.getView();
                            if(dtmfView != null) {
                                // Set up the keypad specifics:
                                final ImageView dialpadTop = (ImageView)dtmfView.findViewById(R.id.dialpad_top);
                                final ImageView dialpadTopBg = (ImageView)dtmfView.findViewById(R.id.dialpad_top_bg);
                                final TextView dialedNumbers = (TextView)dtmfView.findViewById(R.id.dialpad_numberText);
                                // Set up keypad listener:
                                dtmfFragment.dialpad.listener = new PhoneKeypadFragment.KeypadListener() {
                                    @Override
                                    public void onKeyPressed(String digit) {
                                        // Handle display:
                                        dialpadTop.setVisibility(View.INVISIBLE);
                                        dialpadTopBg.setVisibility(View.VISIBLE);
                                        dialedNumbers.setVisibility(View.VISIBLE);
                                        // Each press appends to the shown digits, so "12" followed
                                        // by "3" becomes "123".
                                        dialedNumbers.setText(String.format("%s%s", dialedNumbers.getText().toString(), digit));
                                        // Send DTMF to the call service:
                                        Intent intent = new Intent(dtmfFragment.getActivity(), CallService.class);
                                        intent.putExtra(CallService.ExtraKey.CALL_ID.key, 
                                            dtmfFragment.getArguments().getInt(IntentExtra.CALL_ID.key));
                                        intent.putExtra(CallService.ExtraKey.EVENT.key, 
                                            CallService.ServiceAction.GENERATE_DTMF.action);
                                        intent.putExtra(CallService.ExtraKey.DTMF_DIGIT.key, 
                                            CallService.DtmfDigit.fromDigit(digit).name());
                                        dtmfFragment.getActivity().getApplicationContext().startService(intent);
                                    }
                                };
                                // Keep the dialed digits on one line by dropping the oldest ones:
                                dialedNumbers.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // Drops the oldest digit while the text wraps, so the most
                                        // recent digits stay visible.
                                        while (dialedNumbers.getLineCount() > 1) {
                                            String text = dialedNumbers.getText().toString();
                                            dialedNumbers.setText(text.substring(1));
                                        }
                                    }
                                });
                            }
                        } catch(java.lang.IllegalStateException e) {
                        }
                        // Set even when the view was null or the commit threw, so the keypad
                        // wiring is not retried for this page.
                        this.currentPage = CallPage.DTMF;
                    }
                }
                break;
            case POPUP:
                // Keep the activity open after the call ends while the popup is used.
                if(!popupShown) {
                    // The popup alone turns auto-close off, so an END_CALL arriving while it is up
                    // does not finish the activity.
                    this.autoClose = false;
                    // Setup Dialog:
                    String title = intent.getStringExtra(IntentExtra.ALERT_TITLE.key);
                    String message = intent.getStringExtra(IntentExtra.ALERT_MESSAGE.key);
                    AlertDialog.Builder builder = new AlertDialog.Builder(CallActivity.this);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    // The button cancels the dialog, which fires the cancel listener and clears
                    // popupShown. Cancelling any other way resets it too.
                    builder.setNeutralButton(R.string.call_alert_dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                              dialog.dismiss();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                      		  CallActivity.this.popupShown = false;
                        }
                    });
                    // Set before show(), so any POPUP intent that arrives while the dialog is up
                    // is ignored.
                    popupShown = true;
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
            case FORCE_FINISH:
                // Reached when the intent carries a call ID. The ID-less FORCE_FINISH returned
                // earlier.
                this.finish();
                break;
            case MAIN:
            // A launch intent without a PAGE extra, handled while currentPage is still NONE, also
            // lands here and builds the main screen.
            default:
                if (!stopped) {
                    // Load main call interactivity buttons and content:
                    // Check if the fragment has already been added (page or orientation change):
                    if (!this.currentPage.equals(CallPage.MAIN)) {
                        FragmentManager manager = this.getFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        Fragment mainFragment = new MainFragment();
                        // Each fragment gets its own argument bundle, unlike the DTMF page, which
                        // shares one.
                        Bundle fragArgs = new Bundle();
                        fragArgs.putInt(IntentExtra.CALL_ID.key, intent.getIntExtra(IntentExtra.CALL_ID.key, -1));
                        mainFragment.setArguments(fragArgs);
                        transaction.replace(R.id.callview_content, mainFragment);
                        Fragment hangFragment = new HangupFragment();
                        Bundle hangFragArgs = new Bundle();
                        hangFragArgs.putInt(IntentExtra.CALL_ID.key, intent.getIntExtra(IntentExtra.CALL_ID.key, -1));
                        hangFragment.setArguments(hangFragArgs);
                        transaction.replace(R.id.callview_buttons, hangFragment);
                        try {
                            transaction.commit();
                            // Force the transaction to complete, so the buttons can be updated:
                            manager.executePendingTransactions();
                        } catch (java.lang.IllegalStateException e) {
                        }
                        this.currentPage = CallPage.MAIN;
                    }

                    // Update SAS:
                    this.handleSasUpdate(intent);
                    // Update buttons:
                    if(intent.hasExtra(IntentExtra.ENABLED_MUTE.key)) {
                        boolean enabled = intent.getBooleanExtra(IntentExtra.ENABLED_MUTE.key, false);
                        // The main-page buttons are used without null checks, so the MAIN
                        // fragments must already be committed. A failed commit would leave them
                        // missing.
                        EtaToggleButton mute = (EtaToggleButton)findViewById(R.id.callview_mute); 
                        mute.setEnabled(enabled); 
                    }
                    if(intent.hasExtra(IntentExtra.PRESSED_MUTE.key)) {
                        boolean pressed = intent.getBooleanExtra(IntentExtra.PRESSED_MUTE.key, false);
                        ((EtaToggleButton)findViewById(R.id.callview_mute)).setPressed(pressed); 
                    }
                    if(intent.hasExtra(IntentExtra.ENABLED_DTMF.key)) {
                        boolean enabled = intent.getBooleanExtra(IntentExtra.ENABLED_DTMF.key, false);
                        ((EtaButton)findViewById(R.id.callview_dtmf)).setEnabled(enabled);
                    }
                    if(intent.hasExtra(IntentExtra.ENABLED_SPEAKER.key)) {
                        boolean enabled = intent.getBooleanExtra(IntentExtra.ENABLED_SPEAKER.key, false);
                        ((EtaToggleButton)findViewById(R.id.callview_speaker)).setEnabled(enabled); 
                    }
                    if(intent.hasExtra(IntentExtra.PRESSED_SPEAKER.key)) {
                        boolean pressed = intent.getBooleanExtra(IntentExtra.PRESSED_SPEAKER.key, false);
                        ((EtaToggleButton)findViewById(R.id.callview_speaker)).setPressed(pressed);
                    }
                    if(intent.hasExtra(IntentExtra.ENABLED_CALLINFO.key)) {
                        boolean enabled = intent.getBooleanExtra(IntentExtra.ENABLED_CALLINFO.key, false);
                        ((EtaButton)findViewById(R.id.callview_info)).setEnabled(enabled);
                    }
                    if(intent.hasExtra(IntentExtra.ENABLED_HOLD.key)) {
                        boolean enabled = intent.getBooleanExtra(IntentExtra.ENABLED_HOLD.key, false);
                        ((EtaToggleButton)findViewById(R.id.callview_hold)).setEnabled(enabled);
                    }
                    if(intent.hasExtra(IntentExtra.PRESSED_HOLD.key)) {
                        boolean pressed = intent.getBooleanExtra(IntentExtra.PRESSED_HOLD.key, false);
                        ((EtaToggleButton)findViewById(R.id.callview_hold)).setPressed(pressed);
                    }
                    if(intent.hasExtra(IntentExtra.ENABLED_HANGUP.key)) {
                        boolean enabled = intent.getBooleanExtra(IntentExtra.ENABLED_HANGUP.key, false);
                        this.setHangupEnabled(enabled);
                    }
                    // Load the close button (if required):
                    if(!intent.getBooleanExtra(IntentExtra.AUTO_CLOSE.key, true)) {
                        FragmentManager manager = this.getFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        Fragment closeFragment = new CloseButtonFragment();
                        Bundle fragArgs = new Bundle();
                        fragArgs.putInt(IntentExtra.CALL_ID.key, intent.getIntExtra(IntentExtra.CALL_ID.key, -1));
                        closeFragment.setArguments(fragArgs);
                        transaction.replace(R.id.callview_buttons, closeFragment);
                        try {
                            transaction.commit();
                            // Force the transaction to complete, so the button can be updated:
                            manager.executePendingTransactions();
                        } catch (java.lang.IllegalStateException e) {
                        }
                    }
                }
                break;
        }
    }

    private void handleSasUpdate(Intent intent) {
        // Each view is updated only if it exists and its extra is present, so the method works on
        // any page that has some of these views.
        ImageView sasIcon = (ImageView)findViewById(R.id.callview_sas_icon);
        TextView sasText = (TextView)findViewById(R.id.callview_sas_text);
        TextView callTimer = (TextView)findViewById(R.id.callview_call_timer);
        if(sasIcon != null && intent.hasExtra(IntentExtra.SAS_ICON.key)) {
            // A present but unknown key clears the dot, and a missing key keeps the old one.
            SasStatus sasFlag = SasStatus.fromKey(intent.getStringExtra(IntentExtra.SAS_ICON.key));
            switch (sasFlag) {
            case GREEN:
                sasIcon.setImageResource(R.drawable.green_dot);
                break;
            case GREY:
                sasIcon.setImageResource(R.drawable.gray_dot);
                break;
            case RED:
                sasIcon.setImageResource(R.drawable.red_dot);
                break;
            case NONE:
            default:
                sasIcon.setImageDrawable(null);
            }
        } 
        if(sasText != null && intent.hasExtra(IntentExtra.SAS_TEXT.key)) {
            sasText.setText(intent.getStringExtra(IntentExtra.SAS_TEXT.key));
        }
        // The timer changes only when CALL_TIMER is present and CALL_TIMER_ACTIVE is true. A
        // missing active flag counts as false and leaves the old text.
        if(callTimer != null && intent.hasExtra(IntentExtra.CALL_TIMER.key) && 
                    intent.getBooleanExtra(IntentExtra.CALL_TIMER_ACTIVE.key, false)) {
            // For 3725 seconds: 3725 % 60 = 5, (3725 % 3600) / 60 = 2.08, floored to 2, and 3725 /
            // 3600 floors to 1, giving "1:02:05". 125 seconds gives "02:05".
            long secondsTotal = intent.getLongExtra(IntentExtra.CALL_TIMER.key, 0);
            long seconds = secondsTotal % 60;
            long minutes = (long) Math.floor(((secondsTotal % 3600) / 60.0));
            long hours = (long) Math.floor(secondsTotal / 3600.0);
            // Below an hour the format is two-digit minutes:seconds. From an hour on, hours are
            // unpadded.
            if(hours == 0) {
                callTimer.setText(String.format("%02d:%02d", minutes, seconds));
            } else {
                callTimer.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
            }
        }
    }

    /**
     * Empty, so the back key cannot leave the call screen. Leaving goes through the fragment
     * buttons or finish().
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed here and returns true without navigating.
        switch (item.getItemId()) {
        /* Consume the home button */
        case android.R.id.home:
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Receivers (registered with LocalBroadcastManager):
    private final class CallUpdateReceiver extends BroadcastReceiver {
        /**
         * LocalBroadcastManager delivers on the main thread, so handleIntent can touch views.
         * Broadcasts without CALL_ID are logged and dropped, so an ID-less FORCE_FINISH never
         * arrives this way.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(IntentExtra.CALL_ID.key)) {
                // only handle updates for this activity's call
                int intentCallId = intent.getIntExtra(IntentExtra.CALL_ID.key, -1);
                // Until the launch intent has bound callId, only a broadcast that explicitly
                // carries -1 matches.
                if (callId == intentCallId) {
                    handleIntent(intent);
                    // Stored after handling, so the next onStart replays this update from
                    // getIntent().
                    setIntent(intent); // keep the latest update as the activity's intent
                }
            } else {
            	Log2.error(simpleClassName, "Intent didn't contain a call id!");
            }
        }
    }

    // Page Fragments:
    public static final class IncomingFragment extends Fragment {
        /**
         * Content only, with no listeners. Accept and hangup live in HangupAcceptFragment.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_callview_content_incoming, container, false);
        }
    }

    /**
     * A static nested class receiving its call ID through arguments, as the framework requires of
     * fragments it can recreate.
     */
    public static final class MainFragment extends Fragment {
        /**
         * -1 when the arguments lack CALL_ID. It stays 0 if there are no arguments at all.
         */
        private int callId;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = this.getArguments();
            if(args != null) {
                this.callId = args.getInt(IntentExtra.CALL_ID.key, -1);
            }
            View fragmentView = inflater.inflate(R.layout.fragment_callview_content_main, container, false);
            // Set up mute / dtmf / speaker / info / hold listeners:
            final EtaToggleButton mute = ((EtaToggleButton)fragmentView.findViewById(R.id.callview_mute));
            // Every control starts disabled, and only the ENABLED_* extras in handleIntent's MAIN
            // branch turn them on.
            mute.setEnabled(false);
            final RelativeLayout dtmf = ((RelativeLayout)fragmentView.findViewById(R.id.callview_dtmf));
            dtmf.setEnabled(false);
            final EtaToggleButton speaker = ((EtaToggleButton)fragmentView.findViewById(R.id.callview_speaker));
            speaker.setEnabled(false);
            final EtaButton info = ((EtaButton)fragmentView.findViewById(R.id.callview_info));
            info.setEnabled(false);
            final EtaToggleButton hold = ((EtaToggleButton)fragmentView.findViewById(R.id.callview_hold));
            hold.setEnabled(false);
            // Set up listeners for the disabled buttons:
            mute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each control sends a single CallService event. The pressed states on screen
                    // are set by later updates carrying PRESSED_* extras.
                    Intent intent = new Intent(MainFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_TOGGLE_MUTE.action);
                    MainFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            // DTMF is found here as a RelativeLayout. The click only sends USER_DTMF and does not
            // change the page itself.
            dtmf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_DTMF.action);
                    MainFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            speaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_TOGGLE_SPEAKER.action);
                    MainFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_ZRTP_INFO.action);
                    MainFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            hold.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled around the request, then enabled again in the same handler, since
                    // startService returns without waiting for the service.
                    hold.setEnabled(false);
                    Intent intent = new Intent(MainFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_TOGGLE_HOLD.action);
                    MainFragment.this.getActivity().getApplicationContext().startService(intent);
                    hold.setEnabled(true);
                }
            });
            return fragmentView;
        }
    }
    /**
     * Static header content shown on the closing page. It has no arguments and no listeners.
     */
    public static final class ContentHeaderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_callview_content_header, container, false);
        }
    }
    /**
     * Content of the PEER_VERIFICATION page. handleIntent writes the peer URL and both SAS words
     * into it.
     */
    public static final class VerificationFragment extends Fragment {
        /**
         * Shrinks the text by 1 px on each layout pass while it wraps. The unit is pixels, and each
         * resize triggers another pass, so 40 px text steps 39, 38 and so on until it fits on one
         * line. The listener stays attached, so the size never grows back.
         */
        private void shrinkTextOnOverflow(final TextView verificationText) {
            verificationText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(verificationText.getLineCount() > 1) {
                        verificationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, verificationText.getTextSize() - 1);
                    }
                }
            });
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Shrink listeners are attached to the three fields that handleIntent fills for this
            // page.
            View fragmentView = inflater.inflate(R.layout.fragment_callview_verification, container, false);
            // Ensure that the text does not overflow:
            TextView verificationText = (TextView)fragmentView.findViewById(R.id.callview_verification_uri);
            this.shrinkTextOnOverflow(verificationText);
            verificationText = (TextView)fragmentView.findViewById(R.id.callview_verification_sas1);
            this.shrinkTextOnOverflow(verificationText);
            verificationText = (TextView)fragmentView.findViewById(R.id.callview_verification_sas2);
            this.shrinkTextOnOverflow(verificationText);
            return fragmentView;
        }
    }
    /**
     * Content of the ZRTP page. Its value views are filled by handleIntent's ZRTP branch.
     */
    public static final class ZrtpInfoFragment extends Fragment {
        /**
         * Same one-pixel-per-layout shrinking as in VerificationFragment. Each call attaches its
         * own listener.
         */
        private void shrinkTextOnOverflow(final TextView verificationText) {
            verificationText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(verificationText.getLineCount() > 1) {
                        verificationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, verificationText.getTextSize() - 1);
                    }
                }
            });
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Labels (the _text views) and values are shrunk separately, so a row's label and
            // value can end at different sizes.
            View fragmentView = inflater.inflate(R.layout.fragment_callview_zrtpinfo, container, false);
            // Ensure the text does not overflow:  
            TextView verificationText = (TextView)fragmentView.findViewById(R.id.callview_info_peer_endpoint_text);
            this.shrinkTextOnOverflow(verificationText);
            verificationText = (TextView)fragmentView.findViewById(R.id.callview_info_peer_endpoint);
            this.shrinkTextOnOverflow(verificationText);
            verificationText = (TextView)fragmentView.findViewById(R.id.callview_info_sas_type_text);
            this.shrinkTextOnOverflow(verificationText);
            verificationText = (TextView)fragmentView.findViewById(R.id.callview_info_sas_type);
            this.shrinkTextOnOverflow(verificationText);
            verificationText = (TextView)fragmentView.findViewById(R.id.callview_info_cipher_text);
            this.shrinkTextOnOverflow(verificationText);
            verificationText = (TextView)fragmentView.findViewById(R.id.callview_info_cipher);
            this.shrinkTextOnOverflow(verificationText);
            verificationText = (TextView)fragmentView.findViewById(R.id.callview_info_hash_text);
            this.shrinkTextOnOverflow(verificationText);
            verificationText = (TextView)fragmentView.findViewById(R.id.callview_info_hash);
            this.shrinkTextOnOverflow(verificationText);
            verificationText = (TextView)fragmentView.findViewById(R.id.callview_info_key_exchange_text);
            this.shrinkTextOnOverflow(verificationText);
            verificationText = (TextView)fragmentView.findViewById(R.id.callview_info_key_exchange);
            this.shrinkTextOnOverflow(verificationText);
            verificationText = (TextView)fragmentView.findViewById(R.id.callview_info_secure_since);
            this.shrinkTextOnOverflow(verificationText);
            return fragmentView;
        }
    }
    public static final class DtmfFragment extends Fragment {
        /**
         * Package-private so that CallActivity can set the keypad listener after the transaction
         * has run.
         */
        PhoneKeypadFragment dialpad; 
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View fragmentView = inflater.inflate(R.layout.fragment_callview_dtmf, container, false);
            // Assigned before committing, so the field is usable as soon as onCreateView returns.
            this.dialpad = new PhoneKeypadFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.dialpad_keypad_fragment, this.dialpad);
            // commit() only schedules the keypad transaction. The container inside fragmentView is
            // looked up when it executes, after this view is returned.
            transaction.commit();
            return fragmentView;
        }
    }
    public static final class CloseButtonFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View fragmentView = inflater.inflate(R.layout.fragment_callview_button_close, container, false);
            Button closeButton = (Button)fragmentView.findViewById(R.id.callview_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes the hosting activity directly. No event is sent to CallService.
                    CloseButtonFragment.this.getActivity().finish();
                }
            });
            return fragmentView;
        }
    }

    // Button Fragments:
    public static final class HangupAcceptFragment extends Fragment {
        /**
         * Read from the arguments in onCreateView and used by both click handlers.
         */
        private int callId;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = this.getArguments();
            if(args != null) {
                this.callId = args.getInt(IntentExtra.CALL_ID.key, -1);
            }
            View fragmentView = inflater.inflate(R.layout.fragment_callview_buttons_hangup_accept, container, false);
            ImageButton hangupButton = (ImageButton)fragmentView.findViewById(R.id.callview_hangup_button);
            hangupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HangupAcceptFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    // Hangup on the incoming page sends USER_DEFLECT. The other hangup buttons
                    // send USER_HANGUP.
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_DEFLECT.action);
                    HangupAcceptFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            //Accept button
            ImageButton acceptButton = (ImageButton)fragmentView.findViewById(R.id.callview_accept_button);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HangupAcceptFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    // Accepting only notifies the service. The page change to MAIN comes with a
                    // later update.
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_ACCEPT.action);
                    HangupAcceptFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            return fragmentView;
        }
    }
    public static final class BackHangupFragment extends Fragment {
        /**
         * Buttons for the DTMF page.
         */
        private int callId;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = this.getArguments();
            if(args != null) {
                this.callId = args.getInt(IntentExtra.CALL_ID.key, -1);
            }
            View fragmentView = inflater.inflate(R.layout.fragment_callview_buttons_backhangup, container, false);
            ImageButton backButton = (ImageButton) fragmentView.findViewById(R.id.callview_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BackHangupFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    // Back only asks the service. This fragment does not switch the page itself.
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_BACK_TO_MAIN.action);
                    BackHangupFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            ImageButton hangupButton = (ImageButton) fragmentView.findViewById(R.id.callview_hangup_button);
            hangupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BackHangupFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_HANGUP.action);
                    BackHangupFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            return fragmentView;
        }
    }
    public static final class BackUnverifyFragment extends Fragment {
        /**
         * Buttons for the ZRTP info page.
         */
        private int callId;
        /**
         * Same shrinking rule as the text fields, applied to a button's label.
         */
        private void shrinkTextOnOverflow(final Button button) {
            button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(button.getLineCount() > 1) {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() - 1);
                    }
                }
            });
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = this.getArguments();
            if(args != null) {
                this.callId = args.getInt(IntentExtra.CALL_ID.key, -1);
            }
            View fragmentView = inflater.inflate(R.layout.fragment_callview_buttons_backunverify, container, false);
            Button back = (Button) fragmentView.findViewById(R.id.callview_back_button);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BackUnverifyFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_BACK_TO_MAIN.action);
                    BackUnverifyFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            this.shrinkTextOnOverflow(back);
            Button unverify = (Button) fragmentView.findViewById(R.id.callview_unverify_button);
            unverify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Send unverify trigger:
                    Intent intent = new Intent(BackUnverifyFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_SAS_UNVERIFY.action);
                    BackUnverifyFragment.this.getActivity().getApplicationContext().startService(intent);
                    // Send back trigger:
                    intent = new Intent(BackUnverifyFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_BACK_TO_MAIN.action);
                    BackUnverifyFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            this.shrinkTextOnOverflow(unverify);
            return fragmentView;
        }
    }
    /**
     * Single hangup button for the MAIN page. It sends USER_HANGUP.
     */
    public static final class HangupFragment extends Fragment {
        private int callId;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = this.getArguments();
            if(args != null) {
                this.callId = args.getInt(IntentExtra.CALL_ID.key, -1);
            }
            View fragmentView = inflater.inflate(R.layout.fragment_callview_buttons_hangup, container, false);
            ImageButton hangupButton = (ImageButton)fragmentView.findViewById(R.id.callview_hangup_button);
            hangupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HangupFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_HANGUP.action);
                    HangupFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            return fragmentView;
        }
    }
    /**
     * Buttons for the PEER_VERIFICATION page. They report whether the SAS words matched.
     */
    public static final class SasMatchFragment extends Fragment {
        private int callId;
        private void shrinkTextOnOverflow(final Button button) {
            button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(button.getLineCount() > 1) {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() - 1);
                    }
                }
            });
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = this.getArguments();
            if(args != null) {
                this.callId = args.getInt(IntentExtra.CALL_ID.key, -1);
            }
            View fragmentView = inflater.inflate(R.layout.fragment_callview_buttons_dontmatch_match, container, false);
            Button dontMatch = (Button)fragmentView.findViewById(R.id.callview_nomatch_button);
            dontMatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SasMatchFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    // "Don't match" sends USER_SAS_NOMATCH. The result is shown through later
                    // updates, not by this fragment.
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_SAS_NOMATCH.action);
                    SasMatchFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            this.shrinkTextOnOverflow(dontMatch);
            Button match = (Button)fragmentView.findViewById(R.id.callview_match_button);
            match.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SasMatchFragment.this.getActivity(), CallService.class);
                    intent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                    // "Match" sends USER_SAS_MATCH with the call ID read from the arguments.
                    intent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_SAS_MATCH.action);
                    SasMatchFragment.this.getActivity().getApplicationContext().startService(intent);
                }
            });
            this.shrinkTextOnOverflow(match);
            return fragmentView;
        }
    }
}
