/*
 * Wraps the system Vibrator in a companion object. It is fetched once from
 * AppUtils.helpers.context and cached. vibrate uses a one-shot VibrationEffect on Android O and
 * later, and the older duration-only call on earlier versions.
 */
package app.common

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

class Vibration {
    companion object {
        private var vibrator: Vibrator? = null

        private fun ensureVibrator() {
            if (vibrator != null) {
                return
            }

            // Throws if AppUtils.helpers.context is still null, so a context must be set before
            // the first call.
            vibrator = AppUtils.helpers.context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        fun hasVibrator(): Boolean {
            ensureVibrator()
            if (vibrator == null) return false
            return vibrator!!.hasVibrator()
        }

        fun vibrate(milliSeconds: Long = 100, amplitude: Int = VibrationEffect.DEFAULT_AMPLITUDE) {
            ensureVibrator()
            if (vibrator == null) return

            // The amplitude argument is used only on API 26+. Older devices vibrate for the given
            // duration at their fixed strength.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val effect = VibrationEffect.createOneShot(milliSeconds, amplitude)
                vibrator!!.vibrate(effect)
            } else {
                vibrator!!.vibrate(milliSeconds)
            }
        }
    }
}
