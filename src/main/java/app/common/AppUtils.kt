/*
 * Gathers the app's static helpers in one companion object: context-bound resource and unit
 * lookups, parsing and formatting of numbers and times, a per-name throttle, clipboard and
 * activity starts, threading shortcuts and a Rhino script runner. Most calls pass straight on to
 * DeviceInfo or ConfigHolder, and the rest work from the context field. attachApplication must run
 * before any helper that reads context, because those helpers use !! and throw
 * NullPointerException while context is still null. The throttle map is the only other state, and
 * it lives as long as the process.
 */
package app.common

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.ralvinia.commonlib.device.DeviceInfo
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.mozilla.javascript.Function
import java.io.PrintWriter
import java.io.StringWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The app's shared helpers, reached as AppUtils.helpers from Java and as AppUtils from Kotlin.
 * Where DeviceInfo already does the work, it is called.
 */
class AppUtils {

    /**
     * The companion is named, so Kotlin callers write AppUtils.x and the object itself can be
     * handed out through helpers.
     */
    companion object Helpers {
        @JvmField
        val helpers: Helpers = this

        /** The application context, set by attachApplication. */
        var context: Context? = null

        /**
         * Holds the last call time in milliseconds for each name, and only isThrottled writes it.
         * Entries are never removed, so each distinct name keeps one entry.
         */
        private val throttles = HashMap<String, Long>()

        fun attachApplication(application: Application) {
            context = application
        }

        /**
         * Nullable form for callers that may run before attachApplication; getPkgContext is the
         * form that throws.
         */
        fun getAppContext(): Context? = context

        /**
         * Throws NullPointerException until attachApplication has run.
         */
        fun getPkgContext(): Context = context!!

        fun resolveString(idOrString: Any): String = DeviceInfo.resolveString(idOrString)

        /** A string array whose items are one JSON object each. */
        fun getStringArrayList(arrayId: Int): ArrayList<Json> =
            context!!.resources.getStringArray(arrayId).mapTo(ArrayList()) { Json(it) }

        fun getColor(colorId: Int): Int = DeviceInfo.getColor(colorId)

        fun getDrawable(drawableId: Int): Drawable = ContextCompat.getDrawable(context!!, drawableId)!!

        /** The drawable with its bounds set to its own size, as setCompoundDrawables needs. */
        fun getBoundedDrawable(drawableId: Int): Drawable =
            getDrawable(drawableId).apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }

        /**
         * Multiplies by the screen density: at density 2.0, 16 dp gives 32 px, and pxToDp turns 32
         * back into 16.
         */
        fun dpToPx(dp: Float): Float = dp * context!!.resources.displayMetrics.density

        fun pxToDp(px: Float): Float = px / context!!.resources.displayMetrics.density

        fun getVersionCode(): Int = DeviceInfo.versionCode

        fun <T> choose(condition: Boolean, first: T, second: T): T = if (condition) first else second

        /**
         * Shifts the wanted bit down to position 0 and masks it. For 5 (binary 101), bit 2 gives
         * true and bit 1 gives false.
         */
        fun testBit(value: Int, bit: Int): Boolean = (value shr bit) and 1 == 1

        fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()

        fun countChar(text: String, char: Char): Int = text.count { it == char }

        /**
         * Padded text is trimmed first, so " 4.5 " gives 4.5. Null or unparsable text gives 0.0.
         */
        fun toDoubleOrZero(text: String?): Double = text?.trim()?.toDoubleOrNull() ?: 0.0

        /**
         * Decimal text does not parse as an int, so "4.2" gives 0, the same as null.
         */
        fun toIntOrZero(text: String?): Int = text?.trim()?.toIntOrNull() ?: 0

        fun toLongOrZero(text: String?): Long = text?.trim()?.toLongOrNull() ?: 0L

        /** Rounds half up to the given decimals, e.g. 5066.8532 with 2 and grouping gives 5,066.85. */
        fun formatNumber(value: Double, decimals: Int, grouping: Boolean = false): String {
            // US symbols keep '.' as the decimal point and ',' as the grouping mark whatever the
            // device locale; "#,##0" groups every three integer digits.
            val format = DecimalFormat(if (grouping) "#,##0" else "0", DecimalFormatSymbols(Locale.US))
            // Setting the minimum equal to the maximum pads short values with zeros, so 3 with 2
            // decimals prints 3.00.
            format.minimumFractionDigits = decimals
            format.maximumFractionDigits = decimals
            format.roundingMode = RoundingMode.HALF_UP
            // BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 is
            // rounded as exactly 2.675 and gives 2.68. Rounding the binary value, which lies just
            // below 2.675, would give 2.67.
            return format.format(BigDecimal.valueOf(value))
        }

        fun formatDate(millis: Long): String = DeviceInfo.formatTime(millis)

        /** The time the given number of seconds from now, as yyyy-MM-dd HH:mm:ss. */
        fun formatTimeOffset(seconds: Long = 0): String =
            DeviceInfo.formatTime(System.currentTimeMillis() + seconds * 1000)

        /**
         * Whole seconds since the epoch as decimal text; the integer division drops the
         * milliseconds.
         */
        fun timestamp(): String = (System.currentTimeMillis() / 1000).toString()

        /** Today or yesterday for those days (yyyy-MM-dd), else the day itself. */
        fun relativeDate(day: String): String = when (day) {
            // The argument is compared as text against today's date in yyyy-MM-dd, so it must use
            // that same pattern to be recognized.
            DeviceInfo.formatTime(System.currentTimeMillis(), "yyyy-MM-dd") -> "今天"
            // 86400000 ms is 24 hours, so this is the date one day before now.
            DeviceInfo.formatTime(System.currentTimeMillis() - 86400000, "yyyy-MM-dd") -> "昨天"
            else -> day
        }

        /**
         * printStackTrace writes the full trace, causes included, into the string writer, which is
         * then read back as one string.
         */
        fun formatError(ex: Throwable): String = StringWriter().also { ex.printStackTrace(PrintWriter(it)) }.toString()

        fun md5(text: String): String = DeviceInfo.md5Hex(text)

        fun gzipCompress(text: String): ByteArray = DeviceInfo.compressGzip(text)

        fun readFile(relativePath: String): String = DeviceInfo.readFile(relativePath)

        fun writeFile(relativePath: String, text: String, append: Boolean = false) =
            DeviceInfo.writeFile(relativePath, text, append)

        fun deviceJson(): Json = Json().setJsonObject(DeviceInfo.collectInfo().jsonObject())

        /**
         * Appends the method as the query: the rate service with getrates gives its configured URL
         * followed by ?method=getrates. Callers may extend it with more &-joined parameters.
         */
        fun buildUrl(service: String, method: String): String =
            ConfigHolder.getServiceUrls()[service].toString() + "?method=" + method

        /** True when the same name was passed less than two seconds ago. */
        fun isThrottled(name: String): Boolean {
            val now = System.currentTimeMillis()
            // put stores the new time and returns the earlier one in one step, so every call,
            // throttled or not, restarts the two-second window.
            val last = throttles.put(name, now)
            // Example: calls at 0, 1500 and 3000 ms give false, true, true, because the third is
            // measured from 1500 and not from 0. The first call for a name always gives false.
            return last != null && now - last < 2000
        }

        fun showToast(msg: String, isLong: Boolean = true) = DeviceInfo.showToast(context!!, msg, isLong)

        fun copyToClipboard(text: String) {
            val clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        }

        fun startActivity(fragment: Fragment, activity: Class<*>) {
            // The intent is built on the application context but started through the fragment,
            // which must be attached to an activity for the start to go through.
            fragment.startActivity(Intent(context!!, activity))
        }

        fun sleepMillis(millis: Long) = DeviceInfo.sleep(millis)

        fun runOnMain(block: () -> Unit) {
            // Posting always queues the block, even when called on the main thread, so it runs
            // after the current main-thread work.
            Handler(Looper.getMainLooper()).post(block)
        }

        /** Runs the callback on a background thread, then hands the Json it filled to the handler. */
        fun postCallback(callback: (Json) -> Unit, handler: Handler?) {
            // GlobalScope with no dispatcher runs on Dispatchers.Default, so the callback must not
            // touch views. The coroutine is not tied to any lifecycle.
            GlobalScope.launch {
                val json = Json()
                callback(json)
                // The Json goes out as obj with what 0 and is read on the handler's own looper.
                // With a null handler the callback still runs and its result is dropped.
                handler?.sendMessage(Message.obtain(handler, 0, json))
            }
        }

        /** Runs the script, then calls its function and gives the value as text (numbers as Java doubles). */
        fun runScript(script: String, function: String): String {
            // Context.enter binds a Rhino context to the current thread. The matching exit in
            // finally releases it even when the script throws.
            val cx = org.mozilla.javascript.Context.enter()
            try {
                // Level -1 makes Rhino interpret the script instead of generating JVM classes,
                // which Android cannot load at runtime.
                cx.optimizationLevel = -1
                val scope = cx.initStandardObjects()
                // Evaluating the script defines its top-level functions in scope. The function
                // name also serves as the source name in error messages.
                cx.evaluateString(scope, script, function, 1, null)
                // Looks the function up by name and calls it with no arguments and with scope as
                // this. A name that is missing or is not a function fails the cast with
                // ClassCastException.
                val result = (scope.get(function, scope) as Function).call(cx, scope, scope, arrayOf())
                // Rhino may return an Integer or a Double, so numbers are widened first: a result
                // of 3 becomes "3.0" either way.
                return (if (result is Number) result.toDouble() else result).toString()
            } finally {
                org.mozilla.javascript.Context.exit()
            }
        }
    }
}
