/*
 * Builds a screen that, once its view exists, wires a row that opens ICPActivity and fills a list
 * from a resource array of Json items. Each list row is set up and clicked through private methods
 * of this class looked up by name, built from the item's method field. MainActivity must be
 * supplied through attach before the ICP row is tapped, and fragment must be set before the list
 * is built.
 */
package com.ralvinia.calculator.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralvinia.calculator.R
import com.ralvinia.calculator.activity.MainActivity
import app.common.AppUtils
import app.common.Json
import app.common.JsonListAdapter
import app.common.Stats
import app.listener.MainActivityListener
import com.ralvinia.calculator.logic.HelperHolder
import com.ralvinia.commonlib.FeedBackActivity
import com.ralvinia.commonlib.ICPActivity
import com.ralvinia.commonlib.device.DeviceInfo

class MeFragment : Fragment(), MainActivityListener {
    private lateinit var mainActivity: MainActivity
    /**
     * Set to this in onViewCreated; the row factory and click listeners use it with !!, so rows
     * must not be built before then.
     */
    private var fragment: Fragment? = null

    private fun setupCommonItems() {
        val items = AppUtils.helpers.getStringArrayList(R.array.me_common_items)
        requireView().findViewById<ListView>(R.id.lv_list_common).adapter = JsonListAdapter(items) { v, item ->
            if (v != null) return@JsonListAdapter v
            with(AppUtils.helpers) {
                val viewCell = View.inflate(context!!, R.layout.view_me_item, null)
                viewCell.tag = item
                viewCell.findViewById<TextView>(R.id.tv_title).text = item.getString("title")
                // Bit 0 of the flag shows the arrow, bit 1 the explanation text
                val flag = item.getInt("flag")
                // Example: flag 1 shows the arrow and hides tv_exp, flag 2 hides the arrow and
                // shows tv_exp, and flag 3 shows both.
                viewCell.findViewById<ImageView>(R.id.iv_more).visibility = choose(testBit(flag, 0), View.VISIBLE, View.GONE)
                viewCell.findViewById<TextView>(R.id.tv_exp).visibility = choose(testBit(flag, 1), View.VISIBLE, View.GONE)
                // The handler name is composed from the method field, so an item whose method is
                // Version is handled by applyVersion below.
                HelperHolder.invokeTagHandler(fragment!!, "apply" + item.getString("method"), viewCell)
                viewCell.setOnClickListener click@{
                    // Reads the item back from the cell's tag rather than from the captured item.
                    val clicked = it.tag as Json
                    // All rows share this throttle key, so a quick tap on any row after another is
                    // dropped.
                    if (isThrottled("view_setting_item")) return@click
                    HelperHolder.invokeTagHandler(fragment!!, "click" + clicked.getString("method"), viewCell)
                }
                viewCell
            }
        }
        // Recorded once for each view creation, not once for each row.
        Stats.track(Stats.Category.Actshow, "me")
    }

    private fun setupIcpEntry() {
        requireView().findViewById<LinearLayout>(R.id.ll_icp).setOnClickListener {
            openIcpActivity()
        }
    }

    private fun initViews() {
    }

    // Handlers of the me_common_items, called by name through HelperHolder.invokeTagHandler.
    private fun clickFeedback(view: View, item: Json) {
        startActivity(Intent(mainActivity, FeedBackActivity::class.java))
    }

    private fun applyVersion(view: View, item: Json) {
        view.findViewById<TextView>(R.id.tv_exp).text = DeviceInfo.versionName
    }

    private fun openIcpActivity() {
        startActivity(Intent(mainActivity, ICPActivity::class.java).apply {
            // Passes the ICP number string resource to ICPActivity under the key icpnum.
            putExtra("icpnum", AppUtils.helpers.resolveString(R.string.icp_value))
        })
    }

    override fun attach(main: MainActivity) {
        // mainActivity is lateinit, so attach must run before the ICP entry is tapped.
        mainActivity = main
    }

    override fun release() {
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before setupCommonItems, whose rows use fragment!!.
        fragment = this
        initViews()
        setupIcpEntry()
        setupCommonItems()
    }


}
