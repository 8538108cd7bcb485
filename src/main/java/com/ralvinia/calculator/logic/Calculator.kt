/*
 * Holds one calculator expression as text in companion-object state shared by every caller, edits
 * it key by key and evaluates it. onKey sends each key to an editing helper, and most helpers
 * inspect the trailing character from lastChar or the trailing number from currentNumber. The "="
 * key runs calculate, which completes the text and evaluates it as JavaScript through
 * AppUtils.helpers.runScript. It then stores the rounded outcome in lastResult and saves history,
 * and onOperator lets the next operator continue from that result.
 */
package com.ralvinia.calculator.logic

import app.common.AppUtils
import app.common.CrashReporter
import app.common.LogType
import app.rate.HistoryRepository
import com.ralvinia.calculator.R
import java.math.BigDecimal
import java.math.RoundingMode

class Calculator {
    companion object {
        private var currentInput = "0"
        private val digits = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
        private val operators = arrayOf("*", "+", "-", "/")

        /**
         * True until the first key arrives; onKey then runs one evaluation of "0" and ignores its
         * result before handling that key.
         */
        private var freshEntry = true

        private var lastResult = ""

        fun formatExpression(cmd: String): String {
            return cmd.replace("*", "×").replace("/", "÷")
        }

        fun getDisplayResult(): String {
            val fin = lastResult.lowercase()
            return when {
                ("infinity" == fin) -> AppUtils.helpers.resolveString(R.string.standard_exec_error);
                else -> lastResult
            }
        }

        fun getStrippedInput(): String {
            return formatExpression(currentInput)
        }

        //FOR RAW COMMAND
        private fun evaluate(input: String): String {
            // The expression is placed inside a JavaScript eval call, so it must keep the script
            // operators * and /, not the display symbols from formatExpression.
            val cmd = "function exec(){return eval('$input')}"
            return AppUtils.helpers.runScript(cmd, "exec")
        }

        fun onKey(char: String) {
            if (freshEntry) {
                evaluate("0")
                freshEntry = false
            }
            when {
                digits.contains(char) -> appendDigit(char)
                "=" == char -> calculate()
                "" == char -> clear()
                "." == char -> appendDecimal()
                operators.contains(char) -> appendOperator(char)
                "del" == char -> backspace()
                "%" == char -> percent()
                "()" == char -> handleBrackets()
            }
        }

        fun onOperator(char: String) {
            when (char) {
                "+", "-", "*", "/", "%" -> if (lastResult.isNotEmpty() && lastResult != "infinity") {
                    // After 1/3 gives 0.3333333333, pressing + makes that text the new input
                    // without appending the +. BigDecimal.toString can write an exponent, as in
                    // 1.00E-8, so such a result is rewritten in plain digits first.
                    currentInput = if (lastResult.lowercase().contains("e")) BigDecimal(
                        lastResult
                    ).toPlainString() else lastResult
                    lastResult = ""
                } else {
                    clear()
                }

                else -> clear()
            }
        }

        fun setInput(value: String) {
            currentInput = value
        }

        private fun lastChar(): String {
            if (currentInput.isEmpty())
                return "";

            return currentInput.substring(currentInput.length - 1);
        }

        private fun currentNumber(): String {
            var number = "";

            for (i in 0 until currentInput.length) {
                // Walks back from the end until a character is neither digit nor dot: "12+3.5"
                // yields "3.5", and an input ending in an operator or bracket yields "".
                val ch = currentInput[currentInput.length - 1 - i].toString();
                if (!digits.contains(ch) && ".".compareTo(ch) != 0)
                    break;

                number = ch + number;
            }
            return number;
        }

        private fun appendOperator(operator: String) {
            val last = lastChar();

            // A second operator in a row, an operator after a dot, or one on an empty input is
            // ignored, so "3+" then * stays "3+".
            if (operators.contains(last) || ".".compareTo(last) == 0 || last.isEmpty()) {
                return;
            }

            currentInput += operator;
        }

        private fun appendDigit(input: String) {
            // A trailing number of exactly "0" is replaced: "0" then 5 gives "5", and "3+0" then 7
            // gives "3+7". A digit right after ")" is dropped.
            currentInput =
                if (currentNumber() == "0") currentInput.substring(0, currentInput.length - 1) + input
                else if (")" == lastChar()) return
                else currentInput + input;
        }

        private fun appendDecimal() {
            val num = currentNumber();

            currentInput = when {
                num.isEmpty() -> currentInput + "0.";
                num.contains(".") -> return
                else -> {
                    currentInput + "."
                }
            }
        }

        private fun backspace() {
            val len = currentInput.length
            if (len == 0) {
                currentInput = "0"
                return
            }

            currentInput = currentInput.substring(0, currentInput.length - 1);

            if (currentInput.isEmpty()) {
                currentInput = "0";
            }
        }

        private fun percent() {
            val pnumber = currentNumber(); //get most recent number(complete)
            if (pnumber.isEmpty())
                return;

            // A trailing dot gets a 0 so BigDecimal can parse it, and division by 100 always
            // terminates, so no rounding mode is needed: "5." gives 0.05, and "8*50" becomes
            // "8*0.5".
            val num =
                BigDecimal(pnumber + if (pnumber.endsWith(".")) "0" else "").divide(BigDecimal(100))
                    .stripTrailingZeros().toPlainString();
            currentInput = currentInput.substring(0, currentInput.length - pnumber.length) + num;
        }

        private fun handleBrackets() {
            // The lone 0 of a cleared input is replaced by the bracket, as appendDigit replaces it.
            if (currentInput == "0") currentInput = ""
            val num = currentNumber()
            val last = lastChar()

            if (num.isEmpty() && last != ")") {
                currentInput += "("
                return
            }

            val openCount = AppUtils.helpers.countChar(currentInput, '(')
            val closeCount = AppUtils.helpers.countChar(currentInput, ')')

            // A bracket is closed only while opening brackets outnumber closing ones, with a
            // trailing dot completed first: "(3." becomes "(3.0)". Otherwise the key does nothing.
            if (openCount > closeCount) {
                if (last == ".") {
                    currentInput += "0"
                }
                currentInput += ")"
            }
        }

        fun clear() {
            currentInput = "0";
            lastResult = "";
        }

        private fun calculate() {
            if (currentInput == "") return

            val open = AppUtils.helpers.countChar(currentInput, '(')
            val close = AppUtils.helpers.countChar(currentInput, ')')
            val last = lastChar()

            // The completed text stays in currentInput and is what history stores: "(2*(3+1" is
            // run and saved as "(2*(3+1))".
            if (last == ".") {
                currentInput += "0"
            }

            if (open > close) {
                val missing = open - close
                for (i in 0 until missing) {
                    currentInput += ")"
                }
            }

            val raw = evaluate(currentInput);
            var result = ""

            val fin = raw.lowercase()

            // Both "-infinity" and "nan", in any letter case, set the marker and return before
            // history is saved.
            if (fin.endsWith("infinity") || fin == "nan") {
                lastResult = "infinity"
                CrashReporter.add(LogType.Warm, currentInput)
                return
            }
            else {
                if ("0.0" != raw) {
                    // Rounds half-up to 10 places, then trims: 0.3333333333333333 gives
                    // 0.3333333333, and 2.5 becomes 2.5000000000 and then 2.5.
                    val bd = BigDecimal(raw).setScale(10, RoundingMode.HALF_UP)
                    val str = bd.toString()
                    result =
                        HelperHolder.trimZeros(str)
                }
                else
                    result = "0";
            }

            lastResult = result
            HistoryRepository.instance.saveHistory(currentInput, lastResult);
        }
    }
}
