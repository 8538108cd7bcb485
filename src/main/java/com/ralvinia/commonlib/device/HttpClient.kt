/*
 * Sends a POST request from a coroutine and hands the parsed Json reply to a callback. post turns
 * the Json into text. asyncPost optionally gzips that text and calls sendPost away from the
 * caller's thread. sendPost writes the bytes and reads the reply back as one string.
 */
package com.ralvinia.commonlib.device

import app.common.Json
import app.common.Logger
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HttpClient {
    companion object {
        fun post(url: String, json: Json, isGzip: Boolean = true, isPrintErr: Boolean = false, callback: (Json) -> (Unit)) {
            asyncPost(url, json.toString(), isGzip, isPrintErr, callback)
        }

        /**
         * The callback runs on the coroutine's thread, not the caller's, and gets an empty Json
         * when sending or parsing fails.
         */
        private fun asyncPost(url: String, json: String, isGzip: Boolean, isPrintErr: Boolean, callback: (Json) -> (Unit)) {
            GlobalScope.launch {
                var response = Json()
                try {
                    if (isGzip) {
                        response = Json(sendPost(url, DeviceInfo.helper.compressGzip(json)))
                    } else {
                        response = Json(sendPost(url, json.toByteArray(Charset.forName("utf-8"))))
                    }
                } catch (e: FileNotFoundException) {
                    if (isPrintErr) {
                        response.put("error", 1)
                    }
                } catch (e: Exception) {
                    Logger.log(e)
                }

                callback(response)
            }
        }

        // Sends the body as a form-encoded POST and returns the response text
        fun sendPost(url: String, content: ByteArray): String {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Both timeouts are 2 × 60000 = 120000 ms, two minutes.
            connection.connectTimeout = 2 * 60000
            connection.readTimeout = 2 * 60000
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            connection.requestMethod = "POST"

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            val bufferedOutputStream = BufferedOutputStream(connection.outputStream)

            bufferedOutputStream.write(content)
            bufferedOutputStream.flush()

            val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream))

            // Opening the output stream has already connected, so this call adds nothing.
            connection.connect()

            val stringBuilder = StringBuilder()
            // Line breaks are dropped, so a reply "a\nb" becomes "ab".
            bufferedReader.forEachLine { line -> stringBuilder.append(line) }

            return stringBuilder.toString()
        }
    }

}
