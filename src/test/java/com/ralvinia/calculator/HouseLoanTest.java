/*
 * Fills the house loan fragment's forms in MainActivity, taps calculate, and checks the result
 * screen's figures and schedule table against loan arithmetic. Amounts are typed in units of ten
 * thousand yuan, rates in percent and LPR points in basis points. So 100 and 30 with an LPR of 4.2
 * mean 1,000,000 at 4.50 %. Helpers read the started intent from the main activity's shadow and
 * build the next screen from it. Each read consumes the intent, so a null read shows that nothing
 * new was started.
 */
package com.ralvinia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvinia.calculator.activity.HouseInterestActivity;
import com.ralvinia.calculator.activity.HouseResultActivity;
import com.ralvinia.calculator.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the house loan forms, their choices and checks, and the result and interest screens. */
@RunWith(RobolectricTestRunner.class)
public class HouseLoanTest {
    private MainActivity main;
    private View house;

    /**
     * Opens the house tab and keeps the fragment's view, where all form fields and buttons are
     * looked up.
     */
    @Before
    public void openHouseTab() throws Exception {
        main = Support.openTab(R.id.tv_house);
        house = main.getSupportFragmentManager().findFragmentById(R.id.fragment_house).requireView();
    }

    @After
    public void tearDown() { Support.closeDatabases(); }

    private void type(int id, String text) {
        ((EditText) house.findViewById(id)).setText(text);
    }

    private void tap(int... ids) {
        for (int id : ids) house.findViewById(id).performClick();
    }

    /** Taps calculate and builds the result screen it starts. */
    private Activity calculate() {
        // Checks that calculate started the result screen, then builds that activity from the very
        // intent, so the result reflects what was typed.
        tap(R.id.tv_calculate);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HouseResultActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HouseResultActivity.class, next).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static double money(String text) {
        // Drops the grouping commas and the yuan suffix: "5,066.85元" gives 5066.85.
        return Double.parseDouble(text.replace(",", "").replace("元", ""));
    }

    /** Cell [col] (0 number, 1 payment, 2 principal, 3 interest, 4 balance) of schedule row [row] (header is 0). */
    private static double cell(Activity a, int row, int col) {
        // Row 0 is the header, so schedule month k sits at child k.
        TableRow r = (TableRow) ((TableLayout) a.findViewById(R.id.table_schedule)).getChildAt(row);
        return money(((TextView) r.getChildAt(col)).getText().toString());
    }

    private void businessForm(String cost, String years, String lpr, String point) {
        type(R.id.et_business_cost, cost);
        type(R.id.et_business_years, years);
        type(R.id.et_business_lpr, lpr);
        type(R.id.et_business_point, point);
    }

    @Test
    public void businessLoanEqualInstallmentShowsPaymentTotalsAndSchedule() {
        // The inputs give r = 4.5 % / 12 = 0.00375 a month over n = 360 months.
        businessForm("100", "30", "4.2", "30");
        Activity result = calculate();
        // An equal installment is P·r·(1+r)^n / ((1+r)^n − 1). Here (1.00375)^360 ≈ 3.8477, so
        // 1,000,000 × 0.00375 × 3.8477 / 2.8477 ≈ 5,066.85.
        assertEquals("5,066.85元", text(result, R.id.tv_month_value));
        assertEquals(View.VISIBLE, result.findViewById(R.id.tv_every_month).getVisibility());
        assertEquals("4.50%", text(result, R.id.tv_business_all_rate));
        assertEquals("100万元", text(result, R.id.tv_business_all_cost));
        assertEquals("30年", text(result, R.id.tv_business_all_year));
        TableLayout table = result.findViewById(R.id.table_schedule);
        // One header row plus one row per month.
        assertEquals(1 + 360, table.getChildCount());
        assertEquals("第360期", ((TextView) ((TableRow) table.getChildAt(360)).getChildAt(0)).getText().toString());

        // Schedule rules: a fixed payment, interest of the first month on the whole loan, principal
        // summing to the loan, the balance (all still payable) falling to 0 and totals that add up.
        double principal = 0;
        for (int row = 1; row <= 360; row++) {
            assertEquals(5066.85, cell(result, row, 1), 0.001);
            // Each payment splits into principal and interest, allowing one cent of rounding.
            assertEquals(cell(result, row, 1), cell(result, row, 2) + cell(result, row, 3), 0.011);
            principal += cell(result, row, 2);
        }
        assertEquals(1000000, principal, 1);
        // The first month's interest is 1,000,000 × 0.00375 = 3,750.
        assertEquals(3750.00, cell(result, 1, 3), 0.001);
        assertEquals(0, cell(result, 360, 4), 0.001);
        double total = money(text(result, R.id.tv_all_amount));
        assertEquals(5066.85, total / 360, 0.005);
        // After month 1 the balance is the total repayment less one payment, about 360 × 5,066.85
        // − 5,066.85.
        assertEquals(total - 5066.85, cell(result, 1, 4), 0.011);
        assertEquals(total - 1000000, money(text(result, R.id.tv_all_interest)), 0.01);

        result.findViewById(R.id.iv_back).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void equalPrincipalPaymentsFallByAConstantStep() {
        businessForm("100", "30", "4.2", "30");
        // Switches to equal principal: 1,000,000 / 360 = 2,777.78 of principal a month.
        tap(R.id.tv_business_benjin);
        Activity result = calculate();
        // First month: 2,777.78 of principal plus 3,750 of interest = 6,527.78.
        assertEquals("6,527.78元", text(result, R.id.tv_month_value));
        assertEquals(View.VISIBLE, result.findViewById(R.id.tv_first_month).getVisibility());
        for (int row = 1; row <= 360; row++) {
            assertEquals(2777.78, cell(result, row, 2), 0.001);
            if (row > 1) {
                // Each month's interest is on a balance 2,777.78 lower: 2,777.78 x 4.5 % / 12.
                assertEquals(10.42, cell(result, row - 1, 1) - cell(result, row, 1), 0.011);
            }
        }
        // Last month: 2,777.78 plus the interest on that same 2,777.78, which is 10.42, gives
        // 2,788.19.
        assertEquals(2788.19, cell(result, 360, 1), 0.001);
        assertEquals(0, cell(result, 360, 4), 0.001);
    }

    @Test
    public void rateChoicesSwitchTheRate() {
        businessForm("100", "30", "4.2", "30");
        // Reduce subtracts the points, 4.2 − 0.30 = 3.90 %; add then gives 4.50 % again.
        tap(R.id.tv_business_reduce);
        assertEquals("3.90%", text(calculate(), R.id.tv_business_all_rate));
        tap(R.id.tv_business_add);
        assertEquals("4.50%", text(calculate(), R.id.tv_business_all_rate));

        tap(R.id.tv_business_base);
        // Base-rate mode hides the LPR row and shows the rate and discount row.
        assertEquals(View.GONE, house.findViewById(R.id.ll_line_business_lpr).getVisibility());
        assertEquals(View.VISIBLE, house.findViewById(R.id.ll_line_business_business).getVisibility());
        type(R.id.et_business_rate, "4.9");
        type(R.id.et_business_discount, "0.9");
        // 4.9 × 0.9 = 4.41 %.
        assertEquals("4.41%", text(calculate(), R.id.tv_business_all_rate));
        tap(R.id.tv_business_lpr);
        assertEquals(View.VISIBLE, house.findViewById(R.id.ll_line_business_lpr).getVisibility());
        // Back in LPR mode, the earlier LPR and points give 4.50 % again.
        assertEquals("4.50%", text(calculate(), R.id.tv_business_all_rate));
    }

    @Test
    public void fundAndCombinedForms() {
        businessForm("100", "20", "4.2", "30");
        // The 20-year business payment is kept to check the combined form's sum against it.
        double business = money(text(calculate(), R.id.tv_month_value));

        tap(R.id.tv_funds);
        assertEquals(View.VISIBLE, house.findViewById(R.id.ll_conent_fund).getVisibility());
        assertEquals(View.GONE, house.findViewById(R.id.ll_conent_business).getVisibility());
        type(R.id.et_fund_cost, "50");
        type(R.id.et_fund_years, "20");
        type(R.id.et_fund_rate, "3.1");
        Activity fund = calculate();
        // 500,000 at 3.1 % / 12 over 240 months: (1 + 0.0025833)^240 ≈ 1.8574, which gives about
        // 2,798.08.
        assertEquals("2,798.08元", text(fund, R.id.tv_month_value));
        assertEquals("3.10%", text(fund, R.id.tv_funds_all_rate));
        assertEquals(240 + 1, ((TableLayout) fund.findViewById(R.id.table_schedule)).getChildCount());

        tap(R.id.tv_both);
        type(R.id.et_union_fund_cost, "50");
        type(R.id.et_union_fund_rate, "3.1");
        type(R.id.et_union_business_cost, "100");
        type(R.id.et_union_business_lpr, "4.2");
        type(R.id.et_union_business_point, "30");
        type(R.id.et_union_years, "20");
        Activity union = calculate();
        // A combined loan over the same 20 years pays the sum of its two parts' payments.
        assertEquals(business + 2798.08, money(text(union, R.id.tv_month_value)), 0.011);
        assertEquals("4.50%", text(union, R.id.tv_business_all_rate));
        assertEquals("3.10%", text(union, R.id.tv_funds_all_rate));
        assertEquals(0, cell(union, 240, 4), 0.001);

        // The combined form's own choices: base rate x discount, equal principal.
        tap(R.id.tv_unit_base, R.id.tv_unit_benjin);
        type(R.id.et_union_business_rate, "4.9");
        type(R.id.et_union_business_discount, "0.9");
        union = calculate();
        // In the combined form too, base rate 4.9 × discount 0.9 gives 4.41 %.
        assertEquals("4.41%", text(union, R.id.tv_business_all_rate));
        assertEquals(View.VISIBLE, union.findViewById(R.id.tv_first_month).getVisibility());
        // First month: 1,500,000 / 240 of principal plus 500,000 x 3.1 % / 12 + 1,000,000 x 4.41 % / 12.
        assertEquals(6250 + 1291.67 + 3675, money(text(union, R.id.tv_month_value)), 0.011);
    }

    /** Taps calculate and checks that only the toast appears. */
    private void expectToast(String message) {
        tap(R.id.tv_calculate);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity consumes intents, so a null here means calculate opened no
        // screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void eachMissingFieldGivesItsToastAndOpensNothing() {
        // The checks run in field order and stop at the first gap, so filling one field brings up
        // the next message. A cost of 0 counts as missing.
        expectToast("请输入贷款金额");
        type(R.id.et_business_cost, "0");
        expectToast("请输入贷款金额");
        type(R.id.et_business_cost, "100");
        expectToast("请输入贷款年限");
        type(R.id.et_business_years, "30");
        expectToast("请输入LPR利率");
        // Base-rate mode needs its own rate and discount, so those checks replace the LPR check.
        tap(R.id.tv_business_base);
        expectToast("请输入贷款利率");
        type(R.id.et_business_rate, "4.9");
        expectToast("请输入利率折扣");

        tap(R.id.tv_funds);
        expectToast("请输入公积金贷款金额");
        type(R.id.et_fund_cost, "50");
        expectToast("请输入公积金贷款年限");
        type(R.id.et_fund_years, "20");
        expectToast("请输入公积金贷款利率");

        tap(R.id.tv_both);
        // The combined form checks the fund amount and rate, then the business amount and LPR, and
        // only then the shared years.
        expectToast("请输入公积金贷款金额");
        type(R.id.et_union_fund_cost, "50");
        expectToast("请输入公积金贷款利率");
        type(R.id.et_union_fund_rate, "3.1");
        expectToast("请输入商业贷款金额");
        type(R.id.et_union_business_cost, "100");
        expectToast("请输入商业贷款LPR利率");
        type(R.id.et_union_business_lpr, "4.2");
        expectToast("请输入贷款年限");
        tap(R.id.tv_unit_base);
        expectToast("请输入商业贷款利率");
        type(R.id.et_union_business_rate, "4.9");
        expectToast("请输入商业贷款利率折扣");
    }

    @Test
    public void interestScreenOpensAndCloses() {
        tap(R.id.tv_interest);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HouseInterestActivity.class.getName(), next.getComponent().getClassName());
        Activity interest = Robolectric.buildActivity(HouseInterestActivity.class, next).setup().get();
        interest.findViewById(R.id.btn_close).performClick();
        assertTrue(interest.isFinishing());
    }
}
