package com.teltemex.cgphone.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.teltemex.cgphone.AppHost;
import com.teltemex.cgphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartShowsMainScreenWithFiveTabsAndAccountStatus() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.awaitStart();
        assertEquals(5, activity.getActionBar().getTabCount());
        final TextView status = activity.findViewById(R.id.dialpad_account_status);
        assertEquals(activity.getString(R.string.account_not_provisioned), status.getText().toString());
    }
}
