/*
 * Keeps one process-wide web view session. showUrl and showHtmlString pack the content, its load
 * type and the configuration into a Bundle, remember the listener and scheme prefixes, open the
 * fragment and send an open event with no error. While the session is open, executeJavaScript
 * forwards scripts to that fragment, and shouldHandleCustomSchemeForEvent turns matching URLs into
 * scheme events. closeProcess reports the close and then drops the fragment and listener, so later
 * events reach no one until the next show.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.os.Bundle

import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewException
import com.caltato.webview.GpmWebViewListener

/**
 * Opens and closes the WebViewFragment and passes its events to the caller's listener
 */
object WebViewManager {

    /**
     * Only one session is tracked, so a second show overwrites the fragment, listener and scheme
     * list of the first.
     */
    private var webViewFragment: WebViewFragment? = null
    private var listener: GpmWebViewListener? = null
    private var schemeList: List<String>? = null

    fun showUrl(activity: Activity, url: String, configuration: GpmWebViewConfiguration,
                listener: GpmWebViewListener?, schemeList: List<String>?) {
        show(activity, WebViewLoadType.URL, WebViewFragment.BUNDLE_KEY_URL, url, configuration, listener, schemeList)
    }

    fun showHtmlString(activity: Activity, htmlString: String, configuration: GpmWebViewConfiguration,
                       listener: GpmWebViewListener?, schemeList: List<String>?) {
        show(activity, WebViewLoadType.HTML_STRING, WebViewFragment.BUNDLE_KEY_HTML_STRING, htmlString,
            configuration, listener, schemeList)
    }

    private fun show(activity: Activity, loadType: WebViewLoadType, key: String, value: String,
                     configuration: GpmWebViewConfiguration, listener: GpmWebViewListener?, schemeList: List<String>?) {
        val bundle = Bundle()
        bundle.putString(WebViewFragment.BUNDLE_KEY_LOAD_TYPE, loadType.value)
        bundle.putString(key, value)
        bundle.putSerializable(WebViewFragment.BUNDLE_KEY_CONFIGURATION, configuration)
        this.listener = listener
        this.schemeList = schemeList
        webViewFragment = WebViewFragment.open(activity, bundle)
        listener?.onOpenEvent(null)
    }

    fun close(activity: Activity) {
        WebViewFragment.close(activity)
    }

    fun executeJavaScript(script: String) {
        webViewFragment?.evaluateJavaScript(script)
    }

    fun shouldHandleCustomSchemeForEvent(url: String): Boolean {
        if (schemeList?.any { url.startsWith(it) } == true) {
            listener?.onSchemeEvent(url, null)
            return true
        }
        return false
    }

    fun closeProcess(e: GpmWebViewException?) {
        listener?.onCloseEvent(e)
        webViewFragment = null
        listener = null
    }
}
