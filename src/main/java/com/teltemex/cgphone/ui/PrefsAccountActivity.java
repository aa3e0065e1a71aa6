/*
 * Lists the provisioned account read-only. Once the app's bootstrap reports ready, onReady reads
 * four values from the account preferences and pairs them with localized titles. It hands both to
 * an adapter that renders one row per pair under a single section header. onCreate must run first,
 * since it finds the list that onReady fills.
 */
package com.teltemex.cgphone.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.BaseActivity;
import com.teltemex.cgphone.ui.prefs.PreferenceAdapter;
import com.dorsarex.settings.SettingsTransaction;

/**
 * Shows the provisioned account as stored in the account preferences. Nothing here changes it.
 */
public class PrefsAccountActivity extends BaseActivity {

    /**
     * Four rows, as many as the base adapter counts: a title and the stored value each; the first
     * row carries the section title.
     */
    private static final class AccountAdapter extends PreferenceAdapter {
        private final String[] titles;
        private final String[] values;

        AccountAdapter(final Context context, final String[] titles, final String[] values) {
            super(context);
            this.titles = titles;
            this.values = values;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Only row 0 is inflated with the section-header part, which the branch below fills
            // with the category title.
            final View view = inflateView(parent, position == 0, false);
            // Relies on inflateView having set a ViewHolder as the row's tag; any other tag fails
            // the cast.
            final ViewHolder holder = (ViewHolder) view.getTag();
            if (position == 0) {
                holder.sectionTitle.setText(R.string.prefs_sip_category_title);
            }
            // The position indexes both arrays directly, so each array must hold at least as many
            // entries as the base adapter's row count, in the same order as the other.
            holder.title.setText(this.titles[position]);
            holder.summary.setText(this.values[position]);
            return view;
        }
    }

    private ListView listView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs_account);
        // Kept in a field because the adapter is only attached later, in onReady, once bootstrap
        // data is available.
        listView = (ListView) findViewById(android.R.id.list);
    }

    @Override
    public void onReady(final AppBootstrap bootstrap) {
        final SettingsTransaction account = bootstrap.appConfigManager.getAccountPreferences();
        final String[] titles = {
                getString(R.string.prefs_account_display_name),
                getString(R.string.prefs_account_extension),
                getString(R.string.prefs_account_username),
                getString(R.string.prefs_account_domain)
        };
        // Each key falls back to an empty string, so an account not yet provisioned shows blank
        // summaries instead of failing; the order here must match the titles above.
        final String[] values = {
                account.getString("accDisplayName", ""),
                account.getString("accExtension", ""),
                account.getString("accUsername", ""),
                account.getString("accDomain", "")
        };
        listView.setAdapter(new AccountAdapter(this, titles, values));
    }
}
