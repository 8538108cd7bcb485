/*
 * Lists saved calculator history and lets the user reuse an entry, delete one, or clear all of
 * them. loadHistory rebuilds the whole adapter from HistoryRepository, and it runs again after
 * each single delete. Tapping an entry sends its raw cmdline to the StandardFragment held in the
 * companion and closes the screen. Clear wipes the repository and closes without reloading the
 * list.
 */
package com.ralvinia.calculator.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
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
import app.rate.HistoryRepository
import com.ralvinia.calculator.R
import com.ralvinia.calculator.fragment.StandardFragment
import com.ralvinia.calculator.logic.Calculator

class StandardHistoryActivity : AppCompatActivity() {

    companion object {

        private var fragment :StandardFragment? = null

        fun getFragment(): StandardFragment? {
            return fragment
        }

        fun setFragment(fragment: StandardFragment?) {
            this.fragment = fragment
        }

    }

    private fun loadHistory() {

        val history = HistoryRepository.instance.getHistory()

        val listView = this.findViewById<ListView>(ViewIds.lv_list)
        listView.setAdapter(JsonListAdapter(history, { view: View?, item: Json ->

            val itemView = View.inflate(AppUtils.context!!, R.layout.view_standard_history_item, null) as ViewGroup

            itemView.setTag(item)

            val addtime = item.getString("addtime")
            // For an addtime shaped like YYYY-MM-DD HH:MM:SS, this substring gives the day and the
            // one below gives HH:MM; a string shorter than 16 characters throws here.
            val addday = addtime.substring(0, 10)

            val relativeDate = AppUtils.relativeDate(addday)
            val addtimeText = relativeDate + " " + addtime.substring(11, 16)

            itemView.findViewById<TextView>(ViewIds.tv_date).setText(addtimeText)
            // Only the displayed expression is formatted; the fragment is later given the
            // unformatted cmdline.
            itemView.findViewById<TextView>(ViewIds.tv_code).setText(Calculator.formatExpression(item.getString("cmdline")))
            val result = item.getString("result")
            itemView.findViewById<TextView>(ViewIds.tv_result).setText("=" + result)
            // The id tag lets the delete listener remove exactly this record.
            itemView.findViewById<ImageView>(ViewIds.iv_delete).setTag(item.getString("id"))
            // The whole Json is stored on the row, so the click handler can read cmdline back from
            // the tapped view.
            itemView.findViewById<ConstraintLayout>(ViewIds.cl_item).setTag(item)
            itemView.findViewById<ConstraintLayout>(ViewIds.cl_item).setOnClickListener{view->

                val data = view.getTag() as Json

                val fragment = StandardHistoryActivity.getFragment()

                // With no fragment registered the tap just closes the screen and passes no
                // expression on.
                if (fragment != null) {

                    fragment.setCode(data.getString("cmdline"))

                }

                finish()
            }
            itemView.findViewById<ImageView>(ViewIds.iv_delete).setOnClickListener { view->

                // 单击删除功能
                HistoryRepository.instance.deleteHistory(view.getTag() as String)

                // The adapter is rebuilt from the repository, so the deleted row vanishes and the
                // other rows are redrawn.
                loadHistory()
            }


            itemView

        }))

    }

    private fun showHistory() {

        this.loadHistory()

        Stats.track(Stats.Category.Actshow, "standardhistory")

    }

    private fun setupListeners() {

        this.findViewById<ImageView>(ViewIds.iv_back).setOnClickListener { view->

            this.finish()
        }

        this.findViewById<TextView>(ViewIds.tv_clear).setOnClickListener { view ->

            HistoryRepository.instance.clearHistory()

            finish()

        }

    }



    private fun initViews() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_standard_history)

        this.initViews()
        this.setupListeners()

        this.showHistory()
    }

}
