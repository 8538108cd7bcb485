/*
 * Drives a three-tab home-loan form: business loan, fund loan and a combination of both.
 * onViewCreated looks up the tab headers and their matching content panels, wires the click
 * handlers, selects the first tab and reports a page show to Stats. Each pair of option buttons is
 * grouped by TabButtonGroup, whose callback records the chosen index as the tag of a LinearLayout;
 * the submit methods later read those tags back as strings. Pressing calculate runs the validator
 * for the selected tab, which either stops at the first bad field with a toast or packs the inputs
 * into Json and opens HouseResultActivity with it.
 */
package com.ralvinia.calculator.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralvinia.calculator.ViewIds
import app.common.AppUtils
import app.common.Json
import app.common.Stats
import app.common.ViewUtils
import app.listener.MainActivityListener
import com.ralvinia.calculator.R
import com.ralvinia.calculator.activity.HouseInterestActivity
import com.ralvinia.calculator.activity.HouseResultActivity
import com.ralvinia.calculator.activity.MainActivity
import com.ralvinia.calculator.logic.TabButtonGroup

class HouseFragment : Fragment(), MainActivityListener {

    /**
     * Tab headers in the order business, funds, both; header i pairs with contentLayouts[i], and
     * selectTab relies on that pairing.
     */
    private lateinit var tabViews: Array<TextView>
    private lateinit var contentLayouts: Array<LinearLayout>
    /**
     * Index of the visible tab, written only by selectTab from the tapped header's tag; the
     * calculate handler dispatches on it.
     */
    private var selectedTab = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initTabViews must run first, because bindListeners and selectTab read the lateinit
        // arrays and would throw UninitializedPropertyAccessException otherwise.
        initTabViews()
        bindListeners()
        trackPageView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_house, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun attach(main: MainActivity) {
    }

    override fun release() {
    }

    private fun trackPageView() {
        Stats.track(Stats.Category.Actshow, "house")
    }

    private fun bindListeners() {
        requireView().findViewById<TextView>(ViewIds.tv_interest).setOnClickListener {
            // AppUtils.helpers.context is force-unwrapped, so a null context throws
            // NullPointerException when the view is tapped.
            startActivity(Intent(AppUtils.helpers.context!!, HouseInterestActivity::class.java))
        }

        requireView().findViewById<TextView>(ViewIds.tv_calculate).setOnClickListener {
            startActivity(Intent(AppUtils.helpers.context!!, HouseResultActivity::class.java))
        }

        // Every header shares one handler, and the cast holds because the array is typed TextView.
        tabViews.forEach {
            it.setOnClickListener { view ->
                selectTab(view as TextView)
            }
        }

        // Business rate-type choice: the callback reads "id" from the tag and stores it on
        // ll_business_rate_type; index 0 is passed as the flag for the LPR and point rows, index 1
        // for the base-rate and discount rows.
        TabButtonGroup(
            arrayListOf<TextView>(
                requireView().findViewById(ViewIds.tv_business_lpr),
                requireView().findViewById(ViewIds.tv_business_base)
            )
        ) { tag ->
            val index = tag.getInt("id")
            // This tag is the only record of the choice; submitBusiness compares its string form
            // with "1" to pick which fields to validate.
            requireView().findViewById<LinearLayout>(ViewIds.ll_business_rate_type).tag = index
            ViewUtils.instance.setViewsVisible(
                index == 0,
                requireView().findViewById(ViewIds.ll_line_business_lpr),
                requireView().findViewById(ViewIds.ll_line_business_point)
            )
            ViewUtils.instance.setViewsVisible(
                index == 1,
                requireView().findViewById(ViewIds.ll_line_business_business),
                requireView().findViewById(ViewIds.ll_line_business_discount)
            )
        }

        // Add or reduce choice; the stored index is sent later as "pointcode" on the LPR path.
        TabButtonGroup(
            arrayListOf<TextView>(
                requireView().findViewById(ViewIds.tv_business_add),
                requireView().findViewById(ViewIds.tv_business_reduce)
            )
        ) { tag ->
            requireView().findViewById<LinearLayout>(ViewIds.ll_business_point).tag = tag.getInt("id")
        }

        // Repayment-type choice for the business tab, copied into the Json as "type".
        TabButtonGroup(
            arrayListOf<TextView>(
                requireView().findViewById(ViewIds.tv_business_benxi),
                requireView().findViewById(ViewIds.tv_business_benjin)
            )
        ) { tag ->
            requireView().findViewById<LinearLayout>(ViewIds.ll_business_type).tag = tag.getInt("id")
        }

        // Repayment-type choice for the fund tab, read by submitFunds as "type".
        TabButtonGroup(
            arrayListOf<TextView>(
                requireView().findViewById(ViewIds.tv_funds_benxi),
                requireView().findViewById(ViewIds.tv_funds_benjin)
            )
        ) { tag ->
            requireView().findViewById<LinearLayout>(ViewIds.ll_funds_type).tag = tag.getInt("id")
        }

        // Combined-tab counterpart of the business rate group, stored on ll_unit_rate_type for
        // submitUnion and toggling the union rows.
        TabButtonGroup(
            arrayListOf<TextView>(
                requireView().findViewById(ViewIds.tv_unit_lpr),
                requireView().findViewById(ViewIds.tv_unit_base)
            )
        ) { tag ->
            val index = tag.getInt("id")
            requireView().findViewById<LinearLayout>(ViewIds.ll_unit_rate_type).tag = index
            ViewUtils.instance.setViewsVisible(
                index == 0,
                requireView().findViewById(ViewIds.ll_line_union_lpr),
                requireView().findViewById(ViewIds.ll_line_union_point)
            )
            ViewUtils.instance.setViewsVisible(
                index == 1,
                requireView().findViewById(ViewIds.ll_line_union_business),
                requireView().findViewById(ViewIds.ll_line_union_discount)
            )
        }

        TabButtonGroup(
            arrayListOf<TextView>(
                requireView().findViewById(ViewIds.tv_unit_add),
                requireView().findViewById(ViewIds.tv_unit_reduce)
            )
        ) { tag ->
            requireView().findViewById<LinearLayout>(ViewIds.ll_unit_point).tag = tag.getInt("id")
        }

        TabButtonGroup(
            arrayListOf<TextView>(
                requireView().findViewById(ViewIds.tv_unit_benxi),
                requireView().findViewById(ViewIds.tv_unit_benjin)
            )
        ) { tag ->
            requireView().findViewById<LinearLayout>(ViewIds.ll_unit_type).tag = tag.getInt("id")
        }

        // Simulates a tap on the first header so selectTab styles it and shows its panel;
        // selectedTab then holds whatever that header's tag parses to.
        tabViews[0].callOnClick()

        // Replaces the listener set above: submits the form of the selected tab
        requireView().findViewById<TextView>(ViewIds.tv_calculate).setOnClickListener {
            // Tag 0 submits the business form, 1 the fund form, and any other value the combined
            // form.
            when (selectedTab) {
                0 -> submitBusiness()
                1 -> submitFunds()
                else -> submitUnion()
            }
        }
    }

    private fun initTabViews() {
        // The order here defines the tab indices and must match contentLayouts below.
        tabViews = arrayOf(
            requireView().findViewById(ViewIds.tv_business),
            requireView().findViewById(ViewIds.tv_funds),
            requireView().findViewById(ViewIds.tv_both),
        )
        contentLayouts = arrayOf(
            requireView().findViewById(ViewIds.ll_conent_business),
            requireView().findViewById(ViewIds.ll_conent_fund),
            requireView().findViewById(ViewIds.ll_conent_union)
        )
    }

    /**
     * The result screen gets the loan kind under "type" and the whole form as a JSON string under
     * "param"; the context is force-unwrapped as in the click handlers.
     */
    private fun launchResultActivity(type: String, json: Json) {
        startActivity(Intent(AppUtils.helpers.context!!, HouseResultActivity::class.java).apply {
            putExtra("type", type)
            putExtra("param", json.toString())
        })
    }

    /**
     * Checks cost, years, then the rate fields in that order; the first failure shows a toast and
     * returns, so only a form passing every check reaches HouseResultActivity.
     */
    private fun submitBusiness() {
        val json = Json()
        var value = 0.0
        val helpers = AppUtils.helpers

        value = helpers.toDoubleOrZero(requireView().findViewById<EditText>(ViewIds.et_business_cost).text.toString())
        // Comparing with 0.0 rejects a typed 0 as well as any text the helper turns into zero.
        if (value == 0.0) {
            helpers.showToast(helpers.resolveString(R.string.house_submit_error_cost))
            return
        }
        // Stored as the double's string, so "100" becomes "100.0".
        json.put("cost", value.toString())

        // Years are parsed as a whole number and widened to reuse value, e.g. "30" gives 30, then
        // 30.0, then is stored as "30".
        value = helpers.toIntOrZero(requireView().findViewById<EditText>(ViewIds.et_business_years).text.toString()).toDouble()
        if (value == 0.0) {
            helpers.showToast(helpers.resolveString(R.string.house_submit_error_year))
            return
        }
        json.put("year", value.toInt().toString())

        // Tag "1" takes the base-rate path. An unset tag is null, and Kotlin's Any?.toString()
        // yields "null", which takes the LPR branch.
        if (requireView().findViewById<LinearLayout>(ViewIds.ll_business_rate_type).tag.toString() == "1") {
            var text = requireView().findViewById<EditText>(ViewIds.et_business_rate).text.toString()
            // Only emptiness is checked here, so "0" passes and the raw text is stored.
            if (text.isEmpty()) {
                helpers.showToast(helpers.resolveString(R.string.house_submit_error_rate))
                return
            }
            json.put("rate", text)

            text = requireView().findViewById<EditText>(ViewIds.et_business_discount).text.toString()
            if (text.isEmpty()) {
                helpers.showToast(helpers.resolveString(R.string.house_submit_error_discount))
                return
            }
            json.put("discount", text)
        } else {
            var text = requireView().findViewById<EditText>(ViewIds.et_business_lpr).text.toString()
            // LPR must parse to a non-zero number, yet the typed text is what gets stored.
            value = helpers.toDoubleOrZero(text)
            if (value == 0.0) {
                helpers.showToast(helpers.resolveString(R.string.house_submit_error_lpr))
                return
            }
            json.put("lpr", text)

            // pointcode is the add or reduce index as a string; point is stored as a number, and
            // zero is allowed because nothing checks it.
            json.put("pointcode", requireView().findViewById<LinearLayout>(ViewIds.ll_business_point).tag.toString())
            value = helpers.toDoubleOrZero(requireView().findViewById<EditText>(ViewIds.et_business_point).text.toString())
            json.put("point", value)
        }

        // ratetype and type are copied from the tags at submit time, whichever branch ran.
        json.put("ratetype", requireView().findViewById<LinearLayout>(ViewIds.ll_business_rate_type).tag.toString())
        json.put("type", requireView().findViewById<LinearLayout>(ViewIds.ll_business_type).tag.toString())
        launchResultActivity("business", json)
    }

    /**
     * The fund tab has no rate-type choice: cost, years and rate must all be non-zero.
     */
    private fun submitFunds() {
        val json = Json()
        var value = 0.0
        val helpers = AppUtils.helpers

        value = helpers.toDoubleOrZero(requireView().findViewById<EditText>(ViewIds.et_fund_cost).text.toString())
        if (value == 0.0) {
            helpers.showToast(helpers.resolveString(R.string.house_rate_submit_error_cost))
            return
        }
        json.put("cost", value.toString())

        value = helpers.toIntOrZero(requireView().findViewById<EditText>(ViewIds.et_fund_years).text.toString()).toDouble()
        if (value == 0.0) {
            helpers.showToast(helpers.resolveString(R.string.house_rate_submit_error_year))
            return
        }
        json.put("year", value.toInt().toString())

        value = helpers.toDoubleOrZero(requireView().findViewById<EditText>(ViewIds.et_fund_rate).text.toString())
        if (value == 0.0) {
            helpers.showToast(helpers.resolveString(R.string.house_rate_submit_error_rate))
            return
        }
        // Unlike the business base rate, the fund rate is stored as the parsed double rather than
        // the typed text.
        json.put("rate", value)

        json.put("type", requireView().findViewById<LinearLayout>(ViewIds.ll_funds_type).tag.toString())
        launchResultActivity("funds", json)
    }

    /**
     * Validates fund cost, fund rate, business cost and the business rate fields, then years last;
     * keys carry a funds or business prefix to keep both parts apart in one Json.
     */
    private fun submitUnion() {
        val json = Json()
        var value = 0.0
        val helpers = AppUtils.helpers

        value = helpers.toDoubleOrZero(requireView().findViewById<EditText>(ViewIds.et_union_fund_cost).text.toString())
        if (value == 0.0) {
            helpers.showToast(helpers.resolveString(R.string.house_union_submit_error_fund_cost))
            return
        }
        json.put("fundscost", value)

        value = helpers.toDoubleOrZero(requireView().findViewById<EditText>(ViewIds.et_union_fund_rate).text.toString())
        if (value == 0.0) {
            helpers.showToast(helpers.resolveString(R.string.house_union_submit_error_fund_rate))
            return
        }
        json.put("fundsrate", value)

        value = helpers.toDoubleOrZero(requireView().findViewById<EditText>(ViewIds.et_union_business_cost).text.toString())
        if (value == 0.0) {
            helpers.showToast(helpers.resolveString(R.string.house_union_submit_error_business_cost))
            return
        }
        json.put("businesscost", value)

        // Same tag rule as the business tab: "1" means base rate, and anything else, including
        // "null", means LPR.
        if (requireView().findViewById<LinearLayout>(ViewIds.ll_unit_rate_type).tag.toString() == "1") {
            var text = requireView().findViewById<EditText>(ViewIds.et_union_business_rate).text.toString()
            if (text.isEmpty()) {
                helpers.showToast(helpers.resolveString(R.string.house_union_submit_error_business_rate))
                return
            }
            json.put("businessrate", text)

            text = requireView().findViewById<EditText>(ViewIds.et_union_business_discount).text.toString()
            if (text.isEmpty()) {
                helpers.showToast(helpers.resolveString(R.string.house_union_submit_error_business_discount))
                return
            }
            json.put("businessdiscount", text)
        } else {
            var text = requireView().findViewById<EditText>(ViewIds.et_union_business_lpr).text.toString()
            value = helpers.toDoubleOrZero(text)
            if (value == 0.0) {
                helpers.showToast(helpers.resolveString(R.string.house_union_submit_error_business_lpr))
                return
            }
            json.put("businesslpr", text)

            json.put("businesspointcode", requireView().findViewById<LinearLayout>(ViewIds.ll_unit_point).tag.toString())
            value = helpers.toDoubleOrZero(requireView().findViewById<EditText>(ViewIds.et_union_business_point).text.toString())
            json.put("businesspoint", value)
        }

        json.put("ratetype", requireView().findViewById<LinearLayout>(ViewIds.ll_unit_rate_type).tag.toString())
        // Years are checked after all the rate fields, so a missing year is reported only once
        // everything before it passes.
        value = helpers.toIntOrZero(requireView().findViewById<EditText>(ViewIds.et_union_years).text.toString()).toDouble()
        if (value == 0.0) {
            helpers.showToast(helpers.resolveString(R.string.house_union_submit_error_year))
            return
        }
        json.put("year", value.toInt().toString())

        json.put("type", requireView().findViewById<LinearLayout>(ViewIds.ll_unit_type).tag.toString())
        launchResultActivity("union", json)
    }

    /**
     * Resets every header to gray text on the tab drawable, then highlights the tapped one with
     * white text on solid gray.
     */
    private fun selectTab(view: TextView) {
        tabViews.forEach {
            val helpers = AppUtils.helpers
            it.setTextColor(helpers.getColor(R.color.gray))
            it.background = helpers.getDrawable(R.drawable.sharp_house_tab_back)
        }

        view.setTextColor(AppUtils.helpers.getColor(R.color.white))
        view.setBackgroundColor(AppUtils.helpers.getColor(R.color.gray))
        contentLayouts.forEach { it.visibility = View.GONE }
        // The header's tag is parsed into the index; a value outside 0..2 makes the next line
        // throw ArrayIndexOutOfBoundsException after all panels are already hidden.
        selectedTab = AppUtils.helpers.toIntOrZero(view.tag.toString())
        contentLayouts[selectedTab].visibility = View.VISIBLE
    }
}
