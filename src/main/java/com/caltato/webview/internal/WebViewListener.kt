/*
 * Callback for intercepting a WebView navigation, where returning true claims the URL.
 */
package com.caltato.webview.internal

import android.webkit.WebView

internal interface WebViewListener {
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
}
