/*
 * Builds the main screen. onCreate fills a ViewPager with five pages through FragmentPagesAdapter,
 * adds one action bar tab per title, keeps tab and page selection in step, honours a tab switch in
 * the starting intent and launches the intro on first start; onNewIntent repeats the tab switch
 * for later intents. onReady registers this activity with the security state holder and the alarm
 * dialog with the account, then asks CallService to check for an active call, and onStopped undoes
 * both registrations and dismisses any open dialog. The three security alarms all go through
 * showSecurityAlarm, which replaces any alarm dialog already shown.
 */
package com.teltemex.cgphone.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.teltemex.cgphone.AccountStatusMonitor;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.SecurityStateHolder;
import com.teltemex.cgphone.calls.CallService;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.BaseActivity;

/**
 * The main screen: five pages in a pager with action bar tabs. While resumed it shows the alarms of
 * the security state holder and, through SecurityAlarmDialog, the account's transport alarm.
 */
public class MainActivity extends BaseActivity implements SecurityStateHolder.SecurityListener {
    /**
     * An intent with this action and a Tab under TAB_SWITCH_KEY selects that tab, whether it
     * starts the activity or arrives later.
     */
    public static final String ACTION_SWITCH_TO_TAB = "com.teltemex.cgphone.action.ACTION_SWITCH_TO_TAB";
    public static final String TAB_SWITCH_KEY = "TAB_SWITCH_KEY";

    /**
     * The ordinal is the pager page: CallLogFragment takes page 2 as its own, ThreadsFragment
     * page 3.
     */
    public enum Tab {
        DIALPAD, CONTACTS, HISTORY, CHAT, SETTINGS
    }

    private ViewPager pager;
    private SecurityStateHolder securityState;
    private AccountStatusMonitor account;
    private SecurityAlarmDialog securityAlarmDialog;
    /**
     * Set and replaced on the UI thread by showSecurityAlarm, dismissed and cleared in onStopped.
     */
    private AlertDialog securityDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pager = (ViewPager) findViewById(R.id.main_pager);

        // The order must follow Tab, since switchTab selects page tab.ordinal(): Tab.CHAT, ordinal
        // 3, shows ThreadsFragment at index 3.
        final Fragment[] pages = {
                DialpadFragment.newInstance(),
                ContactsListFragment.newInstance(),
                CallLogFragment.newInstance(pager),
                ThreadsFragment.newInstance(pager),
                PreferencesFragment.newInstance()
        };
        final CharSequence[] titles = {
                getString(R.string.tab_dialpad),
                getString(R.string.tab_contacts),
                getString(R.string.tab_history),
                getString(R.string.tab_chat),
                getString(R.string.tab_settings)
        };
        pager.setAdapter(new FragmentPagesAdapter(getFragmentManager(), pages, titles));

        // The action bar tabs and the pager follow each other.
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        final ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            }
        };
        // Tabs are added in title order, so a tab's position equals its page's position, which
        // both listeners rely on.
        for (final CharSequence title : titles) {
            actionBar.addTab(actionBar.newTab().setText(title).setTabListener(tabListener));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Runs after the listeners are attached, so a switch requested by the starting intent also
        // moves the action bar tab.
        switchTab(getIntent());

        // The intro is shown once, on the first start of the main screen.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (!preferences.getBoolean("introShown", false)) {
            // The flag is written before the intro starts, so the intro is not shown again even if
            // the user leaves it early.
            preferences.edit().putBoolean("introShown", true).apply();
            startActivity(new Intent(this, IntroActivity.class));
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent rather than the one that first started the
        // activity.
        setIntent(intent);
        switchTab(intent);
    }

    private void switchTab(final Intent intent) {
        if (ACTION_SWITCH_TO_TAB.equals(intent.getAction())) {
            // An intent with this action must carry a Tab extra; without one, tab is null and the
            // ordinal call throws.
            final Tab tab = (Tab) intent.getSerializableExtra(TAB_SWITCH_KEY);
            pager.setCurrentItem(tab.ordinal());
        }
    }

    @Override
    public void onReady(final AppBootstrap bootstrap) {
        securityState = bootstrap.securityState;
        synchronized (securityState.listeners) {
            // Both this add and the removal in onStopped hold the list's own lock.
            securityState.listeners.add(this);
        }
        // Replays the current state to the listeners.
        securityState.notifyListeners();

        account = bootstrap.accountController;
        securityAlarmDialog = new SecurityAlarmDialog(this, account);
        // The dialog follows the account's alarm until onStopped removes it.
        account.addListener(securityAlarmDialog);

        // A call that goes on gets its screen back.
        final Intent activeCall = new Intent(this, CallService.class);
        activeCall.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.CHECK_FOR_ACTIVE_CALL.action);
        getApplicationContext().startService(activeCall);
    }

    @Override
    public void onStopped() {
        // onStopped may come without an onReady before it.
        if (securityState != null) {
            synchronized (securityState.listeners) {
                securityState.listeners.remove(this);
            }
            // Cleared so that a second onStopped skips the removal.
            securityState = null;
        }
        if (securityAlarmDialog != null) {
            // account is set in the same onReady call as securityAlarmDialog, so it is not null
            // here.
            account.removeListener(securityAlarmDialog);
            securityAlarmDialog.dismissDialog();
            securityAlarmDialog = null;
        }
        if (securityDialog != null) {
            securityDialog.dismiss();
            securityDialog = null;
        }
    }

    @Override
    public void onSecurityReady() {
    }

    @Override
    public void onKeystoreLost() {
        // Keystore loss and required reprovisioning both offer provisioning; a broken integrity
        // check offers only closing the screen.
        showSecurityAlarm(R.string.security_keystore_lost_title,
                getString(R.string.security_keystore_lost_text),
                R.string.security_alarm_provision, provisionAction);
    }

    @Override
    public void onReprovisionRequired() {
        showSecurityAlarm(R.string.security_reprovision_title,
                getString(R.string.security_reprovision_text),
                R.string.security_alarm_provision, provisionAction);
    }

    @Override
    public void onIntegrityBroken(final String fileName) {
        showSecurityAlarm(R.string.security_integrity_broken_title,
                getString(R.string.security_integrity_broken_text, fileName),
                R.string.security_alarm_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                });
    }

    /**
     * Shared by two alarms; it opens ProvisioningActivity on top of this screen.
     */
    private final DialogInterface.OnClickListener provisionAction = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            startActivity(new Intent(MainActivity.this, ProvisioningActivity.class));
        }
    };

    /**
     * The holder may report from another thread, so the dialog is shown on the UI thread. It cannot
     * be cancelled; its one button leads on.
     */
    private void showSecurityAlarm(final int title, final String message, final int button,
                                   final DialogInterface.OnClickListener action) {
        post(new Runnable() {
            @Override
            public void run() {
                // An alarm already shown is dismissed first, so a later alarm replaces it instead
                // of stacking on it.
                if (securityDialog != null) {
                    securityDialog.dismiss();
                }
                securityDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setNeutralButton(button, action)
                        .show();
            }
        });
    }
}
