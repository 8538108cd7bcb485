/*
 * Drives a WebView and an offline panel as one pair. load records the address and shows the page,
 * the client's error callback swaps in the panel, and the retry view calls load again with the
 * recorded address. After each step exactly one of the two views is visible.
 */
package com.ralvinia.commonlib.web

import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Loads a page in the web view. When the page fails to load, the web view is hidden and the offline
 * layout shown; retry shows the web view again and reloads the page.
 */
class WebPageLoader(private val webView: WebView, private val wifiOffLayout: LinearLayout, retryView: TextView) {

    /**
     * The last address passed to load, kept so that retry can reload it; it is empty until the
     * first load.
     */
    private var url = ""

    init {
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failed main page switches to the panel. A failed image or frame inside a
                // loaded page leaves the page on screen.
                if (request.isForMainFrame) showOffline(true)
            }
        }
        retryView.setOnClickListener { load(url) }
    }

    fun load(url: String) {
        this.url = url
        // The page is made visible before loading, so a new or retried load clears any earlier
        // offline state.
        showOffline(false)
        webView.loadUrl(url)
    }

    private fun showOffline(offline: Boolean) {
        webView.visibility = if (offline) View.GONE else View.VISIBLE
        wifiOffLayout.visibility = if (offline) View.VISIBLE else View.GONE
    }
}
