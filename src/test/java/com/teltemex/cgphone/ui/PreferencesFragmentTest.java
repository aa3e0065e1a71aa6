/*
 * Opens the main screen directly on its settings tab and drives the rows of the preference list.
 * openSettings must run first in each test: it sets the bootstrap, whose engine config and app
 * preferences the assertions read, and the PreferencesFragment whose adapter builds the rows. Rows
 * are built fresh through the adapter's getView rather than read from the list. Tapping a row is
 * followed by building the screen it opened from the recorded intent. The tests check the switch
 * rows against the engine config, the account row before and after provisioning, and the about
 * screen.
 */
package com.teltemex.cgphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsarex.voipengine.PjsipConfig;
import com.teltemex.cgphone.AppHost;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.core.AppBootstrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {
    /**
     * Set by openSettings from AppHost.awaitStart(); the switch test reads its engine config and
     * app preferences.
     */
    private AppBootstrap bootstrap;
    /**
     * The last PreferencesFragment found among the main activity's fragments; it stays null if
     * none is present.
     */
    private PreferencesFragment settings;

    /** Opens the main screen on its settings tab. */
    private void openSettings() {
        final Intent intent = new Intent(AppHost.app(), MainActivity.class)
                .setAction(MainActivity.ACTION_SWITCH_TO_TAB)
                .putExtra(MainActivity.TAB_SWITCH_KEY, MainActivity.Tab.SETTINGS);
        final Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        bootstrap = AppHost.awaitStart();
        for (final Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferencesFragment) {
                settings = (PreferencesFragment) fragment;
            }
        }
        // Empties the queue of started activities, so that tap reads only the intent produced by
        // its own click.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops what the main screen opened by itself
        }
    }

    private View row(final int position) {
        // Passing no convertView gives a new row view for each call, bound to the given position.
        return settings.getListAdapter().getView(position, null, settings.getListView());
    }

    /** Taps the row and returns the activity it opens, started. */
    @SuppressWarnings("unchecked")
    private Activity tap(final int position) throws ClassNotFoundException {
        row(position).performClick();
        final Intent next = shadowOf(settings.getActivity()).getNextStartedActivity();
        // The started activity is not run by Robolectric on its own, so its class is loaded by
        // name and built and set up from the same intent.
        final Activity opened = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                next.getComponent().getClassName()), next).setup().get();
        AppHost.pump();
        return opened;
    }

    @Test
    public void switchesReachEngineConfig() {
        openSettings();
        final PjsipConfig config = (PjsipConfig) bootstrap.engine.getConfig();
        final boolean sas = config.zrtpUseBase256;
        final boolean echo = config.mediaEchoCancel;
        // Set directly and asserted at the end, so that toggling the switches is checked not to
        // reset other engine parameters.
        config.setParameter("preferRemoteCodecOrder", true);
        row(1).findViewById(R.id.switchWidget).performClick();
        AppHost.pump();
        assertEquals(!sas, config.zrtpUseBase256);
        row(2).findViewById(R.id.switchWidget).performClick();
        AppHost.pump();
        assertEquals(!echo, config.mediaEchoCancel);
        assertTrue(config.preferRemoteCodecOrder);
        // The toggled value must also be stored in the app preferences; passing sas as the default
        // makes a missing key fail the check.
        assertEquals(!sas, bootstrap.appConfigManager.getAppPreferences().getBoolean("zrtpUseBase256", sas));
    }

    @Test
    public void accountRowOpensProvisioningThenAccount() throws Exception {
        openSettings();
        assertEquals(settings.getString(R.string.tap_to_provision),
                ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        // Before any account exists, the account row opens provisioning.
        assertEquals(ProvisioningActivity.class, tap(0).getClass());

        AppHost.provisionAccount("alice", "sip.example.org", "s3cret", "101", "Alice Example");
        final Activity shown = tap(0);
        assertEquals(PrefsAccountActivity.class, shown.getClass());
        final ListView list = shown.findViewById(android.R.id.list);
        // Expected summaries in row order: display name, extension, user name, domain.
        final String[] expected = {"Alice Example", "101", "alice", "sip.example.org"};
        for (int i = 0; i < expected.length; i++) {
            final View line = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], ((TextView) line.findViewById(R.id.summary)).getText().toString());
        }
    }

    @Test
    public void aboutShowsVersionAndCredits() throws Exception {
        openSettings();
        final Activity about = tap(3);
        assertEquals("v2.1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        final String credits;
        // The credits are read from the raw resource as UTF-8 and must equal the data last loaded
        // into the web view.
        try (InputStream in = about.getResources().openRawResource(R.raw.credits)) {
            credits = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(credits, shadowOf((WebView) about.findViewById(R.id.about_credits)).getLastLoadData().data);
    }
}
