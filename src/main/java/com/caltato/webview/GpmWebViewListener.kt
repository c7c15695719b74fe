package com.caltato.webview

/**
 * GpmWebView lifecycle event listener
 */
interface GpmWebViewListener {
    /**
     * called when window open
     * @param e error info
     */
    fun onOpenEvent(e: GpmWebViewException?){}
    /**
     * called when window close.
     * @param e error info
     */
    fun onCloseEvent(e: GpmWebViewException?){}
    /**
     * called when custom scheme event occurred
     * @param scheme scheme string
     * @param e error info
     */
    fun onSchemeEvent(scheme: String, e: GpmWebViewException?){}
}
