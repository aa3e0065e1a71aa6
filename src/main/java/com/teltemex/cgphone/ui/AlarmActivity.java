/*
 * Full-screen alert for a call, configured entirely from the intent that launches it. The extras
 * named by AlarmExtra supply the call id, two lines of text and whether the SAS icons show. Its
 * one button asks CallService to hang up that call with the USER_HANGUP action and then closes the
 * alert.
 */
package com.teltemex.cgphone.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.calls.CallService;

public class AlarmActivity extends Activity {
    public enum AlarmExtra {
        /**
         * Each key is the class's canonical name plus a suffix, so CALL_ID is
         * "com.teltemex.cgphone.ui.AlarmActivity.call_id"; senders must use these keys.
         */
        CALL_ID(String.format("%s.call_id", EXTRAS_PREFIX)),
        SMALL_TEXT(String.format("%s.small_text", EXTRAS_PREFIX)),
        MEDIUM_TEXT(String.format("%s.medium_text", EXTRAS_PREFIX)),
        SHOW_SAS_EXPLANATORY_ICONS(String.format("%s.show_sas_exp_icons", EXTRAS_PREFIX));

        final String key;

        AlarmExtra(final String key) {
            this.key = key;
        }
    }
    public  static final String EXTRAS_PREFIX = AlarmActivity.class.getCanonicalName();

    /**
     * Stays -1 when the intent carries no call id, and that -1 is then what the hangup request
     * sends.
     */
    private int callId = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Window features must be requested before setContentView, which is why this call comes
        // before it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alarmview);

        final Intent i             = getIntent();
        this.callId                = i.getIntExtra(AlarmExtra.CALL_ID.key, -1);
        final TextView medium      = (TextView) findViewById(R.id.alarmview_medium_text);
        medium.setText(i.getStringExtra(AlarmExtra.MEDIUM_TEXT.key));
        final TextView small       = (TextView) findViewById(R.id.alarmview_small_text);
        final String smallText     = i.getStringExtra(AlarmExtra.SMALL_TEXT.key);
        small.setText(smallText);

        final ImageView sasImage   = (ImageView) findViewById(R.id.alarmview_sas_icons);
        // The icons are shown unless the sender explicitly passes false.
        final boolean showSasIcons = i.getBooleanExtra(
                AlarmExtra.SHOW_SAS_EXPLANATORY_ICONS.key, true);
        if (showSasIcons) {
            sasImage.setVisibility(View.VISIBLE);

        } else {
            sasImage.setVisibility(View.GONE);
        }

        final Button hangupButton = (Button) findViewById(R.id.alarmview_close_button);
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent hangupIntent = new Intent(AlarmActivity.this, CallService.class);
                hangupIntent.putExtra(CallService.ExtraKey.CALL_ID.key, callId);
                hangupIntent.putExtra(
                        CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_HANGUP.action);
                getApplicationContext().startService(hangupIntent);
                // The alert closes right after the request is sent and does not wait for the
                // service.
                finish();
            }
        });
    }
}
