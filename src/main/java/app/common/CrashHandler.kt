/*
 * Installs itself as the process-wide uncaught exception handler as soon as it is constructed. On
 * a crash, a new thread formats and saves the error. It restarts the app only if the last recorded
 * restart was at least five minutes ago, and then kills the process. The "lastcrash" key in
 * KeyValueStore is what carries the last restart time from one crash to the next.
 */
package app.common

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.ralvinia.calculator.activity.MainActivity
import java.util.Date

class CrashHandler(val context: Context) : Thread.UncaughtExceptionHandler {

    init {
        // Replaces any earlier default handler, so only one CrashHandler should be built per
        // process.
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        object : Thread() {
            @SuppressLint("WrongConstant")
            override fun run() {
                val now = Date().time
                // In milliseconds: 300000 below is five minutes.
                val elapsed = now - AppUtils.helpers.toLongOrZero(KeyValueStore.get("lastcrash"))

                val crashLog = AppUtils.helpers.formatError(ex)
                // The crash is saved on every crash, even when a restart is skipped.
                CrashReporter.saveCrash(crashLog)

                // restart the app at most once every five minutes
                if (elapsed >= 300000) {
                    // The timestamp is written only when a restart is scheduled. If the last
                    // restart was two minutes ago, elapsed is 120000, which is below 300000, so
                    // the process just dies.
                    KeyValueStore.put("lastcrash", Date().time.toString(), Int.MAX_VALUE)

                    val intent = Intent(context, MainActivity::class.java)
                    // Request code 0 with the new-task flag passed in the flags slot of
                    // getActivity.
                    val restartIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK)
                    val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // Schedules MainActivity to launch one second from now, after the process is
                    // gone.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent)
                }

                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }.start()
    }
}
