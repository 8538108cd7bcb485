/*
 * Drives the rate tab against the stub rate service and checks each shown converted value against
 * a value computed from the stub's own per-USD table. setUp starts the stub, opens the tab and
 * waits for the list adapter. rows() and row() bind every adapter position through getView, so
 * they see each row as the app binds it. The refresh tests feed synthetic touches into the list:
 * slide builds a downward drag and dispatch wraps each step in a MotionEvent. expected is
 * package-visible so RateAddTest can reuse the same conversion and rounding.
 */
package com.ralvinia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvinia.calculator.activity.MainActivity;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/** Job 8: the rate tab against the stub rate service. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        main = Support.openTab(R.id.tv_rate);
        list = main.findViewById(R.id.lv_list);
        Support.await(() -> list.getAdapter() != null);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that stop the stub.
        StubServer.start(StubServer.DEFAULT_PORT);
        Support.closeDatabases();
    }

    @Test
    public void firstUseListsNormalCurrenciesInCnyAndKeypadMultiplies() throws Exception {
        // On first use CNY is the base currency, and the update time is shown as four-digit year,
        // month, day, then hours, minutes and seconds.
        assertEquals("CNY", text(main, R.id.tv_enname));
        assertEquals(main.getString(R.string.rate_currency_item_cny), text(main, R.id.tv_name));
        assertTrue(text(main, R.id.tv_lastupdate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertNotNull(((ImageView) main.findViewById(R.id.iv_icon)).getDrawable());
        // The ten other common currencies, since the base itself is not one of the rows.
        List<String> others = Arrays.asList("USD", "AUD", "CAD", "CHF", "EUR", "GBP", "HKD", "JPY", "NZD", "ZAR");
        assertEquals(expected(others, "CNY", 1), rows());
        // Pins one value as a literal, independent of expected().
        assertEquals("0.1389", rows().get("USD"));

        main.findViewById(R.id.view_value).performClick();
        View keyboard = main.findViewById(R.id.ll_keyboard);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // Keys are found by view tag, and "=" commits the amount and closes the keypad.
        for (String key : new String[] {"1", "0", "0", "="}) {
            keyboard.findViewWithTag(key).performClick();
        }
        assertEquals("100", text(main, R.id.tv_value));
        assertEquals(View.GONE, keyboard.getVisibility());
        // After the amount changes to 100, every row is scaled by 100 from the same base.
        assertEquals(expected(others, "CNY", 100), rows());
    }

    @Test
    public void tappingRowMakesItDefaultAndDeleteUnselectsIt() throws Exception {
        // Tapping a row's body makes that currency the base, and CNY moves into the list in its
        // alphabetical place.
        row("USD").findViewById(R.id.cl_item).performClick();
        Support.await(() -> "USD".equals(text(main, R.id.tv_enname)));
        assertEquals(expected(Arrays.asList("AUD", "CAD", "CHF", "CNY", "EUR", "GBP", "HKD", "JPY", "NZD", "ZAR"),
                "USD", 1), rows());

        // Delete unselects the currency, so it leaves the list while USD stays the base.
        row("EUR").findViewById(R.id.iv_delete).performClick();
        Support.await(() -> !rows().containsKey("EUR"));
        assertEquals(expected(Arrays.asList("AUD", "CAD", "CHF", "CNY", "GBP", "HKD", "JPY", "NZD", "ZAR"), "USD", 1),
                rows());
    }

    @Test
    public void serviceDownShowsRetryAndRetryBringsListBack() throws Exception {
        StubServer.stop();
        // Refreshing with the stub stopped must show the no-connection view and hide the list, the
        // current-currency header and the loading view.
        slideDown();
        View noWifi = main.findViewById(R.id.ll_no_wifi);
        Support.await(() -> noWifi.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_current).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_loading).getVisibility());

        StubServer.start(StubServer.DEFAULT_PORT);
        // Retry reloads once the stub is back and brings back all ten rows.
        main.findViewById(R.id.tv_retry).performClick();
        Support.await(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, noWifi.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_current).getVisibility());
        assertEquals(10, rows().size());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void slideDownRefreshesWithLoadingView() throws Exception {
        View loading = main.findViewById(R.id.ll_loading);
        View spinner = main.findViewById(R.id.lv_loading);
        slideDown();
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        Support.await(() -> loading.getVisibility() == View.GONE);
        // After the reload the loading view is GONE, but the spinner inside it is left INVISIBLE.
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(10, rows().size());

        // a tap below the rows after the slide does not refresh again
        float below = list.getHeight() - 10;
        // Checks the setup itself: the tap point must lie below the last row.
        assertTrue(below > list.getChildAt(list.getChildCount() - 1).getBottom());
        long t = SystemClock.uptimeMillis();
        dispatch(t, MotionEvent.ACTION_DOWN, below);
        dispatch(t, MotionEvent.ACTION_UP, below);
        assertEquals(View.GONE, loading.getVisibility());

        // a short slide (under 50dp) does not refresh
        slide(30);
        assertEquals(View.GONE, loading.getVisibility());
    }

    private void slideDown() {
        slide(120);
    }

    /** Down, moves of 5px down to dp below (the list takes over past the touch slop), up. */
    private void slide(float dp) {
        // The drag starts 10px down and ends dp pixels further down. At density 2, a 120dp slide
        // ends at y = 250, reached by moves at 15, 20, ... 245 and then a final move at 250.
        float end = 10 + dp * main.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        dispatch(t, MotionEvent.ACTION_DOWN, 10);
        for (float y = 15; y < end; y += 5) {
            dispatch(t, MotionEvent.ACTION_MOVE, y);
        }
        // The loop stops short of end whenever end is not 15 plus a multiple of 5, so one more
        // move lands exactly on end before the up event.
        dispatch(t, MotionEvent.ACTION_MOVE, end);
        dispatch(t, MotionEvent.ACTION_UP, end);
    }

    private void dispatch(long time, int action, float y) {
        // Every event uses the same time, x is fixed at 100, and only y changes.
        MotionEvent event = MotionEvent.obtain(time, time, action, 100, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The shown rows as code -> value, in list order, each bound as the app binds it. */
    private Map<String, String> rows() {
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convertView means no row view is reused from another position.
            View row = list.getAdapter().getView(i, null, list);
            rows.put(text(row, R.id.tv_rate_enname), text(row, R.id.tv_rate_value));
        }
        return rows;
    }

    private View row(String code) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (code.equals(text(row, R.id.tv_rate_enname))) {
                return row;
            }
        }
        throw new AssertionError("no row " + code);
    }

    /** The values of amount units of base in each code, from the stub's own table. */
    @SuppressWarnings("unchecked")
    static Map<String, String> expected(List<String> codes, String base, double amount) throws Exception {
        // PER_USD is private to the stub, so it is read by reflection.
        Field field = StubServer.class.getDeclaredField("PER_USD");
        field.setAccessible(true);
        Map<String, Double> perUsd = (Map<String, Double>) field.get(null);
        Map<String, String> values = new LinkedHashMap<>();
        for (String code : codes) {
            // Converts through USD: amount times the code's per-USD rate divided by the base's.
            // Rounding to four places half up, stripping trailing zeros and printing plainly turns
            // amount 100 at a ratio of exactly 1 into 100.0000, then 1E+2, then "100".
            BigDecimal value = BigDecimal.valueOf(amount * (perUsd.get(code) / perUsd.get(base)));
            values.put(code, value.setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        }
        return values;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
