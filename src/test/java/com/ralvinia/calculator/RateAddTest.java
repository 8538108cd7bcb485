/*
 * Covers currency selection for the rate tab: the add screen's grouped list with check marks, its
 * search screen, and the repository rules behind them. The UI tests open the rate tab against the
 * stub server, press the plus button and follow each started intent into the next activity. Rows
 * come from calling the adapter's getView directly, so every row is bound even if it would be off
 * screen. The last two tests call RateRepository.instance directly to check the grouping order,
 * the first-use defaults, and how getRates filters by selection and by an excluded code.
 */
package com.ralvinia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.common.Json;
import app.common.KeyValueStore;
import app.rate.RateRepository;

import com.ralvinia.calculator.activity.MainActivity;
import com.ralvinia.calculator.activity.RateAddActivity;
import com.ralvinia.calculator.activity.RateSearchActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Job 9: the add-currency screen, its search screen, and the grouping and selection rules. */
@RunWith(RobolectricTestRunner.class)
public class RateAddTest {
    /**
     * The common-currency group in display order, USD first and the rest alphabetical; these are
     * exactly the codes selected on first use.
     */
    private static final List<String> NORMAL =
            Arrays.asList("USD", "AUD", "CAD", "CHF", "CNY", "EUR", "GBP", "HKD", "JPY", "NZD", "ZAR");

    @After
    public void tearDown() {
        Support.closeDatabases();
    }

    @Test
    public void addCurrencyListsGroupsWithChecksAndAddsPicked() throws Exception {
        MainActivity main = openRateTab();
        ListView rates = main.findViewById(R.id.lv_list);
        main.findViewById(R.id.iv_plus).performClick();
        RateAddActivity add = follow(main, RateAddActivity.class);
        ListView list = add.findViewById(R.id.lv_list);
        List<String> headers = new ArrayList<>();
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Header rows carry tv_group_name; every other row is a currency whose iv_selected
            // shows whether it is chosen.
            if (row.findViewById(R.id.tv_group_name) != null) {
                headers.add(text(row, R.id.tv_group_name));
            } else if (row.findViewById(R.id.iv_selected).getVisibility() == View.VISIBLE) {
                checked.add(text(row, R.id.tv_enname));
            }
        }
        // Only the first four headers are fixed here: the common group label, then the letter
        // groups from A.
        assertEquals(Arrays.asList(main.getString(R.string.rate_currency_group_normal), "A", "B", "C"),
                headers.subList(0, 4));
        assertEquals(NORMAL, checked);

        // Tapping a currency that is already selected only shows a toast and leaves the screen
        // open.
        row(list, "USD").performClick();
        assertEquals(add.getString(R.string.rate_currency_select_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // Tapping an unselected currency selects it and closes the screen. The rate tab then shows
        // 11 rows: the ten other common currencies plus BRL, with CNY as the base.
        row(list, "BRL").performClick();
        assertTrue(add.isFinishing());
        assertTrue(RateRepository.instance.isRateSelected("BRL"));
        Support.await(() -> rates.getAdapter().getCount() == 11);
        View brl = row(rates, "BRL");
        // The value BRL shows for one CNY must match the stub's own table, rounded the same way
        // RateTest.expected rounds.
        assertEquals(RateTest.expected(Arrays.asList("BRL"), "CNY", 1).get("BRL"), text(brl, R.id.tv_rate_value));
    }

    @Test
    public void searchOpensAndItsCloseButtonFinishes() throws Exception {
        MainActivity main = openRateTab();
        main.findViewById(R.id.iv_plus).performClick();
        RateAddActivity add = follow(main, RateAddActivity.class);
        add.findViewById(R.id.iv_search).performClick();
        RateSearchActivity search = follow(add, RateSearchActivity.class);
        search.findViewById(R.id.btn_close).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void groupedRatesHaveNormalGroupThenLetterHeaders() {
        StringBuilder shown = new StringBuilder();
        for (Json row : RateRepository.instance.getGroupedRates()) {
            String group = row.getString("groupname");
            // An empty groupname marks a currency row and a non-empty one marks a header, so
            // headers print in brackets and currencies print as their codes.
            shown.append(group.isEmpty() ? row.getString("enname") : "[" + group + "]").append(' ');
        }
        // The common codes appear once at the top, and the letter groups hold only the remaining
        // codes, so no code is listed twice.
        assertEquals("[常用货币] USD AUD CAD CHF CNY EUR GBP HKD JPY NZD ZAR [A] AED [B] BRL [C] CZK [D] DKK "
                + "[I] IDR INR ISK [K] KRW KZT [L] LKR [M] MOP MYR [N] NOK NPR [P] PHP PLN [Q] QAR "
                + "[R] RON RUB [S] SAR SEK SGD [T] THB TWD ", shown.toString());
    }

    @Test
    public void firstUseSelectsNormalGroupAndGetRatesFiltersSelection() {
        RateRepository.Companion rates = RateRepository.instance;
        // Before ensureRates runs nothing is selected, so the selected list is empty even with no
        // code excluded.
        assertTrue(rates.getRates(true, "").isEmpty());
        rates.ensureRates();
        assertEquals("CNY", KeyValueStore.get("rate_default"));
        assertEquals(NORMAL, codes(rates.getRates(true, "")));
        // The second argument is a code to leave out: an empty string drops nothing, and USD drops
        // the first of the eleven.
        assertEquals(NORMAL.subList(1, 11), codes(rates.getRates(true, "USD")));

        rates.setRateSelected("EUR", false);
        rates.setRateSelected("BRL", true);
        rates.ensureRates(); // a stored default keeps the user's selection
        // The result keeps USD first and the rest alphabetical, so the newly selected BRL falls
        // between AUD and CAD, while CNY is left out as the excluded code and EUR because it was
        // unselected.
        assertEquals(Arrays.asList("USD", "AUD", "BRL", "CAD", "CHF", "GBP", "HKD", "JPY", "NZD", "ZAR"),
                codes(rates.getRates(true, "CNY")));
        assertFalse(rates.isRateSelected("EUR"));
        // 35 equals the 11 common codes plus the 24 lettered ones in the grouped listing, so with
        // false neither the selection nor CNY narrows the result.
        assertEquals(35, rates.getRates(false, "CNY").size());
    }

    private static MainActivity openRateTab() throws Exception {
        StubServer.start(StubServer.DEFAULT_PORT);
        MainActivity main = Support.openTab(R.id.tv_rate);
        ListView list = main.findViewById(R.id.lv_list);
        // Waits until the rate list has an adapter, since both list helpers read rows through it.
        Support.await(() -> list.getAdapter() != null);
        return main;
    }

    /** Builds the activity that from started. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View row(ListView list, String code) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.tv_rate_enname); // a rate tab row, else an add-screen row
            name = name != null ? name : row.findViewById(R.id.tv_enname);
            if (name != null && code.equals(name.getText().toString())) {
                return row;
            }
        }
        // Header rows have neither name view and are skipped, and a code with no row fails the
        // test here.
        throw new AssertionError("no row " + code);
    }

    private static List<String> codes(List<Json> rates) {
        List<String> codes = new ArrayList<>();
        for (Json rate : rates) {
            codes.add(rate.getString("enname"));
        }
        return codes;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
