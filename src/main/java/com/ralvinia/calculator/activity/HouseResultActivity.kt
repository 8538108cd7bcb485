/*
 * Shows a repayment result screen for a "business" loan, a "funds" loan or the union of both,
 * using a JSON string passed in the intent's "param" extra. onCreate sets up the layout and back
 * button, and handleIntent then picks a show method by the "type" extra. Each show method
 * multiplies the amount by 10000 and divides the percent rate by 100. It then builds a
 * month-by-month schedule with the equal-installment or equal-principal builder, and fills the
 * summary views and the table. Every schedule row is a DoubleArray of payment, principal, interest
 * and a fourth slot, which fillScheduleTable later overwrites with the remaining total.
 */
package com.ralvinia.calculator.activity

import com.ralvinia.calculator.ViewIds
import app.common.AppUtils
import app.common.Json
import app.common.Stats
import android.os.Bundle
import android.view.View
import android.widget.TableRow
import android.widget.TextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import androidx.appcompat.app.AppCompatActivity
import com.ralvinia.calculator.R
import kotlin.math.pow

class HouseResultActivity : AppCompatActivity() {

    /**
     * Any "type" other than the three handled values leaves the result views unfilled, but the
     * page view is still tracked.
     */
    private fun handleIntent() {
        val type = intent.getStringExtra("type");
        val param = Json(intent.getStringExtra("param").toString());
        when (type) {
            "business" -> showBusinessResult(param);
            "funds" -> showFundsResult(param);
            "union" -> showUnionResult(param)
        }
        Stats.track(Stats.Category.Actshow, "houseresult")
    }

    private fun showUnionResult(param: Json) {
        val year: Int = param.getInt("year")
        val fundscost: Double = param.getDouble("fundscost") * 10000
        val fundsrate: Double = param.getDouble("fundsrate")
        val businesscost: Double = param.getDouble("businesscost") * 10000
        // Same rate rule as showBusinessResult, but read from the business-prefixed keys: a
        // non-zero ratetype scales the base rate by the discount, otherwise points shift the LPR.
        val businessrate: Double = if (param.getInt("ratetype") != 0) {
            param.getDouble("businessrate") * param.getDouble("businessdiscount")
        } else {
            param.getDouble("businesslpr") + (if (param.getInt(
                    "businesspointcode" //商贷加点模式下，正负点数
                ) != 0
            ) {
                -0.01
            } else {
                0.01
            }) * param.getDouble("businesspoint") //商贷利率
        }
        // Both loans use the same builder and the same year, so their schedules have equal length,
        // which mergeSchedules needs. The headline value is the sum of the two first-month
        // payments.
        val monthvalue: Pair<Double, ArrayList<DoubleArray>>?
        if (param.getInt("type") == 0) {
            // Type 0 selects equal installments and shows the every-month label. Any other value
            // selects equal principal, whose first payment is the largest, and shows the
            // first-month label.
            findViewById<TextView>(ViewIds.tv_every_month).visibility = View.VISIBLE;
            val bsvalue =
                buildEqualInstallmentSchedule(
                    businesscost,
                    year,
                    businessrate / 100
                );//business month pay value array
            val fdvalue =
                buildEqualInstallmentSchedule(fundscost, year, fundsrate / 100); //funds month pay value array
            monthvalue = Pair(
                bsvalue.first + fdvalue.first,
                mergeSchedules(bsvalue.second, fdvalue.second)
            ) //sum month pay value array
        } else {
            findViewById<TextView>(ViewIds.tv_first_month).visibility = View.VISIBLE;
            val bsvalue =
                buildEqualPrincipalSchedule(
                    businesscost,
                    year,
                    businessrate / 100
                );//business month pay value array
            val fdvalue =
                buildEqualPrincipalSchedule(fundscost, year, fundsrate / 100); //funds month pay value array
            monthvalue = Pair(
                bsvalue.first + fdvalue.first,
                mergeSchedules(bsvalue.second, fdvalue.second)
            ) //sum month pay value array
        }
        findViewById<TextView>(ViewIds.tv_month_value).text = formatMonthlyPayment(monthvalue.first);
        findViewById<LinearLayout>(ViewIds.ll_over_line_funds).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.ll_over_line_business).visibility = View.VISIBLE
        // The cost labels show the amount as entered, in units of 10000, not the multiplied sums
        // used for the schedule.
        findViewById<TextView>(ViewIds.tv_funds_all_cost).text =
            formatTotalCost(param.getDouble("fundscost"))
        findViewById<TextView>(ViewIds.tv_funds_all_rate).text = formatPercent(fundsrate)
        findViewById<TextView>(ViewIds.tv_funds_all_year).text = formatYears(year)
        findViewById<TextView>(ViewIds.tv_business_all_cost).text =
            formatTotalCost(param.getDouble("businesscost"))
        findViewById<TextView>(ViewIds.tv_business_all_rate).text = formatPercent(businessrate)
        findViewById<TextView>(ViewIds.tv_business_all_year).text = formatYears(year)
        // Column 2 of the merged rows sums to total interest and column 0 to total repayment.
        val interest = monthvalue.second.sumOf { it[2] }
        val amount = monthvalue.second.sumOf { it[0] }
        findViewById<TextView>(ViewIds.tv_all_interest).text =
            AppUtils.helpers.formatNumber(interest, 2, true)
        findViewById<TextView>(ViewIds.tv_all_amount).text =
            AppUtils.helpers.formatNumber(amount, 2, true)
        fillScheduleTable(amount, monthvalue.second)
    }

    /**
     * Adds business and funds rows element by element for payment, principal and interest, and
     * leaves the fourth slot at 0 for fillScheduleTable. Lists of unequal length give an empty
     * list, which leaves the table empty and both totals at 0.
     */
    private fun mergeSchedules(
        bsvalue: ArrayList<DoubleArray>,
        fdvalue: ArrayList<DoubleArray>
    ): ArrayList<DoubleArray> {
        val result: ArrayList<DoubleArray> = ArrayList()
        if (bsvalue.size != fdvalue.size) {
            return result
        }
        var i = 0
        bsvalue.forEach {
            result.add(doubleArrayOf(it[0] + fdvalue[i][0], it[1] + fdvalue[i][1], it[2] + fdvalue[i][2], 0.0))
            ++i
        }
        return result;
    }

    /**
     * 格式化百分比显示
     */
    private fun formatPercent(rate: Double): String {
        return AppUtils.helpers.resolveString(
            R.string.house_result_over_percent
        ).replace(
            "{0}",
            AppUtils.helpers.formatNumber(
                rate,
                2
            )
        );
    }

    /**
     * Strips a zero fraction from the double's text before filling the {0} placeholder, so 100.0
     * prints as 100 while 12.5 stays 12.5.
     */
    private fun formatTotalCost(fundscost: Double): String {
        return AppUtils.helpers.resolveString(R.string.house_result_over_cost)
            .replace("{0}", fundscost.toString().trimEnd('0').trimEnd('.'));
    }

    /**
     * 格式化还款年限显示
     */
    private fun formatYears(years: Int): String {
        return AppUtils.helpers.resolveString(
            R.string.house_result_over_years
        ).replace(
            "{0}",
            years.toString()
        );
    }

    /**
     * 格式化月还款额显示
     */
    private fun formatMonthlyPayment(monthvalueFirst: Double): String {
        return AppUtils.helpers.resolveString(R.string.house_result_over_rmb).replace(
            "{0}",
            AppUtils.helpers.formatNumber(monthvalueFirst, 2, true)
        );
    }

    /**
     * Funds-only path: the rate is used as entered, with no discount or LPR rule, and only the
     * funds summary line is made visible.
     */
    private fun showFundsResult(param: Json) {
        val cost: Double = param.getDouble("cost") * 10000
        val year: Int = param.getInt("year")
        val rate: Double = param.getDouble("rate")
        val monthvalue: Pair<Double, ArrayList<DoubleArray>>
        if (param.getInt("type") == 0) {
            findViewById<TextView>(ViewIds.tv_every_month).visibility = View.VISIBLE;
            monthvalue = buildEqualInstallmentSchedule(cost, year, rate / 100);
        } else {
            findViewById<TextView>(ViewIds.tv_first_month).visibility = View.VISIBLE;
            monthvalue = buildEqualPrincipalSchedule(cost, year, rate / 100);
        }
        findViewById<TextView>(ViewIds.tv_month_value).text =
            formatMonthlyPayment(monthvalue.first);
        findViewById<LinearLayout>(ViewIds.ll_over_line_funds).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.tv_funds_all_cost).text =
            formatTotalCost(param.getDouble("cost"))
        findViewById<TextView>(ViewIds.tv_funds_all_rate).text = formatPercent(rate)
        findViewById<TextView>(ViewIds.tv_funds_all_year).text = formatYears(year)
        val totalAmount = monthvalue.second.sumOf { it[0] }
        val interest = monthvalue.second.sumOf { it[2] }
        findViewById<TextView>(ViewIds.tv_all_interest).text =
            AppUtils.helpers.formatNumber(interest, 2, true)
        findViewById<TextView>(ViewIds.tv_all_amount).text =
            AppUtils.helpers.formatNumber(totalAmount, 2, true)
        fillScheduleTable(totalAmount, monthvalue.second)
    }

    /**
     * Business-only path; only the business summary line is made visible.
     */
    private fun showBusinessResult(param: Json) {
        val cost: Double = param.getDouble("cost") * 10000
        val year: Int = param.getInt("year")
        val rate: Double =
            if (param.getInt("ratetype") != 0) { //按利率模式 即 param["ratetype"]==0 按Lpr模式
                param.getDouble("rate") * param.getDouble("discount")
            } else {
                // In LPR mode each point is 0.01 percentage points. For example, 20 points with
                // pointcode 0 turn an LPR of 3.95 into 4.15, and with a non-zero pointcode into
                // 3.75.
                param.getDouble("lpr") + (if (param.getInt(
                        "pointcode"
                    ) != 0
                ) {
                    -0.01
                } else {
                    0.01
                }) * param.getDouble("point")
            }
        val monthvalue: Pair<Double, ArrayList<DoubleArray>>
        if (param.getInt("type") == 0) {
            findViewById<TextView>(ViewIds.tv_every_month).visibility = View.VISIBLE;
            monthvalue = buildEqualInstallmentSchedule(cost, year, rate / 100);
        } else {
            findViewById<TextView>(ViewIds.tv_first_month).visibility = View.VISIBLE;
            monthvalue = buildEqualPrincipalSchedule(cost, year, rate / 100);
        }
        findViewById<TextView>(ViewIds.tv_month_value).text =
            formatMonthlyPayment(monthvalue.first);
        findViewById<TextView>(ViewIds.tv_business_all_cost).text =
            formatTotalCost(param.getDouble("cost"))
        findViewById<TextView>(ViewIds.tv_business_all_rate).text = formatPercent(rate)
        findViewById<TextView>(ViewIds.tv_business_all_year).text = formatYears(year)
        findViewById<LinearLayout>(ViewIds.ll_over_line_business).visibility = View.VISIBLE
        // totalAmount is the sum of all monthly payments, principal plus interest, and is the
        // starting value for the remaining column in fillScheduleTable.
        val totalAmount = monthvalue.second.sumOf { it[0] }
        val interest = monthvalue.second.sumOf { it[2] }
        findViewById<TextView>(ViewIds.tv_all_interest).text =
            AppUtils.helpers.formatNumber(interest, 2, true)
        findViewById<TextView>(ViewIds.tv_all_amount).text =
            AppUtils.helpers.formatNumber(totalAmount, 2, true)
        fillScheduleTable(totalAmount, monthvalue.second)
    }

    /**
     * Writes into each passed row's fourth slot what is left of the total repayment after that
     * month's payment. For example, payments of 10600 and 10550 out of 21150 leave 10550, then 0.
     * It then inflates one TableRow per month, labelled from 1, and appends it to the schedule
     * table.
     */
    private fun fillScheduleTable(totalAmount: Double, monthvalue: ArrayList<DoubleArray>) {
        var loan = AppUtils.helpers.toDoubleOrZero(totalAmount.toString())
        monthvalue.forEach {
            loan -= AppUtils.helpers.toDoubleOrZero(it[0].toString())
            it[3] = loan
        }
        var index = 0;
        monthvalue.forEach {
            index++
            val view = View.inflate(
                AppUtils.helpers.context!!,
                R.layout.view_house_result_item,
                null
            ) as TableRow
            view.findViewById<TextView>(ViewIds.tv_number).text =
                AppUtils.helpers.resolveString(R.string.house_result_tiem_number)
                    .replace("{0}", index.toString())
            view.findViewById<TextView>(ViewIds.tv_month).text =
                AppUtils.helpers.formatNumber(it[0], 2, true)
            view.findViewById<TextView>(ViewIds.tv_base).text =
                AppUtils.helpers.formatNumber(it[1], 2, true)
            view.findViewById<TextView>(ViewIds.tv_interest).text =
                AppUtils.helpers.formatNumber(it[2], 2, true)
            view.findViewById<TextView>(ViewIds.tv_left).text =
                AppUtils.helpers.formatNumber(it[3], 2, true)
            findViewById<TableLayout>(ViewIds.table_schedule).addView(view)
        }
    }


    /**
     * Every month repays cost / n of principal plus interest on the balance still owed, so
     * payments fall over time and the returned first payment is the largest. For example, 120000
     * over 1 year at 0.06 gives 10000 principal, 600 interest and 10600 paid in month 1, then 550
     * and 10550 in month 2. year must be at least 1, since data[0] is read.
     */
    private fun buildEqualPrincipalSchedule(
        cost: Double,
        year: Int,
        rate: Double
    ): Pair<Double, ArrayList<DoubleArray>> {
        val data: ArrayList<DoubleArray> = ArrayList()
        val r = rate / 12; // Monthly interest rate
        val n = year * 12; // Total payment periods (months)
        val principalPerMonth = cost / n.toDouble() // Fixed principal per month
        var paidPrincipal = 0.0
        repeat(n) {
            // Interest is computed before paidPrincipal grows, so it uses the balance at the start
            // of the month.
            val linearInterest = (cost - paidPrincipal) * r
            paidPrincipal += principalPerMonth
            data.add(
                doubleArrayOf(
                    principalPerMonth + linearInterest,
                    principalPerMonth,
                    linearInterest,
                    0.0
                )
            )
        }
        return Pair(data[0][0], data);
    }

    /**
     * The fixed payment is P·r·(1+r)^n / ((1+r)^n − 1), and month k's principal is P·r·(1+r)^k /
     * ((1+r)^n − 1). That principal grows by the factor 1+r each month, and the n shares sum to P.
     * For example, 120000 over 12 months at r = 0.005 gives a payment of about 10327.94, with a
     * month-1 principal of about 9727.94 plus 600 interest.
     */
    private fun buildEqualInstallmentSchedule(
        cost: Double,
        year: Int,
        rate: Double
    ): Pair<Double, ArrayList<DoubleArray>> {
        val schedule: ArrayList<DoubleArray> = ArrayList()
        val r = rate / 12; // Monthly interest rate
        val n = year * 12; // Total payment periods (months)
        val loanAmount = cost;  // Loan principal
        val factor = 1.0 + r
        val monthlyPayment =
            factor.pow(n) * (loanAmount * r) / (factor.pow(n) - 1); // Total monthly payment (fixed)
        repeat(n) {
            // Calculate monthly principal portion
            val principal = factor.pow(it) * (loanAmount * r) / (factor.pow(n) - 1);// Monthly principal payment (increasing)
            schedule.add(doubleArrayOf(0.0, principal, 0.0, 0.0));
        }
        // This second pass tracks the balance: remain drops by the previous month's principal
        // before interest is charged, so the first month charges interest on the full cost.
        // Principal plus interest then equals monthlyPayment each month; month 2, for example, is
        // about 9776.58 plus 551.36.
        var remain = cost;
        var lastPrincipal=0.0;
        repeat(n) {
            remain -= lastPrincipal;
            lastPrincipal=factor.pow(it) * (loanAmount * r) / (factor.pow(n) - 1)// Monthly principal payment (increasing)
            schedule[it][2]=remain * r
            schedule[it][0]=monthlyPayment
        }
        return Pair(monthlyPayment, schedule);
    }

    /**
     * The view setup runs after setContentView because it looks up views in that layout, and
     * handleIntent runs last to fill the result views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_house_result)
        initViews()
        setupClickListeners()
        handleIntent();
    }

    private fun initViews() {

    }

    private fun setupClickListeners() {
        findViewById<ImageView>(
            ViewIds.iv_back
        ).setOnClickListener {
            finish()
        }
    }
}
