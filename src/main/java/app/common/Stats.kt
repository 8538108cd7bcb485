/*
 * Collects usage events as Json in a shared in-memory list and uploads them in batches. track
 * appends one event, adding device details for Startup events. flush sends the whole list as a
 * single string through HttpClient.post and then clears it. flushIfDue decides when flush runs.
 */
package app.common

import java.util.Date

class Stats {

    enum class Category {
        Click,
        Actshow,
        Startup,
        Ad
    }

    companion object {

        val items = mutableListOf<Json>()

        var lastTime = Date()

        fun track(category: Category, label: String) {
            Logger.isEnabled()

            val json = if (category == Category.Startup) AppUtils.helpers.deviceJson() else Json()

            // The category name is lowercased, so Actshow is stored as "actshow". The extra json
            // is embedded as a string, not as a nested object.
            items.add(Json.of("category", category.name.toLowerCase(), "label", label,
                    "time", AppUtils.helpers.timestamp(), "json", json.toString()))
        }

        @Synchronized
        fun flush() {
            if (Logger.isEnabled()) return
            if (items.size == 0) return
            // The post is asynchronous with an empty callback, and the list is cleared right away
            // without waiting for a reply.
            sendStats(items.toString(), { })
            items.clear()
        }

        fun flushIfDue() {
            // Any queued item triggers a flush at once. The time check only applies when the list
            // is empty.
            if (items.size >= 1) {
                flush()

            } else {
                // too long ago
                // In milliseconds: 1000 is one second.
                val elapsed = Date().time - lastTime.time
                if (elapsed > 1000) {
                    // If more than 1000 ms have passed, flush finds no items and returns, but
                    // lastTime is still reset.
                    this.flush()
                    lastTime = Date()
                }
            }
        }

        private fun sendStats(raw: String, callback: (response: Json) -> Unit) {
            val url = AppUtils.helpers.buildUrl("statistics", "zs")
            val data = Json.of("content", raw)
            data.put("uuid", KeyValueStore.getUuid())
            data.put("channel", "app_calculator")
            HttpClient.post(url, data, callback = callback)
        }
    }
}
