/*
 * Shows a calculator keypad, passes each key's tag to the Calculator companion engine and writes
 * the engine's stripped input back into the display, adding a second line with the result after
 * "=". The expression field carries the last display result from one key press to the next, and
 * decides whether a new key first goes through the engine's operator path. setCode is the entry
 * used by the history screen: the history button registers this fragment with
 * StandardHistoryActivity before starting it. A title toggle turns key vibration on and off, and
 * tapping the display copies the result.
 */
package com.ralvinia.calculator.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralvinia.calculator.ViewIds
import app.rate.ClickShockSettings
import app.listener.MainActivityListener
import app.common.AppUtils
import app.common.CrashReporter
import app.common.LogType
import app.common.Stats
import app.common.Vibration
import app.common.ViewUtils
import com.ralvinia.calculator.R
import com.ralvinia.calculator.activity.MainActivity
import com.ralvinia.calculator.activity.StandardHistoryActivity
import com.ralvinia.calculator.logic.Calculator

/**
 * Standard calculator screen with a keypad grid.
 * [setCode] loads an expression into the display.
 */
class StandardFragment : Fragment(), MainActivityListener {

    /**
     * Last value of getDisplayResult; a non-empty value means a result is on screen, which
     * onKeyPressed and copyResult both check.
     */
    private var expression = ""

    override fun attach(main: MainActivity) {}
    override fun release() {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_standard, container, false)
    }

    /**
     * Listeners are bound here rather than in onCreateView because each setup step looks its views
     * up through requireView, which needs the inflated view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initState()
        setupListeners()
        trackScreenShown()
    }

    private fun initState() {}

    private fun trackScreenShown() {
        Stats.track(Stats.Category.Actshow, "standard")
    }

    private fun setupListeners() {
        setupShockToggle()
        bindKeypad()
        requireView().findViewById<TextView>(ViewIds.tv_cmds).setOnClickListener { copyResult() }
        requireView().findViewById<ImageView>(ViewIds.iv_history).setOnClickListener {
            StandardHistoryActivity.setFragment(this)
            Stats.track(Stats.Category.Click, "standard_history")
            AppUtils.helpers.startActivity(this, StandardHistoryActivity::class.java)
        }
    }

    // Keypad grid
    private fun bindKeypad() {
        // Every cell of every row gets the same handler, so the layout must hold only TableRow
        // children; the clicked cell is cast to ImageView, and its tag names the key.
        val table: TableLayout = requireView().findViewById(ViewIds.tl_keyboard)
        for (r in 0 until table.childCount) {
            val row = table.getChildAt(r) as TableRow
            for (c in 0 until row.childCount) {
                row.getChildAt(c).setOnClickListener { onKeyPressed(it as ImageView) }
            }
        }
    }

    // Toggle vibration on key press on/off
    private fun setupShockToggle() {
        refreshShockIcons()
        ViewUtils.instance.setOnClickListeners({
            // The tag of the icon that was tapped gives the current state, "sel" meaning vibration
            // is on, and the setting is flipped from that.
            val on = it.tag.toString() == "sel"
            ClickShockSettings.instance.setClickShock(!on)
            AppUtils.helpers.showToast(
                AppUtils.helpers.resolveString(if (ClickShockSettings.instance.isClickShock()) R.string.standard_shock_toast_sel else R.string.standard_shock_toast_nor)
            )
            refreshShockIcons()
            Stats.track(Stats.Category.Click, "standard_shock")
        }, requireView().findViewById(ViewIds.iv_title_shock_sel), requireView().findViewById(ViewIds.iv_title_shock_nor))

        // Without a vibrator both icons are hidden, but the stored setting is left as it is.
        if (!Vibration.hasVibrator()) {
            ViewUtils.instance.setViewsVisible(false,
                requireView().findViewById(ViewIds.iv_title_shock_sel), requireView().findViewById(ViewIds.iv_title_shock_nor))
        }
    }

    /**
     * For example, if the last press left a display result of 5 and the key is "+", the engine
     * first gets onOperator("+") and expression is cleared, then onKey("+") runs as usual;
     * pressing "=" skips that first step.
     */
    private fun onKeyPressed(button: ImageView) {
        if (ClickShockSettings.instance.isClickShock()) Vibration.vibrate()
        val key = button.tag.toString()
        try {
            // A result is shown: hand the key to the engine first and clear the result
            val resultShown = expression.isNotEmpty()
            if (resultShown && key != "=") {
                Calculator.Companion.onOperator(key)
                expression = ""
            }
            val engine = Calculator.Companion
            engine.onKey(key)
            val stripped = engine.getStrippedInput()
            expression = engine.getDisplayResult()
            // Two lines only after "=" with a non-empty result, so the input stays visible above
            // "=result".
            val text = if (key == "=" && expression.isNotEmpty()) "$stripped\n=$expression" else stripped

            val tv: TextView = requireView().findViewById(ViewIds.tv_cmds)
            tv.text = Editable.Factory.getInstance().newEditable(text)

            // Auto-scroll to bottom after update
            AppUtils.helpers.postCallback({ AppUtils.helpers.sleepMillis(0) },
                Handler(object : Handler.Callback {
                    override fun handleMessage(msg: Message): Boolean {
                        // The display is scrolled from a Handler callback instead of right after
                        // the text is set; the callback's return value is the result of
                        // fullScroll.
                        return requireView().findViewById<ScrollView>(ViewIds.sv_cmds)
                            .fullScroll(View.FOCUS_DOWN)
                    }
                })
            )
        } catch (e: Exception) {
            // Any exception from the engine or the views is logged instead of crashing, and the
            // display keeps its earlier text.
            CrashReporter.add(LogType.Error, e.toString())
        }
    }

    // Tap display to copy result to clipboard
    private fun copyResult() {
        // Nothing is copied when there is no result, or when the result equals the error string.
        if (expression.isEmpty() || expression == AppUtils.helpers.resolveString(R.string.standard_exec_error)) return
        AppUtils.helpers.copyToClipboard(expression)
        AppUtils.helpers.showToast(AppUtils.helpers.resolveString(R.string.standard_copy))
    }

    private fun refreshShockIcons() {
        val shown: ImageView = requireView().findViewById(if (ClickShockSettings.instance.isClickShock()) ViewIds.iv_title_shock_sel else ViewIds.iv_title_shock_nor)
        ViewUtils.instance.showOnly(shown, requireView().findViewById(ViewIds.iv_title_shock_sel), requireView().findViewById(ViewIds.iv_title_shock_nor))
    }

    // Load history expression into calculator
    fun setCode(code: String) {
        val engine = Calculator.Companion
        engine.clear()
        engine.setInput(code)
        expression = ""
        val tv: TextView = requireView().findViewById(ViewIds.tv_cmds)
        tv.text = engine.getStrippedInput()
    }
}
