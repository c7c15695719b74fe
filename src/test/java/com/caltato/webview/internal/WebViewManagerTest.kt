/*
 * Drives WebViewManager end to end under Robolectric. Each test opens a page through the manager
 * and idles the main looper so the fragment and its dialog get built. It then inspects the
 * fragment's views and the shadow WebView. Listener callbacks are recorded as strings in events,
 * so the exact order of open, close and scheme events can be checked. WebViewManager is one shared
 * object, so tests that open twice close through it in between.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewException
import com.caltato.webview.GpmWebViewListener
import com.caltato.webview.GpmWebViewStyle
import com.caltato.webview.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewManagerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Each callback is recorded as text such as "open null", meaning an open event with no
     * exception.
     */
    private val events = mutableListOf<String>()
    private val listener = object : GpmWebViewListener {
        override fun onOpenEvent(e: GpmWebViewException?) { events += "open $e" }
        override fun onCloseEvent(e: GpmWebViewException?) { events += "close $e" }
        override fun onSchemeEvent(scheme: String, e: GpmWebViewException?) { events += "scheme $scheme $e" }
    }

    private fun show(configuration: GpmWebViewConfiguration = GpmWebViewConfiguration()): WebView {
        WebViewManager.showUrl(activity, "https://example.com/", configuration, listener, listOf("myapp://"))
        idle()
        return webView()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * A null result means the fragment has been removed.
     */
    private fun fragment() = activity.fragmentManager.findFragmentByTag("WebViewFragment") as WebViewFragment?
    private fun <T : View> find(id: Int): T = fragment()!!.view.findViewById(id)
    private fun webView(): WebView = find(R.id.webview)
    /**
     * Margins of the first child of the fragment's root view, in left, top, right, bottom order.
     */
    private fun margins() = ((fragment()!!.view as ViewGroup).getChildAt(0).layoutParams as ViewGroup.MarginLayoutParams)
        .run { listOf(leftMargin, topMargin, rightMargin, bottomMargin) }

    @Test
    fun showUrlLoadsUrlInDialog() {
        val webView = show()

        assertTrue(fragment()!!.dialog.isShowing)
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, webView.settings.mixedContentMode)
        assertEquals(listOf("open null"), events)
    }

    @Test
    fun showHtmlStringLoadsHtml() {
        // The percent sign, hash and non-ASCII letter are characters that loadData mishandles
        // unless base64 is used, so an exact round trip proves the encoding.
        val html = "<p>100% #1 café</p>"
        WebViewManager.showHtmlString(activity, html, GpmWebViewConfiguration(), listener, null)
        idle()

        val loadData = shadowOf(webView()).lastLoadData
        assertEquals("text/html; charset=utf-8", loadData.mimeType)
        assertEquals("base64", loadData.encoding)
        assertEquals(html, String(Base64.decode(loadData.data, Base64.DEFAULT)))
    }

    @Test
    fun closeButtonAndManagerCloseRemoveDialog() {
        show()
        val dialog = fragment()!!.dialog
        find<View>(R.id.close_button).performClick()
        idle()
        assertNull(fragment())
        assertFalse(dialog.isShowing)

        show()
        WebViewManager.close(activity)
        idle()
        assertNull(fragment())
        // Both the close button and WebViewManager.close produce exactly one close event, with no
        // error, after each open.
        assertEquals(listOf("open null", "close null", "open null", "close null"), events)
    }

    @Test
    fun popupStyleHasMarginOnEverySide() {
        show(GpmWebViewConfiguration(style = GpmWebViewStyle.POPUP))
        // POPUP insets the content by 50 on every side, while FULLSCREEN, checked next, uses no
        // margin.
        assertEquals(listOf(50, 50, 50, 50), margins())

        WebViewManager.close(activity)
        show()
        assertEquals(listOf(0, 0, 0, 0), margins())
    }

    @Test
    fun navigationButtonsFollowHistory() {
        val webView = show()
        val back = find<View>(R.id.back_button)
        val forward = find<View>(R.id.forward_button)
        assertFalse(back.isEnabled)
        // With no history the back button is disabled, and both buttons are dimmed to 0.3 alpha.
        assertEquals(0.3f, back.alpha)
        assertEquals(0.3f, forward.alpha)

        shadowOf(webView).pushEntryToHistory("https://example.com/")
        shadowOf(webView).pushEntryToHistory("https://example.com/next")
        // After two history entries are pushed, the test fires onPageFinished so the buttons
        // re-read the history. Back is then enabled at full alpha, while forward stays dimmed.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com/next")
        assertTrue(back.isEnabled)
        assertEquals(1.0f, back.alpha)
        assertEquals(0.3f, forward.alpha)

        back.performClick()
        // After going back, a page start makes the forward button active at full alpha.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://example.com/", null)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(1.0f, forward.alpha)
        forward.performClick()
        assertEquals(1, shadowOf(webView).goForwardInvocations)

        val dialog = fragment()!!.dialog
        // The first hardware back press goes back in history. The second press, with nothing left
        // to go back to, closes the dialog once the looper idles.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(2, shadowOf(webView).goBackInvocations)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertNull(fragment())
    }

    @Test
    fun customSchemeReachesListenerInsteadOfLoading() {
        val webView = show()
        val client = shadowOf(webView).webViewClient

        // Only URLs that start with a registered scheme are consumed and reported. An ordinary
        // https URL returns false, so the WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "myapp://done?x=1"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/other"))
        assertEquals(listOf("open null", "scheme myapp://done?x=1 null"), events)
    }

    @Test
    fun intentAndMarketLinksStartApps() {
        val webView = show()
        val client = shadowOf(webView).webViewClient
        // Registers a launchable activity for com.example.app so its intent URL resolves, while
        // com.example.none stays uninstalled.
        val component = ComponentName("com.example.app", "com.example.app.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val started = { shadowOf(activity).nextStartedActivity }

        // An intent URL whose package is installed starts that package. With a missing package it
        // falls back to a market details link for that package. With no package at all nothing
        // starts and the URL is not consumed.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=app;package=com.example.app;end"))
        assertEquals("com.example.app", started().`package`)
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=app;package=com.example.none;end"))
        assertEquals("market://details?id=com.example.none", started().dataString)
        assertFalse(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=app;end"))
        assertNull(started())
        // A market link is handed straight to an activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.app"))
        assertEquals("market://details?id=com.example.app", started().dataString)

        // With activity checking on, starting an intent that nothing resolves throws. The link
        // still reports as consumed, so the client catches the failure itself.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.app"))
    }

    @Test
    fun configuredTitleWinsOverPageTitle() {
        // A non-empty configured title is kept even after the page reports its own title.
        var webView = show(GpmWebViewConfiguration(title = "Notice"))
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Page")
        assertEquals("Notice", find<TextView>(R.id.title_view).text.toString())

        WebViewManager.close(activity)
        // An empty configured title counts as none, so the page title is shown.
        webView = show(GpmWebViewConfiguration(title = ""))
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Page")
        assertEquals("Page", find<TextView>(R.id.title_view).text.toString())
    }

    @Test
    fun navigationBarFollowsConfiguration() {
        show()
        assertEquals(View.VISIBLE, find<View>(R.id.navigation_bar).visibility)
        assertEquals(View.VISIBLE, find<View>(R.id.back_button).visibility)

        WebViewManager.close(activity)
        // Even a hidden bar gets the configured color as a ColorDrawable background, and both
        // hidden buttons are GONE.
        show(GpmWebViewConfiguration(navigationBarColor = Color.RED, isNavigationBarVisible = false,
            isBackButtonVisible = false, isForwardButtonVisible = false))
        val bar = find<View>(R.id.navigation_bar)
        assertEquals(View.GONE, bar.visibility)
        assertEquals(Color.RED, (bar.background as ColorDrawable).color)
        assertEquals(View.GONE, find<View>(R.id.back_button).visibility)
        assertEquals(View.GONE, find<View>(R.id.forward_button).visibility)
    }

    @Test
    fun cookiesAndCacheClearedOnlyWhenAsked() {
        val cookies = CookieManager.getInstance()
        // A cookie set before opening survives by default and is removed only when isClearCookie
        // is set.
        cookies.setCookie("https://example.com/", "a=1")
        var webView = show()
        assertEquals("a=1", cookies.getCookie("https://example.com/"))
        assertFalse(shadowOf(webView).wasClearCacheCalled())

        WebViewManager.close(activity)
        // With both flags on, the stored cookie is gone, and the WebView's cache and history are
        // both cleared.
        webView = show(GpmWebViewConfiguration(isClearCookie = true, isClearCache = true))
        assertNull(cookies.getCookie("https://example.com/"))
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
    }

    @Test
    fun executeJavaScriptReachesOpenPage() {
        val webView = show()
        // The script passes through the manager to the open fragment's WebView by way of
        // evaluateJavascript.
        WebViewManager.executeJavaScript("window.done()")
        assertEquals("window.done()", shadowOf(webView).lastEvaluatedJavascript)
    }
}
