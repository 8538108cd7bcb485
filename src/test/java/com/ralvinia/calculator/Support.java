/*
 * Gives the tests a common path into the app: store consent, build MainActivity and switch tabs,
 * then tap keypad keys by their view tags and read the display. The main looper is run after each
 * batch of taps because Robolectric keeps it paused. Results that background threads hand back are
 * waited for by polling. The static database handles are dropped after every test, so the next
 * test's application starts with fresh tables.
 */
package com.ralvinia.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.common.Database;

import com.ralvinia.calculator.activity.MainActivity;
import com.ralvinia.commonlib.device.Db;
import com.ralvinia.commonlib.device.DeviceInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Shared steps of the tests. */
public final class Support {
    private Support() {
    }

    /** Stores the privacy consent, as the dialog's accept button does. */
    public static void giveConsent() {
        // Must run before MainActivity is built, as openTab does, so the launch finds consent
        // already stored.
        DeviceInfo.helper.putPref("privacydialog", "1", "base");
    }

    /** Starts the main screen with consent given and taps the tab with the given id, as a user does. */
    public static MainActivity openTab(int tabId) {
        giveConsent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tabId).performClick();
        // Runs work posted by the tab switch before the caller reads views.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Taps the calculator keys with the given tags; gives what the display then shows. */
    public static String press(Activity main, String... keys) {
        View keyboard = main.findViewById(ViewIds.tl_keyboard);
        for (String key : keys) {
            // Keys are looked up by tag within the keyboard layout only, so an unknown tag gives
            // null and the click throws NullPointerException.
            keyboard.findViewWithTag(key).performClick();
        }
        // Clicks may post display updates; idling runs them before the text is read.
        ShadowLooper.idleMainLooper();
        return ((TextView) main.findViewById(ViewIds.tv_cmds)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds, for work that background threads hand back to
     * it; fails after ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of 10 s. The 20ms sleep between checks gives background threads time
        // to progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Closes and drops the database handles that the app keeps in static fields, so the next test's app opens
     * its own files. Called after each test.
     */
    public static void closeDatabases() {
        if (Database.getDatabase() != null) {
            Database.getDatabase().close();
        }
        if (Db.getDb() != null) {
            Db.getDb().close();
        }
        // Both fields are cleared even when they were already null, so the app opens new handles
        // on next use.
        Database.setDatabase(null);
        Db.setDb(null);
    }
}
