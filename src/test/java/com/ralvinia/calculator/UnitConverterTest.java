/*
 * Checks the unit converter: a category on the more tab starts ConvertActivity, whose header holds
 * the selected unit and its value and whose list holds every other unit. Rows are built through
 * the ListView's adapter. Numbers are typed on a keypad that a header tap opens and closes. While
 * the keypad is open, a row tap only closes it; otherwise the tap selects that unit. Expected
 * values follow from fixed factors, temperature offsets and a display format that rounds to six
 * decimals and uses exponent form for very large or very small values.
 */
package com.ralvinia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvinia.calculator.activity.ConvertActivity;
import com.ralvinia.calculator.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/** Job 10: the unit converter opened from the more tab, its keypad, unit choice and number format. */
@RunWith(RobolectricTestRunner.class)
public class UnitConverterTest {
    private MainActivity main;

    @Before
    public void openMain() throws Exception {
        main = Support.openTab(R.id.tv_more);
    }

    @After
    public void tearDown() {
        Support.closeDatabases();
    }

    /** Taps a category on the more tab and builds the converter screen it starts. */
    private Activity open(int categoryId) {
        // The category views live in the more fragment's view, so they are looked up there rather
        // than in the activity.
        View more = main.getSupportFragmentManager().findFragmentById(R.id.fragment_more).requireView();
        more.findViewById(categoryId).performClick();
        // The click records the intent, and the converter screen is then built from it with
        // whatever extras the category put in.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConvertActivity.class.getName(), next.getComponent().getClassName());
        // Each call builds a new ConvertActivity, so a later open shows only what was stored, not
        // earlier view state.
        return Robolectric.buildActivity(ConvertActivity.class, next).setup().get();
    }

    /** The header (selected unit): "name unit value". */
    private static String header(Activity a) {
        View h = a.findViewById(R.id.ll_value);
        // Joins the three header fields with spaces so one string checks name, symbol and value.
        return text(h, R.id.tv_name) + " " + text(h, R.id.tv_unit) + " " + text(h, R.id.tv_value);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The list's row views, by unit. */
    private static Map<String, View> rowViews(Activity a) {
        ListView list = a.findViewById(R.id.lv_list);
        ListAdapter adapter = list.getAdapter();
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is made fresh by the adapter with no recycled view, so every unit is
            // covered whatever the screen height. Values are read when a row is built, so rows
            // must be rebuilt after each change.
            View row = adapter.getView(i, null, list);
            // Rows are keyed by unit symbol; the selected unit is left out of the list, so it
            // never appears here.
            rows.put(text(row, R.id.tv_unit), row);
        }
        return rows;
    }

    /** The shown value of each other unit. */
    private static Map<String, String> rows(Activity a) {
        Map<String, String> values = new LinkedHashMap<>();
        rowViews(a).forEach((unit, row) -> values.put(unit, text(row, R.id.tv_value)));
        return values;
    }

    /** Taps the keypad keys, opening the keypad first if it is closed. */
    private static void keys(Activity a, String... keys) {
        View keyboard = a.findViewById(R.id.ll_keyboard);
        // A header tap toggles the keypad, so it is tapped only when the keypad is closed.
        if (keyboard.getVisibility() != View.VISIBLE) {
            a.findViewById(R.id.ll_value).performClick();
        }
        for (String key : keys) {
            // Keys are found by tag inside the keypad, as in Support.press.
            keyboard.findViewWithTag(key).performClick();
        }
    }

    @Test
    public void lengthFromTheMoreTabConvertsOneKilometre() {
        Activity length = open(R.id.tv_length);
        // The title and the default selection come from the category: length starts on km with
        // value 1.
        assertEquals("长度", ((TextView) length.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("千米 km 1", header(length));
        Map<String, String> rows = rows(length);
        // Nine other units are listed; the selected one is excluded.
        assertEquals(9, rows.size());
        assertEquals("1000", rows.get("m"));
        assertEquals("100000", rows.get("cm"));
        // 1 km = 0.621371 mi after rounding to six decimals.
        assertEquals("0.621371", rows.get("mi"));
    }

    @Test
    public void temperatureConvertsByOffsetsNotFactors() {
        Activity temperature = open(R.id.tv_temperature);
        // The 00 key appends two zeros: 1 then 00 gives 100.
        keys(temperature, "1", "00");
        assertEquals("摄氏度 ℃ 100", header(temperature));
        Map<String, String> rows = rows(temperature);
        // 100 °C gives ×9/5+32 = 212 °F, +273.15 = 373.15 K, 373.15×9/5 = 671.67 °R and ×4/5 = 80
        // °Re. No single factor could give both 212 and 373.15.
        assertEquals("212", rows.get("℉"));
        assertEquals("373.15", rows.get("K"));
        assertEquals("671.67", rows.get("°R"));
        assertEquals("80", rows.get("°Re"));

        // From another unit: 212 °F is 100 °C.
        temperature.findViewById(R.id.ll_value).performClick();
        // The header tap just above closed the keypad left open by the keys, so this row tap
        // selects ℉ instead of only closing it.
        rowViews(temperature).get("℉").performClick();
        // Entry on the newly selected unit starts empty, so 212 replaces the shown value;
        // appending to 212 would not give 100 °C.
        keys(temperature, "2", "1", "2");
        assertEquals("100", rows(temperature).get("℃"));
        assertEquals("373.15", rows(temperature).get("K"));
    }

    @Test
    public void formatUsesExponentsBeyondSixDigitsAndTrimsSixDecimals() {
        Activity length = open(R.id.tv_length);
        // 1 followed by three 00 keys gives 1000000 km, which is 1e9 m.
        keys(length, "1", "00", "00", "00");
        Map<String, String> rows = rows(length);
        // Large results show as mantissa and exponent with no plus sign and no zero padding.
        assertEquals("1e9", rows.get("m"));
        assertEquals("1e11", rows.get("cm"));
        assertEquals("1e12", rows.get("mm"));
        // Below the exponent limit: at most six decimals, rounded, trailing zeros dropped.
        assertEquals("621371.192237", rows.get("mi"));

        // c clears to 0, and a new entry of 1 km begins.
        keys(length, "c", "1");
        rows = rows(length);
        // 1 km is 39370.0787401… in, which rounds at six decimals to 39370.078740; dropping the
        // trailing zero leaves 39370.07874.
        assertEquals("39370.07874", rows.get("in"));
        // 1000000 mm still shows in full, so the switch to exponent form lies above a million.
        assertEquals("1000000", rows.get("mm"));

        Activity volume = open(R.id.tv_volume);
        // The keypad is closed on a fresh screen, so this tap selects cm³.
        rowViews(volume).get("cm³").performClick();
        // 0.001 cm³ is 1e-9 m³ and 0.001 mL, since 1 cm³ = 1 mL.
        keys(volume, "0", ".", "0", "0", "1");
        assertEquals("立方厘米 cm³ 0.001", header(volume));
        // Tiny values also take exponent form instead of rounding to 0 at six decimals.
        assertEquals("1e-9", rows(volume).get("m³"));
        assertEquals("0.001", rows(volume).get("mL"));
    }

    @Test
    public void tappedUnitBecomesSelectedAndIsRememberedPerCategory() {
        Activity length = open(R.id.tv_length);
        // The value stays 1 while the unit becomes m, so the list is recomputed from 1 m: 0.001 km
        // and 100 cm.
        rowViews(length).get("m").performClick();
        assertEquals("米 m 1", header(length));
        Map<String, String> rows = rows(length);
        assertFalse(rows.containsKey("m"));
        assertEquals("0.001", rows.get("km"));
        assertEquals("100", rows.get("cm"));
        // Back finishes the screen; the choice of m is kept, and the next length screen opens with
        // it.
        length.findViewById(R.id.iv_back).performClick();
        assertTrue(length.isFinishing());

        assertEquals("米 m 1", header(open(R.id.tv_length)));
        // Area keeps its own default, so the stored choice is per category.
        assertEquals("平方千米 km² 1", header(open(R.id.tv_area)));
    }

    @Test
    public void keypadTypesDeletesAndClears() {
        Activity length = open(R.id.tv_length);
        View keyboard = length.findViewById(R.id.ll_keyboard);
        // The keypad starts closed; keys() opens it by tapping the header.
        assertEquals(View.GONE, keyboard.getVisibility());
        // A new entry starts empty: a leading point is ignored, digits follow, at most 4 decimals.
        keys(length, ".", "2", ".", "5", "6", "7", "8", "9");
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertEquals("千米 km 2.5678", header(length));
        assertEquals("2567.8", rows(length).get("m"));
        // Two deletes remove 8 and 7: 2.56 km = 2560 m.
        keys(length, "del", "del");
        assertEquals("千米 km 2.56", header(length));
        assertEquals("2560", rows(length).get("m"));
        // c resets the value to 0 but keeps the keypad open and the unit unchanged.
        keys(length, "c");
        assertEquals("千米 km 0", header(length));
        assertEquals("0", rows(length).get("m"));
        // Zeros first, then 3, then two deletes still end at 0: deleting never leaves the value
        // empty.
        keys(length, "00", "0", "3", "del", "del");
        assertEquals("千米 km 0", header(length));

        // While the keypad is open a row tap only closes it; "=" closes it too.
        rowViews(length).get("m").performClick();
        // The m row tap only closed the keypad; the header still shows km.
        assertEquals(View.GONE, keyboard.getVisibility());
        assertEquals("千米 km 0", header(length));
        // keys() reopens the keypad, 7 replaces the 0, and = closes it, leaving 7 km = 7000 m.
        keys(length, "7", "=");
        assertEquals(View.GONE, keyboard.getVisibility());
        assertEquals("7000", rows(length).get("m"));
    }
}
