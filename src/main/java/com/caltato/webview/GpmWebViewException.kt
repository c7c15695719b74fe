package com.caltato.webview

/**
 * GpmWebView error info
 */
class GpmWebViewException(message: String? = null) : Exception(message)
