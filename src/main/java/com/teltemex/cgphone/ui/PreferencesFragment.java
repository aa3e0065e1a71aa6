/*
 * Builds the settings screen as a list once the app is ready. onReady fetches the account
 * controller and the app preferences store, assembles up to four PreferenceItem rows and hands
 * them to a PreferenceAdapter that shares the same store. The account row opens account details or
 * provisioning, depending on whether a domain is set. Two rows are bound to stored settings keys,
 * and an about row is added only when a resource flag allows it.
 */
package com.teltemex.cgphone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltemex.cgphone.AccountStatusMonitor;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.BaseListFragment;
import com.teltemex.cgphone.ui.prefs.PreferenceItem;
import com.dorsarex.logging.Log2;
import com.dorsarex.settings.SettingsTransaction;

import java.util.ArrayList;
import java.util.List;

public final class PreferencesFragment extends BaseListFragment {

    private SettingsTransaction settingsStore;
    AccountStatusMonitor account;

    public static PreferencesFragment newInstance() {
        PreferencesFragment prefsFragment = new PreferencesFragment();
        Bundle b = new Bundle();
        prefsFragment.setArguments(b);
        return prefsFragment;
    }

    /**
     * Each call rebuilds the whole list and replaces the adapter, so the account row shows the
     * address current at that moment.
     */
    @Override
    public final void onReady(final AppBootstrap appBootstrap) {
        account = appBootstrap.accountController;
        settingsStore = appBootstrap.appConfigManager.getAppPreferences();
        Activity a = getActivity();

        // Create click handler for top item (account details)
        final Runnable accountAction = new Runnable() {
            @Override
            public void run() {
                Log2.debug("Settings", "Opening the account fragment...");
                if (account.hasDomain()) openActivity(PrefsAccountActivity.class);
                else {
                    // Without a domain, the tap starts provisioning instead.
                    Context context = getActivity();
                    context.startActivity(new Intent(context, ProvisioningActivity.class));
                }
            }
        };

        // Create click handler for the about text item
        final Runnable aboutAction = new Runnable() {
            @Override
            public void run() {
                openActivity(AboutActivity.class);
            }
        };

        // Set up the preferences list
        final List<PreferenceItem> displayed_preferences = new ArrayList<>(4);

        // An empty SIP address means nothing is provisioned yet, so the row shows a prompt to
        // provision instead.
        displayed_preferences.add(PreferenceItem.create(
                account.getSipAddress().isEmpty() ? getString(R.string.tap_to_provision) : account.getSipAddress(),
                "",
                -1,
                getActivity().getString(R.string.prefs_sip_category_title),
                null,
                accountAction,
                false,
                false));

        // This row and the next pass a settings key and a null action, while the account and about
        // rows pass an action and a null key.
        displayed_preferences.add(PreferenceItem.create(
                getActivity().getString(R.string.prefs_sas_rendering_title),
                getActivity().getString(R.string.prefs_sas_rendering_summary),
                -1,
                getActivity().getString(R.string.prefs_security_category_title),
                "zrtpUseBase256",
                null,
                true,
                true));

        displayed_preferences.add(PreferenceItem.create(
                getActivity().getString(R.string.prefs_aec_title),
                getActivity().getString(R.string.prefs_aec_summary),
                -1,
                getActivity().getString(R.string.prefs_voip_category_title),
                "mediaEchoCancel",
                null,
                true,
                true));

        // The about row is added only when the showAboutInPreferences resource is true, so the
        // list holds three or four items.
        if (getResources().getBoolean(R.bool.showAboutInPreferences)){
            displayed_preferences.add(PreferenceItem.create(
                    getActivity().getString(R.string.prefs_about_title),
                    getActivity().getString(R.string.prefs_about_summary),
                    R.drawable.ic_info,
                    "",
                    null,
                    aboutAction,
                    false,
                    false));
        }

        // The adapter gets the same settings store, so switch rows read and write the keys above
        // directly.
        setListAdapter(new PreferenceAdapter(a, displayed_preferences, settingsStore));
    }

    /**
     * Starts the given activity.
     *
     * @param cls the activity class to start
     */
    private void openActivity(Class<?> cls) {
        Intent intent = new Intent(getActivity(), cls);
        startActivity(intent);
    }
}
