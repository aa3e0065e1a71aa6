/*
 * Checks the start-up migrations by stopping the app, leaving on disk what an older install would
 * have left, and starting it again through SecurityJobsTest.restart. oldBuild removes the build
 * stamp and writes an account into the default preferences. oldAppData adds, on top of that,
 * legacy call, contact and chat databases, a chat key file and, if asked, a CA file. Each test
 * then checks the state after the new start: which databases the migration helper shadow recorded
 * as rekeyed, the build stamp, the call and message counts read through the content providers, and
 * where the account ended up.
 */
package com.teltemex.cgphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.dorsarex.voipengine.util.ShadowMigrationHelper;
import com.teltemex.cgphone.core.AppBootstrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Migrations at start: a fresh install, an upgrade over an old build, with and without the old app's data. */
@RunWith(RobolectricTestRunner.class)
public class MigrationJobsTest {
    /**
     * The running application, taken from AppHost before each test. File and database paths are
     * resolved against it.
     */
    private Context app;
    /**
     * Default shared preferences, where the old build keeps its account under AccountConfig_ keys.
     * Tests read them after a restart to see whether the import moved the account out.
     */
    private SharedPreferences legacy;

    @Before
    public void start() {
        app = AppHost.app();
        // Blocks until start-up has finished, so the migration step of the current start has
        // already run before any test body looks at its results.
        AppHost.awaitStart();
        legacy = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** What an old build leaves: no build stamp, its account in the default preferences. */
    private void oldBuild() {
        // Clearing the not_secure file removes appBuildNumberSaved, so the next start finds no
        // build stamp. It uses commit rather than apply so the write is on disk before restart
        // builds the new App.
        app.getSharedPreferences("com.teltemex.cgphone.not_secure", 0).edit().clear().commit();
        // The account goes under the old prefixed keys into the default preferences, not into the
        // account preferences the current code reads.
        legacy.edit().putString("AccountConfig_accDomain", "example.org")
                .putString("AccountConfig_accUsername", "1721")
                .putString("AccountConfig_accPassword", "secret")
                .putString("AccountConfig_accDisplayName", "Old Phone").commit();
    }

    /**
     * Opens or creates the SQLite file at the given path, runs each statement in order and closes
     * it, so the app finds a complete file on its next start. With no statements it leaves an
     * empty database.
     */
    private static void sql(File file, String... statements) {
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.close();
    }

    @Test
    public void freshInstallQueuesNoMigrationAndStampsBuild() {
        // Nothing was rekeyed, because the start in the Before method found no older install.
        assertTrue(ShadowMigrationHelper.rekeyed.isEmpty());
        // The -1 default makes a missing stamp fail the check instead of matching by chance.
        assertEquals(1550, app.getSharedPreferences("com.teltemex.cgphone.not_secure", 0)
                .getInt("appBuildNumberSaved", -1));
    }

    @Test
    public void rekeyWithoutLegacyDataKeepsDataAndStampsBuild() {
        // A call written before the restart shows that rekeying the call log keeps its rows rather
        // than wiping them.
        SecurityJobsTest.addCall(app, "1", System.currentTimeMillis() / 1000);
        // oldBuild runs while the app is down, so the next start sees no build stamp and an old
        // account, but no legacy databases.
        final AppBootstrap next = SecurityJobsTest.restart(this::oldBuild);
        // The shadow records the absolute path of each database it rekeys, and callog.db must be
        // among them.
        assertTrue(ShadowMigrationHelper.rekeyed.contains(app.getDatabasePath("callog.db").getAbsolutePath()));
        assertEquals(1550, app.getSharedPreferences("com.teltemex.cgphone.not_secure", 0)
                .getInt("appBuildNumberSaved", -1));
        assertEquals(1, SecurityJobsTest.calls(app));
        // Only the full import takes the old account over.
        assertFalse(next.accountController.hasDomain());
        assertEquals("example.org", legacy.getString("AccountConfig_accDomain", ""));
    }

    /** What the old app leaves: its account, databases and chat keys, and its CA file if caFile. */
    private void oldAppData(boolean caFile) {
        // The parent of the files directory is the app's data directory, where fileshistory and
        // filescrypto sit beside files rather than inside it.
        final File data = app.getFilesDir().getParentFile();
        // One timestamp in milliseconds for both legacy call rows, unlike the UTC datetime text
        // that addCall writes for current rows.
        final long now = System.currentTimeMillis();
        oldBuild();
        // The contacts database only has to exist: legacyDataIsImported checks afterwards that it
        // is gone.
        sql(app.getDatabasePath("contacts"), "CREATE TABLE c (x)");
        // Two legacy call rows, which legacyDataIsImported expects to find as two calls after the
        // import.
        sql(app.getDatabasePath("calllog"),
                "CREATE TABLE calllog (name, contact, type, timestamp, duration)",
                "INSERT INTO calllog VALUES ('100', 'sip:100@example.org', 2, " + now + ", 0)",
                "INSERT INTO calllog VALUES ('Bob', 'sip:200@example.org', 1, " + now + ", 65)");
        // Three legacy messages with different protection flags and peers. legacyDataIsImported
        // expects exactly one message after the import.
        sql(new File(data, "fileshistory"),
                "CREATE TABLE esms (src, dst, time, is_incoming, is_p2p_protected, status, is_read, message)",
                "INSERT INTO esms VALUES ('sip:200@example.org', 'sip:1721@example.org',"
                        + " datetime('now'), 1, 1, 200, 0, 'hello')",
                "INSERT INTO esms VALUES ('sip:1721@example.org', 'sip:200@example.org',"
                        + " datetime('now'), 0, 0, 200, 1, 'unprotected')",
                // A peer with a name for its user part, which the import cannot read as an address.
                "INSERT INTO esms VALUES ('sip:1721@example.org', 'sip:alice@example.org',"
                        + " datetime('now'), 0, 1, 200, 1, 'to a named peer')");
        try {
            // An empty filescrypto file is enough for the old chat keys. After the import the test
            // expects esimkeys.db in the files directory.
            assertTrue(new File(data, "filescrypto").createNewFile());
            if (caFile) {
                // The old CA file is named ca.crt, while legacyDataIsImported looks for ca.cert
                // afterwards. Leaving this file out drives the integrity-alarm test.
                assertTrue(new File(app.getFilesDir(), "ca.crt").createNewFile());
            }
        } catch (java.io.IOException e) {
            // A failed file creation is rethrown unchecked, so this helper can run inside the
            // Runnable passed to restart.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void legacyDataIsImported() {
        // The whole legacy set, CA file included, is put in place while the app is down.
        final AppBootstrap next = SecurityJobsTest.restart(() -> oldAppData(true));
        assertEquals("example.org", next.accountController.getDomain());
        // The empty default means the import removed the old domain key from the default
        // preferences.
        assertEquals("", legacy.getString("AccountConfig_accDomain", ""));
        // Both legacy calls reach the new call log, and exactly one of the three legacy messages
        // reaches the chat provider.
        assertEquals(2, SecurityJobsTest.calls(app));
        assertEquals(1, SecurityJobsTest.messages(app));
        assertTrue(new File(app.getFilesDir(), "ca.cert").exists());
        assertTrue(new File(app.getFilesDir(), "esimkeys.db").exists());
        // The legacy call and contact databases no longer exist after the import.
        assertFalse(app.getDatabasePath("calllog").exists());
        assertFalse(app.getDatabasePath("contacts").exists());
    }

    @Test
    public void legacyDataWithoutCaFileStartsAndShowsTheIntegrityAlarm() {
        // Without ca.crt the start still completes, but the main screen shows the integrity alarm.
        assertTrue(SecurityJobsTest.alarmsAfterRestart(() -> oldAppData(false))
                .contains(app.getString(R.string.security_integrity_broken_title)));
        // The account is still taken over. It is read through App.getServices(), because
        // alarmsAfterRestart does not return the new bootstrap.
        assertEquals("example.org", App.getServices().bootstrap.accountController.getDomain());
    }
}
