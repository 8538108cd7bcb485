package com.ralvinia.calculator.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import app.common.AppUtils
import app.common.Json
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainService : Service() {

    /**
     * Every start request calls mainStart, which launches the polling loop unless it runs already.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mainStart()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? = null

    fun mainStart() {
        if (loop?.isActive == true) return
        loop = GlobalScope.launch {
            // Once a second, passes every registered callback and its handler on to AppUtils
            while (true) {
                registry.forEach {
                    AppUtils.helpers.runOnMain {
                        AppUtils.helpers.postCallback(it.value.callback, it.value.handler)
                    }
                }

                delay(1000)
            }
        }
    }

    override fun onDestroy() {
        // The loop stops, and the shared registry is cleared, until the next start.
        loop?.cancel()
        registry.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * Kept in the companion, so it is shared by every instance and outlives any one service
         * start.
         */
        private var registry: MutableMap<ServiceType, ServiceItem> = ConcurrentHashMap()

        // The one polling loop, shared like the registry.
        private var loop: Job? = null

        /**
         * Keyed by tag: a second subscribe with the same tag replaces the earlier callback and
         * handler.
         */
        fun subscribe(tag: ServiceType, callback: (json: Json) -> Unit, handler: Handler?) {
            registry[tag] = ServiceItem(callback, handler)
        }
    }
}
