/*
 * Shows a header for the main rate and a list of selected rates, where each row's value is the
 * amount typed on the keypad times that rate. After the view is created, the keypad and click
 * handlers are set up and then loadData runs, which leads to fetchRates. fetchRates asks
 * RateRepository for data, then either shows the no-connection view or rebuilds the header and
 * list. A keypad entry stores the amount in the text and tag of tv_value, and refreshList redraws
 * the rows from that tag. Tapping a row or its delete icon changes RateRepository state and
 * fetches again.
 */
package com.ralvinia.calculator.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.ralvinia.calculator.R
import com.ralvinia.calculator.activity.MainActivity
import com.ralvinia.calculator.activity.RateAddActivity
import app.common.AppUtils
import app.common.Json
import app.common.JsonListAdapter
import app.common.Stats
import app.common.ViewUtils
import app.listener.MainActivityListener
import com.ralvinia.calculator.logic.HelperHolder
import app.rate.RateRepository
import com.ralvinia.calculator.view.LoadingView
import com.ralvinia.calculator.view.NumberKeypad
import java.util.Locale

class RateFragment : Fragment(), MainActivityListener {

    private var rootView: View? = null
    private var keypad: NumberKeypad? = null
    /**
     * Holds the data from the last successful load; it stays null until one succeeds, and
     * refreshList checks it.
     */
    private var currentData: Json? = null

    override fun attach(main: MainActivity) {

    }

    override fun release() {

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_rate, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupKeyboard()
        bindClickListeners()
        loadData()
    }

    /**
     * The icon is looked up by the lowercased enname, and lastupdate is multiplied by 1000 before
     * formatting, so 1500 becomes 1500000.
     */
    private fun bindHeader(json: Json, stats: Json) {
        requireView().findViewById<ImageView>(R.id.iv_icon).setImageDrawable(
                ViewUtils.instance.getDrawableByName(json.getString("enname").lowercase(Locale.getDefault()))
        )
        requireView().findViewById<TextView>(R.id.tv_enname).text = json.getString("enname")
        requireView().findViewById<TextView>(R.id.tv_name).text = json.getString("name")
        requireView().findViewById<TextView>(R.id.tv_lastupdate).text = AppUtils.formatDate(stats.getLong("lastupdate") * 1000)
    }

    /**
     * Each call installs a new adapter; rows reuse convertView when one is given, and enname is
     * stored as the cl_item tag so the click handlers can read it back.
     */
    private fun bindList(list: ArrayList<Json>, data: Json) {
        requireView().findViewById<ListView>(R.id.lv_list).adapter = JsonListAdapter(list) { convertView, item ->
            val viewRoot = convertView ?: View.inflate(AppUtils.context!!, R.layout.view_rate_fast_item, null)
            viewRoot.findViewById<ImageView>(R.id.iv_icon).setImageDrawable(
                    ViewUtils.instance.getDrawableByName(item.getString("enname").lowercase(Locale.getDefault()))
            )
            viewRoot.findViewById<TextView>(R.id.tv_rate_enname).text = item.getString("enname")
            viewRoot.findViewById<ConstraintLayout>(R.id.cl_item).tag = item.getString("enname")
            viewRoot.findViewById<TextView>(R.id.tv_rate_name).text = item.getString("name")

            // Rates in data are keyed by lowercased enname. The typed amount comes from the
            // tv_value tag, not its text, so a tag of "2" and a rate of 1.5 give 3 before
            // formatting to 4 places and trimming zeros.
            val currentValue = data.getDouble(item.getString("enname").lowercase(Locale.getDefault()))
            val txtAmount = requireView().findViewById<TextView>(R.id.tv_value)
            val result = AppUtils.formatNumber(AppUtils.toDoubleOrZero(txtAmount.tag.toString()) * currentValue, 4)
            val trimmed = HelperHolder.trimZeros(result)
            viewRoot.findViewById<TextView>(R.id.tv_rate_value).text = trimmed

            // Changing the default rate needs a fetch again so that the header and list are
            // rebuilt from the new data.
            viewRoot.findViewById<ConstraintLayout>(R.id.cl_item).setOnClickListener {
                RateRepository.instance.setDefaultRate(it.tag.toString())
                fetchRates()
            }
            viewRoot.findViewById<ImageView>(R.id.iv_delete).setOnClickListener {
                RateRepository.instance.setRateSelected(viewRoot.findViewById<ConstraintLayout>(R.id.cl_item).tag.toString(), false)
                fetchRates()
            }
            viewRoot
        }
    }

    /**
     * The adapter exists only after bindList has run, so this does nothing until a load has
     * succeeded; otherwise it redraws the rows with the current amount.
     */
    private fun refreshList() {
        if (currentData == null) {
            return
        }
        val listView = requireView().findViewById<ListView>(R.id.lv_list)
        (listView.adapter as JsonListAdapter).notifyDataSetChanged()
    }

    private fun loadData() {
        // The repository's rate setup is done before the first fetch.
        RateRepository.instance.ensureRates()
        fetchRates()
        Stats.track(Stats.Category.Actshow, "rate")
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindClickListeners() {
        requireView().findViewById<ImageView>(R.id.iv_plus).setOnClickListener {
            // Gives RateAddActivity this fragment before the activity is started.
            RateAddActivity.setFragment(this)
            startActivity(Intent(
                AppUtils.context!!,
                RateAddActivity::class.java
            ))
        }
        requireView().findViewById<View>(R.id.view_value).setOnClickListener {
            // onViewCreated creates the keypad in setupKeyboard before these listeners are bound.
            keypad!!.show()
        }
        requireView().findViewById<TextView>(R.id.tv_retry).setOnClickListener {
            fetchRates()
        }
        // Sliding the list past 50 shows the loading view, and the fetch callback hides it again.
        ViewUtils.instance.setSlideListener(requireView().findViewById<ListView>(R.id.lv_list), 50f, {}) {
            requireView().findViewById<LinearLayout>(R.id.ll_loading).visibility = View.VISIBLE
            requireView().findViewById<LoadingView>(R.id.lv_loading).start()
            fetchRates {
                requireView().findViewById<LinearLayout>(R.id.ll_loading).visibility = View.GONE
                requireView().findViewById<LoadingView>(R.id.lv_loading).pauseAndHide()
            }
        }
    }

    private fun setupKeyboard() {
        // The keypad callback writes its value into both the text and the tag of tv_value, then
        // redraws the list.
        keypad = NumberKeypad(rootView!!.findViewById<View>(R.id.ll_keyboard) as LinearLayout, 12, 4, {
            requireView().findViewById<TextView>(R.id.tv_value).apply {
                text = it.getString("value")
                tag = it.getString("value")
            }
            refreshList()
        })
    }

    /**
     * On failure (error is 1) the callback gets an error Json and currentData keeps its old value.
     * On success the data is stored, the views are rebound and the callback gets an empty Json.
     */
    fun fetchRates(callback: (Json) -> Unit = {}) {
        RateRepository.instance.loadRates { list, data, main ->
            val loaded = data.getInt("error") != 1
            // Show the list and current rate on success, the no-connection view otherwise
            ViewUtils.instance.toggleViews(requireView().findViewById(R.id.lv_list), requireView().findViewById(R.id.ll_no_wifi), loaded)
            // lv_list and ll_current are each switched against the same ll_no_wifi view.
            ViewUtils.instance.toggleViews(requireView().findViewById(R.id.ll_current), requireView().findViewById(R.id.ll_no_wifi), loaded)
            if (!loaded) {
                callback.invoke(Json.of("error", "1"))
                return@loadRates
            }
            currentData = data
            bindHeader(main, data)
            bindList(list, data)
            callback.invoke(Json())
        }
    }
}
