/*
 * Keeps one application Context in a static companion and offers helpers around it for files,
 * shared preferences, resources, package info, display metrics, time formatting, MD5 hex and GZIP
 * compression. setContext must run first, because most members dereference the stored context with
 * !! and throw when it is unset; writeFile instead returns without doing anything. A table of
 * named provider objects lets collectInfo gather device and app facts as strings into a ParamMap,
 * with the keys chosen by the caller. postCallbackToHandler fills a ParamMap on a coroutine and
 * hands it to a Handler as a Message.
 */
package com.ralvinia.commonlib.device

import android.annotation.SuppressLint
import app.common.Logger
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeviceInfo {

    companion object Helper {
        /**
         * Exposes the companion itself as a static field, so Java callers can write
         * DeviceInfo.helper.someMethod().
         */
        @JvmField
        val helper: Helper = this


        /**
         * Shared by nearly every member below and null until setContext is called; the getters
         * that use !! throw NullPointerException while it is unset.
         */
        @SuppressLint("StaticFieldLeak")
        private var context: Context? = null

        fun getContext() = context

        fun setContext(context: Context?) {
            this.context = context
        }

        private val utf8: Charset = Charset.forName("utf-8")

        /**
         * The keys are the names collectInfo accepts. mapOf keeps insertion order, so a full
         * collection visits the providers in this order. Each value is a private singleton taking
         * no arguments and returning a String.
         */
        private val providers: Map<String, () -> String> = mapOf(
            "package" to PackageNameProvider,
            "language" to LanguageProvider,
            "width" to WidthProvider,
            "height" to HeightProvider,
            "density" to DensityProvider,
            "xdpi" to XdpiProvider,
            "densitydpi" to DensityDpiProvider,
            "scaleddensity" to ScaledDensityProvider,
            "country" to CountryProvider,
            "versioncode" to VersionCodeProvider,
            "versionname" to VersionNameProvider,

            "appname" to AppNameProvider,
            "sdkcode" to SdkCodeProvider,
            "sdkname" to SdkNameProvider,
            "manufacturer" to ManufacturerProvider,
            "brand" to BrandProvider,
            "board" to BoardProvider,
            "product" to ProductProvider,
            "model" to ModelProvider,
            "host" to HostProvider,
            "manufacturertime" to BuildTimeProvider
        )

        fun writeFile(relativePath: String, text: String, append: Boolean = false) {

            if (context == null) {
                return
            }

            // Leading slashes are trimmed, so "/logs/a.txt" and "logs/a.txt" both resolve to
            // filesDir/logs/a.txt.
            val path =
                context!!.filesDir.path + "/" + relativePath.trimStart('/')

            val file = File(path)

            // Parent directories are created only when the file itself is missing, before the
            // write that needs them.
            if (!file.exists()) {
                file.parentFile.mkdirs()
            }

            // Append mode adds to the existing content; otherwise the file is replaced. Both calls
            // use Kotlin's default UTF-8.
            if (append)
                file.appendText(text)
            else
                file.writeText(text)
        }

        fun readFile(relativePath: String): String {
            val path =
                context!!.filesDir.path + "/" + relativePath.trimStart('/')

            // A missing file reads as "", the same result as an existing empty file.
            return if (!File(path).exists()) "" else File(path).readText()
        }

        /**
         * An Int is treated as a string resource id. Any other type is cast to String, which
         * throws ClassCastException for non-strings.
         */
        fun resolveString(idOrString: Any): String =
            if (idOrString is Int) {
                context!!.resources.getString(idOrString)
            } else {
                idOrString as String
            }

        private val appLabel: String
            get() {
                // Any exception, including a missing context, is logged and the label becomes "".
                return try {
                    context!!.run {
                        val pm = packageManager
                        pm.getApplicationInfo(packageName, 0)
                            .loadLabel(pm).toString()
                    }
                } catch (e: Exception) {
                    Logger.log(e)
                    ""
                }
            }

        fun formatTime(time: Long, format: String = "yyyy-MM-dd HH:mm:ss") =
            SimpleDateFormat(format).format(time)


        /**
         * Looked up again on each access. Any exception, including an unset context, gives null,
         * which versionCode and versionName turn into 0 and "0.0.0".
         */
        private val packageInfo: PackageInfo?
            get() = try {
                context!!.run {
                    packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                }
            } catch (e: Exception) {
                null
            }

        val versionCode: Int
            get() = packageInfo?.versionCode ?: 0

        val versionName: String get() = packageInfo?.versionName ?: "0.0.0"

        // Empty keys collect every provider; otherwise only the known comma-separated keys are collected.
        fun collectInfo(keys: String = ""): ParamMap {
            val info = ParamMap()

            if (keys.isEmpty()) {
                // Here the providers run without runSafely, so one provider that throws ends
                // collectInfo with that exception.
                providers.forEach {
                    info[it.key] = it.value()
                }
            } else {
                // Keys must match exactly, with no trimming. "width, height" collects only width,
                // because " height" is not a key. A repeated key simply overwrites its own entry.
                keys.split(',').forEach {
                    if (!providers.containsKey(it))
                        return@forEach

                    // In keyed mode a failing provider is logged and its key is left out of the
                    // result.
                    runSafely {
                        info[it] = providers.getValue(it)()
                    }
                }
            }

            return info
        }

        /**
         * Uses the context passed in, not the stored one, so it works before setContext is called.
         */
        fun showToast(context: Context, msg: String, isLong: Boolean = true) {
            Toast.makeText(context, msg, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }

        private val countryCode: String
            get() =
                context!!.resources.configuration.locale.country

        fun sleep(millis: Long) {
            try {
                // An InterruptedException is swallowed here, and catching it leaves the thread's
                // interrupt flag cleared.
                Thread.sleep(millis)
            } catch (ignored: Exception) {
            }
        }

        fun runSafely(code: () -> Unit) {
            try {
                code()
            } catch (e: Exception) {
                // Only Exception is caught; an Error still propagates to the caller.
                Logger.log(e)
            }
        }


        fun postCallbackToHandler(callback: (ParamMap) -> Unit, handler: Handler?) {
            // The callback runs on a GlobalScope coroutine rather than the caller's thread. The
            // same ParamMap it fills becomes message.obj, so the handler's thread receives it.
            // With a null handler the callback still runs but nothing is sent.
            GlobalScope.launch {
                val message = Message()
                ParamMap().run {
                    callback(this)
                    message.obj = this
                    handler?.sendMessage(message)
                }
            }
        }

        fun getPref(key: String, name: String = "base"): String? {
            val prefs = context!!.getSharedPreferences(name, Context.MODE_PRIVATE)
            // Because "" is the default, an absent key returns "" rather than null.
            return prefs.getString(key, "")
        }

        fun putPref(key: String, value: String = "1", name: String = "base") {
            val prefs = context!!.getSharedPreferences(name, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(key, value)
            // commit writes synchronously and blocks the caller until the write finishes; its
            // success flag is not checked.
            editor.commit()
        }

        private val displayMetrics: DisplayMetrics
            get() {
                // Rebuilt on every access, so each display provider does its own WindowManager
                // lookup of the default display.
                val dm = DisplayMetrics()
                val windowManager = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.defaultDisplay.getMetrics(dm)
                return dm
            }

        /**
         * Same lookup as displayMetrics, returning only heightPixels.
         */
        val screenHeight: Int
            get() {
                val dm = DisplayMetrics()
                val windowManager = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.defaultDisplay.getMetrics(dm)
                return dm.heightPixels
            }

        val charset: Charset get() = utf8


        fun compressGzip(str: String): ByteArray {
            val out = ByteArrayOutputStream()
            val gzip = GZIPOutputStream(out)
            gzip.write(str.toByteArray(charset))
            // Closing flushes the remaining compressed data and the GZIP trailer into out. Reading
            // out before close would give a truncated stream.
            gzip.close()
            return out.toByteArray()
        }

        val packageName: String get() = context!!.packageName

        fun getColor(colorRes: Int) = ContextCompat.getColor(context!!, colorRes)

        val language: String get() = context!!.resources.configuration.locale.language

        fun md5Hex(plainText: String): String {
            val md5 = MessageDigest.getInstance("MD5")
            // Kotlin's toByteArray() encodes as UTF-8, so the digest depends only on the text.
            md5.update(plainText.toByteArray())
            val bytes = md5.digest()
            val sb = StringBuffer("")
            bytes.forEach {
                // Bytes are signed, so adding 256 maps, for example, -1 to 255. toHexString then
                // yields "ff" and not "ffffffff".
                var i = it.toInt()
                if (i < 0) i += 256
                // Pads values below 16, for example 10 to "0a", so each byte gives two characters
                // and the result is 32 hex digits.
                if (i < 16) sb.append("0")
                sb.append(Integer.toHexString(i))
            }
            return sb.toString()
        }
    }

    private object VersionNameProvider : Function0<String> {
        override fun invoke(): String {
            return DeviceInfo.versionName
        }
    }

    /**
     * Reports "0" when the package info lookup fails.
     */
    private object VersionCodeProvider : Function0<String> {
        override fun invoke(): String {
            return DeviceInfo.versionCode.toString()
        }
    }

    /**
     * Throws when no context is set; collectInfo catches this only when explicit keys are given.
     */
    private object CountryProvider : Function0<String> {
        override fun invoke(): String {
            return DeviceInfo.countryCode
        }
    }

    /**
     * Each display provider reads a fresh DisplayMetrics from the default display.
     */
    private object ScaledDensityProvider : Function0<String> {
        override fun invoke(): String {
            return DeviceInfo.displayMetrics.scaledDensity.toString()
        }
    }

    private object DensityDpiProvider : Function0<String> {
        override fun invoke(): String {
            return DeviceInfo.displayMetrics.densityDpi.toString()
        }
    }

    private object XdpiProvider : Function0<String> {
        override fun invoke(): String {
            return DeviceInfo.displayMetrics.xdpi.toString()
        }
    }

    private object DensityProvider : Function0<String> {
        override fun invoke(): String {
            return DeviceInfo.displayMetrics.density.toString()
        }
    }

    private object HeightProvider : Function0<String> {
        override fun invoke(): String {
            return DeviceInfo.displayMetrics.heightPixels.toString()
        }
    }

    private object WidthProvider : Function0<String> {
        override fun invoke(): String {
            return DeviceInfo.displayMetrics.widthPixels.toString()
        }
    }

    private object LanguageProvider : Function0<String> {
        override fun invoke(): String {
            return DeviceInfo.language
        }
    }

    private object PackageNameProvider : Function0<String> {
        override fun invoke(): String {
            return DeviceInfo.packageName
        }
    }

    /**
     * Returns "" instead of throwing, because appLabel logs its own failures.
     */
    private object AppNameProvider : Function0<String> {
        override fun invoke(): String {
            return DeviceInfo.appLabel
        }
    }

    /**
     * The Build-based providers read static build constants and need no stored context.
     */
    private object SdkCodeProvider : Function0<String> {
        override fun invoke(): String {
            return Build.VERSION.SDK_INT.toString()
        }
    }

    private object SdkNameProvider : Function0<String> {
        override fun invoke(): String {
            return Build.VERSION.RELEASE
        }
    }

    private object ManufacturerProvider : Function0<String> {
        override fun invoke(): String {
            return Build.MANUFACTURER
        }
    }

    private object BrandProvider : Function0<String> {
        override fun invoke(): String {
            return Build.BRAND
        }
    }

    private object BoardProvider : Function0<String> {
        override fun invoke(): String {
            return Build.BOARD
        }
    }

    private object ProductProvider : Function0<String> {
        override fun invoke(): String {
            return Build.PRODUCT
        }
    }

    private object ModelProvider : Function0<String> {
        override fun invoke(): String {
            return Build.MODEL
        }
    }

    private object HostProvider : Function0<String> {
        override fun invoke(): String {
            return Build.HOST
        }
    }

    private object BuildTimeProvider : Function0<String> {
        override fun invoke(): String {
            // Build.TIME is in milliseconds since the epoch and is shown in the default
            // "yyyy-MM-dd HH:mm:ss" pattern in local time.
            return DeviceInfo.formatTime(Build.TIME)
        }
    }
}
