/*
 * Runs HTTP requests and returns their bodies as Json. post turns the Json into a string and
 * passes it to asyncRequest. That launches a GlobalScope coroutine, sends either gzipped or UTF-8
 * bytes through postRaw, parses the reply, and always calls the callback. get hands buildResponse
 * to AppUtils.helpers.postCallback with the given Handler. buildResponse may serve a cached body
 * stored in KeyValueStore under the md5 of the URL, and wraps top-level JSON arrays so they parse
 * as an object.
 */
package app.common

import android.os.Handler
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HttpClient {

    companion object {

        fun post(url: String, json: Json, gzip: Boolean = true, showError: Boolean = false,
                 callback: (Json) -> Unit) {
            asyncRequest(url, json.toString(), gzip, showError, callback)
        }

        fun get(url: String, gzip: Boolean = false, cacheSeconds: Int = 0, handler: Handler) {
            AppUtils.helpers.postCallback({ it.replaceJson(buildResponse(url, gzip, cacheSeconds)) }, handler)
        }

        private fun asyncRequest(url: String, data: String, gzip: Boolean, showError: Boolean, callback: (Json) -> Unit) {
            GlobalScope.launch {
                var response = Json()

                try {
                    // The payload is gzip-compressed by default, since post defaults gzip to true.
                    val raw = if (gzip) postRaw(url, AppUtils.helpers.gzipCompress(data)) else postRaw(url,
                            data.toByteArray(charset("utf-8")))
                    response = Json(raw)
                } catch (fx: FileNotFoundException) {
                    // when 404 not found
                    if (showError) {
                        // Without showError, a 404 yields an empty Json with no error flag.
                        response.put("error", 1)
                    }
                } catch (ex: Exception) {
                    Logger.log(ex)
                }

                // Runs on the coroutine's thread, not the caller's, and receives an empty Json
                // after any failure other than a 404 with showError.
                callback(response)
            }
        }

        @Throws(IOException::class)
        fun postRaw(url: String, data: ByteArray): String {
            val connection = URL(url).openConnection() as HttpURLConnection
            // 120000 ms is two minutes, for both connecting and reading.
            connection.connectTimeout = 120000
            connection.readTimeout = 120000
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            // The Content-Type is form-urlencoded even when the body is gzip or JSON text.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            val wr = BufferedOutputStream(connection.outputStream)
            wr.write(data)
            wr.flush()
            val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
            connection.connect()
            val strBuilder = StringBuilder()
            // forEachLine drops line terminators, so a multi-line body comes back joined into one
            // line.
            bufferedReader.forEachLine { strBuilder.append(it) }
            return strBuilder.toString()
        }

        private fun loadCache(url: String): String {
            // Hashing the URL gives a fixed-length cache key that is the same for each call with
            // that URL.
            val identity = AppUtils.helpers.md5(url)
            return KeyValueStore.get(identity)
        }

        private fun saveCache(url: String, text: String, cacheSeconds: Int) {
            KeyValueStore.put(AppUtils.helpers.md5(url), text, cacheSeconds)
        }

        @Throws(IOException::class)
        private fun downloadText(url: String) = URL(url).readText()

        private fun buildResponse(url: String, appendError: Boolean, cacheSeconds: Int): Json {
            var response = Json()
            try {
                var result: String? = ""

                // check cache first
                if (cacheSeconds > 0) {
                    result = loadCache(url)
                }

                // Reached with an empty result when caching is off or the cache has no entry, so a
                // network download follows.
                if (AppUtils.helpers.isEmpty(result)) {
                    result = downloadText(url)

                    if (cacheSeconds > 0) {
                        // put result to cache
                        this.saveCache(url, result, cacheSeconds)
                    }
                }

                // process result
                if (AppUtils.helpers.isEmpty(result) || !result.orEmpty().trimStart().startsWith("[")) {
                    // result is not JSON array
                    response = Json(result)
                } else {
                    // support array
                    response = Json("{list:$result}")
                }
            } catch (e: Exception) {
                // When appendError is false, a failure returns an empty Json, or whatever was
                // parsed before the exception.
                if (appendError) {
                    response.put("error", 1)
                    response.put("msg", e.message.toString())
                }
            }
            return response
        }
    }
}
