/*
 * Fetches exchange rates over HTTP and hands them to a caller-supplied callback through an Android
 * Handler. fetchRates builds a query for the rate service's getrates method and HttpClient.get
 * sends it. The reply message reaches RateCallback, which joins the response with rate entries
 * from RateRepository before invoking the callback.
 */
package app.rate

import android.os.Handler
import android.os.Message
import app.common.ConfigHolder
import app.common.HttpClient
import app.common.Json

class RateFetcher {

    companion object {

        private fun request(
            service: String,
            method: String,
            params: Map<String, String>,
            handler: Handler,
            cached: Boolean
        ) {
            val url = buildUrl(service, method, params)
            HttpClient.get(url, cached, handler = handler)
        }

        private fun buildUrl(service: String, method: String, params: Map<String, String>): String {
            val query = params.keys.map { key -> "$key=${params[key]}" }.joinToString("&")
            // With params code=USD and codes=EUR, the URL ends
            // "?method=getrates&code=USD&codes=EUR", after the base URL configured for the
            // service.
            return ConfigHolder.getServiceUrls()[service] + "?method=$method" + "&$query"
        }

        // Requests the rates of [codes] against [mainRate]; the callback gets the result on the handler.
        fun fetchRates(
            cached: Boolean,
            mainRate: String,
            codes: String,
            callback: (rates: ArrayList<Json>, response: Json, mainRate: Json) -> Unit
        ) {
            // The Handler binds to the calling thread's Looper, so the callback runs on that
            // thread.
            RateFetcher.request(
                "rate",
                "getrates",
                mapOf("code" to mainRate, "codes" to codes),
                Handler(RateCallback(mainRate, callback, cached)),
                true
            )
        }

        private class RateCallback(
            private val mainRate: String,
            private val callback: (rates: ArrayList<Json>, response: Json, mainRate: Json) -> Unit,
            private val cached: Boolean
        ) : Handler.Callback {
            override fun handleMessage(message: Message): Boolean {
                // Throws a NullPointerException if no entry's enname equals mainRate.
                val mainRateInfo = RateRepository.instance.getRates(false, "").firstOrNull { rateInfo -> rateInfo.getString("enname") == mainRate }!!
                val rates = RateRepository.instance.getRates(true, mainRateInfo.getString("enname"))
                this.callback(rates, message.obj as Json, mainRateInfo)
                // Returning false lets the Handler's own handleMessage run afterwards.
                return false
            }
        }

    }

}
