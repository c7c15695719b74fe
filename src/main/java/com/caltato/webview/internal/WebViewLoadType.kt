/*
 * Kind of content to load, stored in the Bundle as its string value.
 */
package com.caltato.webview.internal

enum class WebViewLoadType(val value: String) {
    URL("url"),
    HTML_STRING("htmlString")
}
