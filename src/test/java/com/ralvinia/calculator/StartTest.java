/*
 * Checks what the application does at start: it creates the tables of two separate databases,
 * backs a key-value store with the kv table, logs database errors and swallows them, and starts
 * the start broadcast and MainService only once consent is stored. Robolectric has already run
 * onCreate once before each test. The consent check therefore stores consent and calls onCreate a
 * second time. tearDown drops the database handles and resets the log level so neither carries
 * into later tests.
 */
package com.ralvinia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.common.Database;
import app.common.Json;
import app.common.KeyValueStore;
import app.common.Logger;

import com.ralvinia.calculator.logic.MainApplication;
import com.ralvinia.calculator.service.MainService;
import com.ralvinia.commonlib.device.Db;
import com.ralvinia.commonlib.device.ParamMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 1: what MainApplication.onCreate does when the app starts from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Robolectric creates the application named in the manifest, so this cast holds only if that
     * is MainApplication.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Support.closeDatabases();
        // Resets the level that badStatementIsLoggedAndGivesNothing raised, so later tests do not
        // depend on it.
        Logger.setLevel(-1);
    }

    /** Both databases get their tables at start. */
    @Test
    public void startMakesTables() {
        List<String> calculator = new ArrayList<>();
        // The calculator's database is reached through Database.Companion, which returns Json
        // rows; the shared library's is reached through Db.executor, which returns ParamMap rows.
        // Each database has its own kv table.
        for (Json row : Database.Companion.query("select name from sqlite_master where type='table'", null)) {
            calculator.add(row.getString("name"));
        }
        assertTrue(calculator.toString(), calculator.contains("kv") && calculator.contains("history"));
        List<String> commonlib = new ArrayList<>();
        for (ParamMap row : Db.executor.query("select name from sqlite_master where type='table'", null)) {
            commonlib.add(row.getString("name"));
        }
        assertTrue(commonlib.toString(), commonlib.contains("kv") && commonlib.contains("adlog"));
    }

    /** Values live until their expiry; a new put replaces the old value; long keys work too. */
    @Test
    public void keyValueStoreKeepsValuesUntilExpiry() {
        KeyValueStore.put("fresh", "a", 5);
        // A second put for the same key replaces the first; the row count below confirms that only
        // one row exists for it.
        KeyValueStore.put("fresh", "b", 5);
        assertEquals("b", KeyValueStore.get("fresh"));
        // A lifetime of -1 is already expired, so get gives "" rather than the stored value.
        KeyValueStore.put("stale", "x", -1);
        assertEquals("", KeyValueStore.get("stale"));
        String longKey = "a-key-of-more-than-thirty-two-characters";
        KeyValueStore.put(longKey, "long", 5);
        assertEquals("long", KeyValueStore.get(longKey));
        // Exactly one row for the key, so put replaces rather than appends.
        assertEquals(1, Database.Companion.query("select * from kv where key=?", new String[]{"fresh"}).size());
        // getUuid gives 32 characters and the same value on each call, so it is made once and then
        // reused.
        String uuid = KeyValueStore.getUuid();
        assertEquals(32, uuid.length());
        assertEquals(uuid, KeyValueStore.getUuid());
    }

    /** A bad statement is logged and gives no rows (query) or "" (first) instead of throwing. */
    @Test
    public void badStatementIsLoggedAndGivesNothing() {
        Logger.setLevel(1); // as in a debuggable build
        // Clears earlier logs so only this test's messages are searched.
        ShadowLog.clear();
        // Each access method catches the failure: query gives an empty list, first gives "" and
        // exec returns normally.
        assertTrue(Database.Companion.query("select * from nosuch", null).isEmpty());
        assertEquals("", Database.Companion.first("select value from nosuch", null));
        Database.Companion.exec("insert into nosuch values(1)", null);
        // The messages go to the tag com.debug.calculator; each names the method that failed and
        // includes SQLite's no such table text.
        String logs = ShadowLog.getLogsForTag("com.debug.calculator").toString();
        assertTrue(logs, logs.contains("query:") && logs.contains("first:") && logs.contains("exec:")
                && logs.contains("no such table"));
    }

    /** Without consent the launch starts nothing; with consent stored, a launch starts MainService. */
    @Test
    public void servicesStartAtLaunchOnlyAfterConsent() {
        // Runs whatever the first onCreate posted. With no consent stored, no broadcast has been
        // sent and no service started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        Support.giveConsent();
        // onCreate is called again by hand, because the app object already started once without
        // consent.
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast sent carries the start action, and MainService is the service
        // started.
        assertEquals("com.ralvinia.calculator.start", shadowOf(app).getBroadcastIntents().get(0).getAction());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
    }
}
