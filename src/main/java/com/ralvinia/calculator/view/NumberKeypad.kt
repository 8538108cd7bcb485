/*
 * Inflates a number keypad into a given LinearLayout, unless that layout already has children. It
 * then wires every button in each table row to handleKey, using the button's String tag as the
 * key. handleKey builds the input string under a length limit and a decimal-places limit. After
 * each change it sends the new value to the callback.
 */
package com.ralvinia.calculator.view

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import app.common.AppUtils
import app.common.Json
import com.ralvinia.calculator.R

class NumberKeypad(
    inputBoard: LinearLayout, private val maxLength: Int,
    private val maxDecimals: Int,
    _clickCallback: (data: Json) -> Unit
) {
    private val keyboardBoard = inputBoard
    private val clickCallback = _clickCallback
    private var currentInput = ""

    init {
        inflateKeyboard()
        bindKeys()
    }

    /**
     * Expects the board's first child to hold TableRows, and each row to hold only tagged buttons.
     * A view in a row with a missing tag, or a non-String tag, fails the cast when clicked.
     */
    private fun bindKeys() {
        val viewGroupParent = keyboardBoard.getChildAt(0) as ViewGroup

        for (indexParent in 0 until viewGroupParent.childCount) {
            val viewGroup = viewGroupParent.getChildAt(indexParent) as TableRow

            for (index in 0 until viewGroup.childCount) {
                val button = viewGroup.getChildAt(index)
                button.setOnClickListener { view ->
                    val key = view.tag as String
                    handleKey(key)
                }
            }
        }
    }

    private fun inflateKeyboard() {
        if (keyboardBoard.childCount > 0) {
            return
        }
        val view = View.inflate(AppUtils.helpers.getAppContext()!!, R.layout.view_number_keyboard, null) as TableLayout

        keyboardBoard.addView(view)
    }

    fun hide() {
        keyboardBoard.visibility = View.GONE
    }

    fun isVisible() = keyboardBoard.visibility == View.VISIBLE

    /**
     * Resets to an empty string, not "0". This lets the first "." or "00" be refused until a digit
     * has been entered.
     */
    fun show() {
        currentInput = ""

        keyboardBoard.visibility = View.VISIBLE
    }

    /**
     * The "=" key hides the keypad without calling the callback. Any key that is refused also
     * returns without a callback, so clickCallback fires only when a key is accepted.
     */
    private fun handleKey(key: String) {
        if (key == "=") {
            keyboardBoard.visibility = View.GONE
            return
        }
        // Length and decimal limits apply to every key except "del" and "c"
        if (currentInput.length >= maxLength && (key != "del" && key != "c")) {
            return
        }
        // "00" adds two characters, so it needs two free places. For example, with maxLength 5 and
        // input "1234", 4 + 1 >= 5 refuses "00", while a single "5" is still accepted.
        if (key == "00" && currentInput.length + 1 >= maxLength) {
            return
        }
        if (currentInput.contains('.')) {
            val parts = currentInput.split('.')

            // For example, with maxDecimals 2 and input "12.34", the digit "5" is refused here,
            // while "del" can still shorten the input.
            if (parts[1].length >= maxDecimals && (key != "del" && key != "c")) {
                return
            }
        }

        when {
            key == "." -> {
                if (currentInput.contains('.') || currentInput.isEmpty()) return
                currentInput += key
            }

            key == "0" -> {
                if (currentInput == "0") {
                    return
                }
                currentInput += key
            }

            key == "00" -> {
                if (currentInput == "0" || currentInput.isEmpty()) {
                    return
                }
                currentInput += key
            }

            key == "c" -> {
                currentInput = "0"
            }

            key == "del" -> {
                // Deleting the last remaining character leaves "0" rather than an empty string. A
                // following digit then replaces that "0".
                currentInput = if (currentInput.length >= 2) {
                    currentInput.substring(0, currentInput.length - 1)
                } else {
                    "0"
                }
            }

            else -> {
                // A lone "0" is replaced, not extended. Pressing "7" on "0" gives "7", not "07".
                if (currentInput != "0") {
                    currentInput += key
                } else {
                    currentInput = key
                }
            }
        }

        clickCallback(Json.of("value", currentInput))
    }
}
