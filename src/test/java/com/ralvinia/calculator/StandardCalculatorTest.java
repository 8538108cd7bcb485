/*
 * Robolectric checks of the standard calculator tab, through two routes: Support.press taps
 * MainActivity's on-screen keys and reads the display, while keys() calls Calculator.Companion
 * directly and reads its stripped input and result. Calculator state lives in a companion object
 * and outlives any activity, so setUp clears it before opening a fresh standard tab. tearDown
 * drops the static database handles so each test starts with an empty history. The display shows ×
 * and ÷, while the command lines saved in HistoryRepository keep * and /.
 */
package com.ralvinia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import app.rate.ClickShockSettings;
import app.rate.HistoryRepository;

import com.ralvinia.calculator.activity.MainActivity;
import com.ralvinia.calculator.logic.Calculator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StandardCalculatorTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // Without this, input left by an earlier test would prefix this test's keys, since the
        // companion object survives the activity.
        Calculator.Companion.clear();
        main = Support.openTab(ViewIds.tv_standard);
    }

    @After
    public void tearDown() {
        // divisionByZeroGivesErrorAndNoHistory asserts an empty history, which holds only if each
        // test starts with fresh database handles.
        Support.closeDatabases();
    }

    /** Keys build the input, = evaluates through the script engine and saves it; a tap copies the result. */
    @Test
    public void keysEvaluateSaveAndCopy() {
        // The display is the input line, a newline, then = and the result. 3×4 is done before the
        // addition (12+12=24), so the usual precedence applies.
        assertEquals("12+3×4\n=24", Support.press(main, "1", "2", "+", "3", "*", "4", "="));
        // get(0) is the row just saved, and its command line keeps the ASCII * although the
        // display showed ×.
        assertEquals("12+3*4", HistoryRepository.instance.getHistory().get(0).getString("cmdline"));
        assertEquals("24", HistoryRepository.instance.getHistory().get(0).getString("result"));
        // Tapping the display copies only the result, 24, not the whole expression.
        main.findViewById(ViewIds.tv_cmds).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("24", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.standard_copy), ShadowToast.getTextOfLatestToast());

        // Division by zero shows the error string where the number would be, not an infinity.
        assertEquals("7÷0\n=" + main.getString(R.string.standard_exec_error), Support.press(main, "7", "/", "0", "="));
        // % rewrites the preceding 50 in the input itself, so the line shows 0.5, not 50%.
        assertEquals("50%", "0.5\n=0.5", Support.press(main, "5", "0", "%", "="));
        // One () key both opens and closes a bracket; which one it does depends on what precedes
        // it.
        assertEquals("(2+3)×2\n=10", Support.press(main, "()", "2", "+", "3", "()", "*", "2", "="));
        // After a result, digits and brackets start afresh (above), an operator goes on from it.
        assertEquals("10+", Support.press(main, "+"));
    }

    /** The vibration toggle flips the stored value, toasts and swaps its icons; keys vibrate only when on. */
    @Test
    public void vibrationToggle() {
        // sel is the icon shown while vibration is on and nor the one shown while it is off;
        // exactly one of them is visible at a time.
        View sel = main.findViewById(ViewIds.iv_title_shock_sel);
        View nor = main.findViewById(ViewIds.iv_title_shock_nor);
        assertTrue(ClickShockSettings.instance.isClickShock());
        assertEquals(View.VISIBLE, sel.getVisibility());
        // The app's Vibrator service, whose Robolectric shadow records whether a vibration is
        // running.
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        Support.press(main, "1");
        assertTrue(shadowOf(vibrator).isVibrating());

        sel.performClick();
        assertFalse(ClickShockSettings.instance.isClickShock());
        assertEquals(main.getString(R.string.standard_shock_toast_nor), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, sel.getVisibility());
        assertEquals(View.VISIBLE, nor.getVisibility());
        // Cancelling first makes the next isVibrating check reflect only whether key 2 started a
        // vibration, not the one left from key 1.
        vibrator.cancel();
        Support.press(main, "2");
        assertFalse(shadowOf(vibrator).isVibrating());

        // Tapping nor is the mirror of the sel tap above and turns vibration back on.
        nor.performClick();
        assertTrue(ClickShockSettings.instance.isClickShock());
        assertEquals(main.getString(R.string.standard_shock_toast_sel), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, sel.getVisibility());
        assertEquals(View.GONE, nor.getVisibility());
    }

    /**
     * Feeds keys straight to Calculator.Companion.onKey, skipping views, vibration and the main
     * looper. The returned input already uses × for display. State carries over between calls
     * until clear().
     */
    private static String keys(String... keys) {
        for (String key : keys) {
            Calculator.Companion.onKey(key);
        }
        return Calculator.Companion.getStrippedInput();
    }

    /** "()" opens where no number precedes it and closes an open bracket after a number; = closes the rest. */
    @Test
    public void bracketRules() {
        // After clear the input is 0, and an opening bracket replaces that lone 0.
        assertEquals("(", keys("()"));
        // After an operator no number precedes, so () opens a second bracket.
        assertEquals("(2+(", keys("2", "+", "()"));
        // After the digit 3, with brackets open, () closes the innermost one.
        assertEquals("(2+(3)", keys("3", "()"));
        // With every bracket closed, further () taps change nothing.
        assertEquals("nothing left open", "(2+(3))", keys("()", "()"));
        // A digit straight after ) is refused rather than read as an implied multiplication.
        assertEquals("no digit after )", "(2+(3))", keys("4"));
        Calculator.Companion.clear();
        // A trailing point is completed with 0 before the bracket closes: 1, ., () gives 1.0).
        assertEquals("(2×(1.0)", keys("()", "2", "*", "()", "1", ".", "()"));
        // = closes the bracket still open, which is why the saved line ends in two closing
        // brackets.
        keys("=");
        // (2*(1.0)) is 2.0 but shows as 2, so whole results drop their decimal part.
        assertEquals("2", Calculator.Companion.getDisplayResult());
        assertEquals("(2*(1.0))", HistoryRepository.instance.getHistory().get(0).getString("cmdline"));
    }

    @Test
    public void percentDeleteDecimalRules() {
        // % divides the current number by 100: 50 becomes 0.5.
        assertEquals("2+0.5", keys("2", "+", "5", "0", "%"));
        // A second % divides again: 0.5/100 = 0.005.
        assertEquals("2+0.005", keys("%"));
        // After an operator there is no number for % to act on, so it is ignored.
        assertEquals("no number", "2+0.005+", keys("+", "%"));
        Calculator.Companion.clear();
        // del removes the last character: 123 becomes 12.
        assertEquals("12", keys("1", "2", "3", "del"));
        // Deleting past the last digit leaves 0, never an empty input, and further deletes stay at
        // 0.
        assertEquals("0", keys("del", "del", "del"));
        Calculator.Companion.clear();
        // A leading point gets a 0 in front; a second point in the same number is ignored.
        assertEquals("0.5", keys(".", "5", "."));
        // A point after an operator also starts a new number as 0.
        assertEquals("0.5+0.", keys("+", "."));
        assertEquals("no operator after a point", "0.5+0.", keys("*"));
        // = on 0.5+0. evaluates 0.5+0 = 0.5, so the bare trailing point counts as zero.
        keys("=");
        assertEquals("0.5", Calculator.Companion.getDisplayResult());
        Calculator.Companion.clear();
        assertEquals("the lone 0 is replaced", "7", keys("0", "7"));
        // The second operator is dropped rather than swapped in, so the first (+) stays.
        assertEquals("one operator at a time", "7+", keys("+", "*"));
        // The key with an empty tag clears the input back to 0.
        assertEquals("clear", "0", keys(""));
    }

    @Test
    public void divisionByZeroGivesErrorAndNoHistory() {
        String error = RuntimeEnvironment.getApplication().getString(R.string.standard_exec_error);
        // 8/0 shows the error and, as the check below shows, saves no history row.
        keys("8", "/", "0", "=");
        assertEquals(error, Calculator.Companion.getDisplayResult());
        assertTrue(HistoryRepository.instance.getHistory().isEmpty());
        // onOperator is called directly here, not through onKey.
        Calculator.Companion.onOperator("+");
        // Unlike the 10+ after a good result in keysEvaluateSaveAndCopy, an operator after an
        // error does not continue from it.
        assertEquals("an operator after the error starts afresh", "0", Calculator.Companion.getStrippedInput());
        // 0/0 gives the same error as n/0, not a not-a-number value.
        keys("0", "/", "0", "=");
        assertEquals("0/0", error, Calculator.Companion.getDisplayResult());
        Calculator.Companion.clear();
        // A negative dividend over zero also gives the error, not a negative infinity.
        keys("0", "-", "7", "/", "0", "=");
        assertEquals("-7/0", error, Calculator.Companion.getDisplayResult());
        // None of the three failed evaluations left a row.
        assertTrue(HistoryRepository.instance.getHistory().isEmpty());
    }
}
