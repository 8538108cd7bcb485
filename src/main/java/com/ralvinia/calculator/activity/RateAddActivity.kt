/*
 * Shows the currencies from RateRepository's grouped list and lets the user add one more to the
 * selected set. onCreate sets the layout, wires the back and search buttons, then builds the list.
 * Rows with a non-empty groupname become headers, and the rest become clickable currency rows
 * tagged with their enname. Choosing an unselected currency saves it as selected, asks the
 * RateFragment held in the companion to fetch rates again, and closes the screen. The fragment is
 * static state, so it has to be set before this activity starts.
 */
package com.ralvinia.calculator.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralvinia.calculator.ViewIds
import app.common.AppUtils
import app.common.Json
import app.common.JsonListAdapter
import app.common.Stats
import app.common.ViewUtils
import app.rate.RateRepository
import com.ralvinia.calculator.R
import com.ralvinia.calculator.fragment.RateFragment

class RateAddActivity : AppCompatActivity() {

    companion object {

        /**
         * Shared by every instance; while it is null a new selection is still saved, but no
         * fragment is told to refresh.
         */
        private var fragment :RateFragment? = null

        fun setFragment(fragment: RateFragment?) {
            this.fragment = fragment
        }

    }

    private fun setupList() {

        val list = RateRepository.instance.getGroupedRates()

        val listView = this.findViewById<ListView>(ViewIds.lv_list)

        listView.setAdapter(JsonListAdapter(list, { view: View?, item: Json ->

            var itemView :View

            val groupName = item.getString("groupname")

            // Only rows with an empty groupname are currency entries; any other value draws a
            // group header and gets no click handler.
            if (groupName != "") {

                val resultView = View.inflate(AppUtils.context!!, R.layout.view_rate_item_head, null) as ConstraintLayout

                resultView.findViewById<TextView>(ViewIds.tv_group_name).setText(groupName)

                itemView = resultView

            } else {

                val enName = item.getString("enname")

                val resultView = View.inflate(AppUtils.context!!, R.layout.view_rate_item, null) as ConstraintLayout
                // The icon is looked up by the lowercased enname, so a drawable of that name must
                // exist for the icon to show.
                resultView.findViewById<ImageView>(ViewIds.iv_icon).setImageDrawable(ViewUtils.instance.getDrawableByName(item.getString("enname").toLowerCase()))
                resultView.findViewById<TextView>(ViewIds.tv_enname).setText(enName)
                // The tag carries the enname so the click listener can pass it to chooseCurrency
                // without holding the Json item.
                resultView.setTag(enName)

                resultView.findViewById<TextView>(ViewIds.tv_name).setText(item.getString("name"))

                // The check mark stays hidden unless the repository already lists this currency as
                // selected.
                if (RateRepository.instance.isRateSelected(enName)) {
                    resultView.findViewById<ImageView>(ViewIds.iv_selected).setVisibility(View.VISIBLE)
                }

                resultView.setOnClickListener { view1->

                    chooseCurrency(view1.getTag() as String)

                }

                itemView = resultView

            }

            itemView

        }))

        Stats.track(Stats.Category.Actshow, "rateadd")

    }

    private fun setupListeners() {

        this.findViewById<ImageView>(ViewIds.iv_back).setOnClickListener { view->

            this.finish()
        }

        this.findViewById<ImageView>(ViewIds.iv_search).setOnClickListener { view->

            this.startActivity(Intent(AppUtils.context!!, RateSearchActivity::class.java))
        }

    }



    private fun initViews() {
    }

    /**
     * Rechecks the repository instead of trusting the check mark, so tapping a selected currency
     * only shows a toast and keeps the screen open.
     */
    private fun chooseCurrency(id:String) {

        // 如果是已经选中的，则显示一段toast，不做任何操作
        // 如果是没有选中的，则立即添加到frage内容中。

        val isSelected = RateRepository.instance.isRateSelected(id)

        if (isSelected) {

            AppUtils.showToast(AppUtils.resolveString(R.string.rate_currency_select_toast))

        } else {
            RateRepository.instance.setRateSelected(id, true)

            // With no fragment registered nothing is refetched, but the selection is still stored
            // and the screen closes.
            fragment?.fetchRates()

            finish()

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because the listener and list setup look up its views.
        setContentView(R.layout.activity_rate_add)

        this.initViews()
        this.setupListeners()

        this.setupList()
    }

}
