/*
 * Checks the three app config variants: the release config from AppConfigManager, plus preview and
 * debug built directly. Each goes through logAndDial, which initialises the config, clears
 * captured logs, points Log2 at the config's logger, logs one line under the tag "Variant" and
 * dials "*911" through the config's command handler. Release lets no log line or toast through.
 * Preview shows the device-info toast but drops the log. Debug does both.
 */
package com.teltemex.cgphone.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.PjsipConfig;
import com.teltemex.cgphone.AppHost;
import com.teltemex.cgphone.config.AppConfig;
import com.teltemex.cgphone.context.AccountSettingsHolder;
import com.teltemex.cgphone.core.AppBootstrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The build variants' configs: their logger and their dial-code handler, as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigVariantsTest {
    private Context app;
    private AppBootstrap bootstrap;

    @Before
    public void start() {
        app = AppHost.app();
        bootstrap = AppHost.awaitStart();
    }

    /** Logs as the app does once the config's logger is set, and dials the device-info code. */
    private void logAndDial(AppConfig config) {
        config.init();
        // Cleared after init so only the one line logged below can appear under the tag.
        ShadowLog.clear();
        Log2.setSink(config.getLogger());
        Log2.info("Variant", "hello");
        // The dial code's result is checked through the latest toast, which begins "DEVICE: ["
        // where debug tools are on.
        config.getCommandHandler().accept("*911");
    }

    @Test
    public void releaseIsBuiltWithoutLogsOrDebugTools() {
        final AppConfig release = AppConfigManager.getInstance(app).getConfig();
        // The bootstrap uses the very same release config instance as its environment.
        assertSame(release, bootstrap.environment);
        assertFalse(release.isDebug());
        // The release engine runs with log level 0.
        assertEquals(0, ((PjsipConfig) bootstrap.engine.getConfig()).logLevel);
        logAndDial(release);
        assertTrue(ShadowLog.getLogsForTag("Variant").isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewHasDebugToolsButNoLogs() {
        final AppConfig preview = new PreviewAppConfig(app);
        assertFalse(preview.isDebug());
        logAndDial(preview);
        assertTrue(ShadowLog.getLogsForTag("Variant").isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DEVICE: ["));
    }

    @Test
    public void debugLogsThroughCrashlyticsAndHasDebugTools() {
        final AppConfig debug = new DebugAppConfig(app);
        assertTrue(debug.isDebug());
        logAndDial(debug);
        // After the debug config's init, AccountSettingsHolder.instance is set.
        assertNotNull(AccountSettingsHolder.instance);
        assertEquals("hello", ShadowLog.getLogsForTag("Variant").get(0).msg);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DEVICE: ["));
    }
}
