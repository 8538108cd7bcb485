/*
 * Shows eight entries, each of which opens ConvertActivity when tapped. After the view is created,
 * it collects the eight TextViews, then gives each a click listener, then records one show event.
 * Each entry is identified by the String tag on its TextView. That tag is passed to the activity
 * as the tag extra and is also part of the click statistic's name.
 */
package com.ralvinia.calculator.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralvinia.calculator.R
import com.ralvinia.calculator.activity.ConvertActivity
import com.ralvinia.calculator.activity.MainActivity
import app.common.AppUtils
import app.common.Stats
import app.listener.MainActivityListener

class MoreFragment : Fragment(), MainActivityListener {

    /**
     * Filled by initTextViews; bindClickListeners dereferences it with !!, so initTextViews must
     * run first.
     */
    private var textViews: Array<TextView>? = null

    private fun bindClickListeners() {
        textViews!!.forEach { with(it) { setOnClickListener {
            startActivity(Intent(AppUtils.helpers.context!!, ConvertActivity::class.java).apply {
                // text resolves to the TextView's label from the enclosing with, because Intent
                // has no such property.
                putExtra("title", text)
                // it is the clicked view; its tag must be a String or the cast throws. For
                // example, a tag of x is tracked as more_x.
                val tag = it.tag as String
                putExtra("tag", tag)
                // Recorded while the Intent is being built, so it is logged before startActivity
                // runs.
                Stats.track(Stats.Category.Click, "more_$tag")
            }) } } }
    }

    private fun reportShown() {
        Stats.track(Stats.Category.Actshow, "more")
    }

    private fun initTextViews() {
        textViews = arrayOf(
                requireView().findViewById<TextView>(R.id.tv_temperature),
                requireView().findViewById(R.id.tv_speed),
                requireView().findViewById(R.id.tv_time),
                requireView().findViewById(R.id.tv_capacity),
                requireView().findViewById(R.id.tv_power),
                requireView().findViewById(R.id.tv_length),
                requireView().findViewById(R.id.tv_area),
                requireView().findViewById(R.id.tv_volume)
        )
    }

    override fun attach(main: MainActivity) {
    }

    override fun release() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTextViews()
        bindClickListeners()
        reportShown()
    }


}
