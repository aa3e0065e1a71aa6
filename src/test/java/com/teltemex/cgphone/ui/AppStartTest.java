/*
 * Starts the main screen on a fresh install, waits for startup, and checks five action bar tabs,
 * the not-provisioned registration status, the dialpad status line, and a launcher intent.
 */
package com.teltemex.cgphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.teltemex.cgphone.AppHost;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.core.AppBootstrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartShowsMainScreenWithFiveTabsAndAccountStatus() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AppBootstrap bootstrap = AppHost.awaitStart();
        assertEquals(5, activity.getActionBar().getTabCount());
        // No account has been provisioned, so the registration status is the not-provisioned
        // string.
        assertEquals(activity.getString(R.string.account_not_provisioned),
                bootstrap.accountController.getState().registrationStatus);
        final TextView status = activity.findViewById(R.id.dialpad_account_status);
        // The dialpad status line shows the account controller's SIP address.
        assertEquals(bootstrap.accountController.getSipAddress(), status.getText().toString());
        assertNotNull(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()));
    }
}
