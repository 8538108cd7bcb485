/*
 * Sends user feedback to the app service. The URL is AppConfig's app entry with method=feedback,
 * and the reply goes back to the caller through a Handler.
 */
package com.ralvinia.commonlib.api

import android.os.Handler
import android.os.Message
import app.common.Json
import com.ralvinia.commonlib.device.AppConfig
import com.ralvinia.commonlib.device.HttpClient

/**
 * Calls of the app service named in AppConfig.
 */
class Prefs {
    object Feedback {
        /** Posts the text with the device info; the handler gets the reply Json as the message's obj. */
        fun submit(text: String, info: String, handler: Handler) {
            val url = AppConfig.getServiceUrls()["app"].toString() + "?method=feedback"
            HttpClient.post(url, Json.of("content", text, "info", info)) {
                // The reply arrives with what 0 and is handled on the handler's looper, so a
                // main-thread handler may update views directly.
                handler.sendMessage(Message.obtain(handler, 0, it))
            }
        }
    }
}
