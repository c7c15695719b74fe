/*
 * Two window styles a configuration can pick: fullscreen or popup.
 */
package com.caltato.webview

/**
 * GpmWebView window style
 */
enum class GpmWebViewStyle {
    FULLSCREEN,
    POPUP
}
