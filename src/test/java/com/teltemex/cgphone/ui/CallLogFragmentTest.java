package com.teltemex.cgphone.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltemex.cgphone.AppHost;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.calllog.CallLogProvider;
import com.teltemex.cgphone.calllog.CallLogProvider.CallType;
import com.teltemex.cgphone.core.AppBootstrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {
    private MainActivity activity;
    private AppBootstrap bootstrap;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bootstrap = AppHost.awaitStart();
    }

    /** A row as the engine writes it: type as CallType minus one, UTC datetime text. */
    private void addCall(String id, String name, String uri, int type, long startedSec, long seconds) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("peer_name", name);
        v.put("peer_uri", uri);
        v.put("local_uri", "sip:1721@example.org");
        v.put("type", type - 1);
        v.put("status", 200);
        v.put("highlighted", type == CallType.MISSED ? 1 : 0);
        v.put("started", utc(startedSec));
        v.put("ended", utc(startedSec + seconds));
        activity.getContentResolver().insert(CallLogProvider.CONTENT_URI, v);
    }

    private static String utc(long sec) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(sec * 1000));
    }

    private ListView showCallLog() {
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(2);
        AppHost.pump();
        return activity.findViewById(R.id.calllog_listview);
    }

    @Test
    public void listsCallsWithTypeIcons() {
        long now = System.currentTimeMillis() / 1000;
        addCall("1", "Alice", "sip:100@example.org", CallType.INCOMING, now - 400, 65);
        addCall("2", null, "sip:200@example.org", CallType.OUTGOING, now - 300, 5);
        addCall("3", "Carol", "sip:300@example.org", CallType.MISSED, now - 200, 0);
        addCall("4", null, "sip:400@example.org", CallType.FAILED, now - 100, 0);
        ListView list = showCallLog();
        AppHost.await(() -> list.getCount() == 4);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            ImageView icon = row.findViewById(R.id.direction_image);
            System.out.println(((TextView) row.findViewById(R.id.caller_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.caller_number)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.call_start1)).getText() + " | "
                    + (icon.getDrawable() == null ? "none" : shadowOf(icon.getDrawable()).getCreatedFromResId()));
        }
    }

    @Test
    public void explore() {
        com.dorsarex.settings.SettingsTransaction acc = bootstrap.appConfigManager.getAccountPreferences();
        acc.suspend();
        acc.setString("accUsername", "1721");
        acc.setString("accDomain", "example.org");
        acc.setString("accPassword", "secret");
        acc.setString("accExtension", "1721");
        acc.setString("accDisplayName", "Test User");
        acc.resume();
        AppHost.pump();
        bootstrap.accountController.startRegistration();
        final int[] ids = {-1};
        AppHost.await(() -> (ids[0] = com.dorsarex.voipengine.LoopbackPeer.callIn("sip:300@example.org")) != -1);
        int id = ids[0];
        System.out.println("call id " + id);
        AppHost.pump();
        com.dorsarex.voipengine.LoopbackPeer.hangUp(id);
        ListView list = showCallLog();
        AppHost.await(() -> list.getCount() == 1);
        android.app.NotificationManager nm = activity.getSystemService(android.app.NotificationManager.class);
        try { AppHost.await(() -> !shadowOf(nm).getAllNotifications().isEmpty()); } catch (AssertionError e) { System.out.println("no notification"); }
        System.out.println("notifications " + shadowOf(nm).getAllNotifications());
        android.database.Cursor c = activity.getContentResolver().query(CallLogProvider.ALL_CALLS_URI, CallLogProvider.PROJECTION, null, null, null);
        while (c.moveToNext()) System.out.println("row type " + c.getInt(0) + " " + c.getString(2) + " " + c.getString(6));
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.pump();
    }
}
