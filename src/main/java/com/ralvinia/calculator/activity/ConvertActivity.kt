/*
 * Shows a unit-conversion screen for one category, named by the intent's "tag" extra. The chosen
 * source unit's id is kept in the tag of tv_select and the typed number in the tag of tv_value.
 * populateList reads both, asks UnitConverter for one row per unit and rebuilds the header and
 * list from them. Both a row tap (new source unit, saved per category) and keypad input end in
 * populateList. The keypad is built first so that every click handler's keyboard!! finds it.
 */
package com.ralvinia.calculator.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ralvinia.calculator.R
import app.common.AppUtils
import app.common.Json
import app.common.JsonListAdapter
import app.common.Stats
import com.ralvinia.calculator.logic.UnitConverter
import app.rate.ClickShockSettings
import com.ralvinia.calculator.view.NumberKeypad

class ConvertActivity : AppCompatActivity() {

    private var keyboard: NumberKeypad? = null
    private var converter: UnitConverter? = null

    private var tagName = ""

    private fun populateList() {
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("title")

        val tag = findViewById<TextView>(R.id.tv_select).tag as String
        val selectedKey = AppUtils.toIntOrZero(tag)
        val value = findViewById<TextView>(R.id.tv_value).tag as String
        val list = converter!!.convert(selectedKey, AppUtils.toDoubleOrZero(value))

        // The row flagged "selected" fills the header; if none is flagged, the header texts are
        // set to null.
        val selected = list.find { it.getBoolean("selected") }
        val rest = list.filter { it.getBoolean("selected").not() }

        findViewById<TextView>(R.id.tv_name).text = selected?.getString("name")
        findViewById<TextView>(R.id.tv_unit).text = selected?.getString("unit")

        findViewById<ListView>(R.id.lv_list).adapter = JsonListAdapter(rest) { convertView, item ->
            (View.inflate(AppUtils.context!!, R.layout.view_convert_item, null) as ViewGroup).also {
                it.tag = item

                it.findViewById<TextView>(R.id.tv_name).text = item.getString("name")
                it.findViewById<TextView>(R.id.tv_unit).text = item.getString("unit")
                it.findViewById<TextView>(R.id.tv_value).text = item.getString("display")

                it.setOnClickListener { view ->
                    if (keyboard!!.isVisible()) {
                        keyboard!!.hide()
                    } else {
                        val clickedId = (view.tag as Json).getString("id")
                        findViewById<TextView>(R.id.tv_select).tag = clickedId
                        ClickShockSettings.instance.putSetting(tagName, clickedId)
                        // A full rebuild with a new adapter recomputes every row against the newly
                        // chosen unit.
                        populateList()
                    }
                }
            }
        }
    }

    private fun loadData() {
        // A missing extra becomes the string "null", because toString on a null String? gives that
        // text.
        tagName = intent.getStringExtra("tag").toString()
        converter = UnitConverter(tagName)

        // Restores the unit last chosen for this category.
        findViewById<TextView>(R.id.tv_select).tag = ClickShockSettings.instance.getSetting(tagName)

        populateList()
        Stats.track(Stats.Category.Actshow, "convert")
    }

    private fun bindClicks() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.ll_value).setOnClickListener {
            if (keyboard!!.isVisible()) {
                keyboard!!.hide()
            } else {
                keyboard!!.show()
            }
        }
    }

    private fun initKeyboard() {
        val maxLength = 12
        val maxDecimals = 4
        keyboard = NumberKeypad(
            findViewById<LinearLayout>(R.id.ll_keyboard),
            maxLength,
            maxDecimals
        ) {
            // The value goes to the text for display and to the tag, which populateList parses for
            // conversion.
            findViewById<TextView>(R.id.tv_value).text = it.getString("value")
            findViewById<TextView>(R.id.tv_value).tag = it.getString("value")
            populateList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_convert)
        initKeyboard()
        bindClicks()
        loadData()
    }
}
