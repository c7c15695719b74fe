package com.caltato.webview.internal

import android.annotation.TargetApi
import android.app.Activity
import android.app.DialogFragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewStyle
import com.caltato.webview.R

import java.net.URISyntaxException
import java.net.URLEncoder

/**
 * GPM WebView
 * 요구사항 : mixedContentMode 모드 적용, 히스토리 백 적용
 */

class WebViewFragment :  DialogFragment() {

    companion object {
        private const val TAG = "WebViewFragment"

        const val BUNDLE_KEY_URL = "url"
        const val BUNDLE_KEY_LOAD_TYPE = "loadType"
        const val BUNDLE_KEY_HTML_STRING = "htmlString"
        const val BUNDLE_KEY_CONFIGURATION ="configuration"
        const val POPUP_MARGIN = 50
        const val BUTTON_ENABLE_ALPHA = 1.0f
        const val BUTTON_DISABLE_ALPHA = 0.3f



        /**
         * Attaches a new instance under TAG and returns it. The bundle must hold
         * BUNDLE_KEY_CONFIGURATION, because onCreateView casts it to a non-null type; if no load
         * type is given, BUNDLE_KEY_URL is loaded.
         */
        fun open(activity: Activity, bundle: Bundle): WebViewFragment {
            val webViewFragment = WebViewFragment()
            webViewFragment.arguments = bundle
            webViewFragment.show(activity.fragmentManager.beginTransaction(), TAG)
            return webViewFragment
        }

        /**
         * Looks the fragment up by the same TAG that open() uses and does nothing when none is
         * attached; removing it leads to onDestroy, which runs the close handling.
         */
        fun close(activity: Activity) {
            val fragment = activity.fragmentManager.findFragmentByTag(TAG)
            if (fragment != null) {
                val transaction = activity.fragmentManager.beginTransaction()
                transaction.remove(fragment)
                transaction.commit()
            }
        }
    }


    /**
     * Assigned in onCreateView before any load starts, because GpmWebViewClient consults it on
     * every URL decision.
     */
    private lateinit var listener: WebViewListener


    /**
     * Title from the configuration; when it is null or empty, the page's own title is shown
     * instead.
     */
    private var titleText: String? = null

    private lateinit var parentLayout: FrameLayout
    private lateinit var webView: WebView
    private lateinit var titleView: TextView
    private lateinit var backButton: View
    private lateinit var forwardButton: View
    private lateinit var closeButton: View
    private lateinit var navigationBar: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate so that the style is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        parentLayout = FrameLayout(activity)
        val configuration = arguments.getSerializable(BUNDLE_KEY_CONFIGURATION) as GpmWebViewConfiguration

        var margin = 0

        // POPUP picks the popup layout and a 50-pixel margin on every side; every other style uses
        // the full layout with no margin.
        val layout = when(configuration.style) {
            GpmWebViewStyle.POPUP -> {
                margin = POPUP_MARGIN
                R.layout.fragment_web_popup
            }
            else -> {
                R.layout.fragment_web
            }
        }

        val view = inflater.inflate(layout, container, false)
        parentLayout.addView(view)


        webView = view.findViewById(R.id.webview)


        // 쿠키 삭제
        if(configuration.isClearCookie){
            clearCookies(view.context)
        }

        // 캐시 삭제
        if(configuration.isClearCache){
            // Passing true also deletes the disk cache files, not only the in-memory cache.
            webView.clearCache(true)
            webView.clearHistory()
        }

        titleView = view.findViewById(R.id.title_view)
        backButton = view.findViewById(R.id.back_button)
        forwardButton = view.findViewById(R.id.forward_button)
        closeButton = view.findViewById(R.id.close_button)
        navigationBar = view.findViewById(R.id.navigation_bar)

        // Back steps through history and closes the fragment at the first entry; close removes the
        // fragment and so triggers onDestroy.
        backButton.setOnClickListener { onBackPressed() }
        forwardButton.setOnClickListener { onForwardPressed() }
        closeButton.setOnClickListener {
            activity?.let {
                close(it)
            }
        }

        // 네비게이션 바 표시 여부
        navigationBar.visibility = if(configuration.isNavigationBarVisible) View.VISIBLE else View.GONE

        // 이전 버튼 표시 여부
        backButton.visibility = if(configuration.isBackButtonVisible) View.VISIBLE else View.GONE
        // 다음 버튼 표시 여부
        forwardButton.visibility = if(configuration.isForwardButtonVisible) View.VISIBLE else View.GONE


        // Both clients are installed before loading, so even the first navigation passes through
        // handleUrlLoading and the title callback.
        webView.webViewClient = GpmWebViewClient()
        webView.webChromeClient = GpmWebChromeClient()

        // Overview mode combined with a wide viewport scales wide pages to the screen width; on
        // API 21 and later, HTTP resources are also loaded inside HTTPS pages.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true

            loadWithOverviewMode = true
            useWideViewPort = true

            allowFileAccess = true
            allowContentAccess = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
        }

        titleText = configuration.title
        // No page title exists yet, so this shows the configured title, or nothing if none was
        // set.
        updateTitleTextView(null)
        // History is empty at this point, so both buttons start disabled and dimmed.
        updateStepButtonEnabled()

        navigationBar.setBackgroundColor(configuration.navigationBarColor)

        // Every URL the page navigates to is offered to WebViewManager first; a true result means
        // the WebView does not load it.
        listener = object: WebViewListener {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return WebViewManager.shouldHandleCustomSchemeForEvent(url)
            }
        }


        val loadType = arguments.getString(BUNDLE_KEY_LOAD_TYPE)
        // The HTML is sent base64-encoded, so characters such as '#' and '%' need no escaping;
        // toByteArray uses UTF-8, matching the declared charset, and a missing string throws at
        // !!.
        if(loadType == WebViewLoadType.HTML_STRING.value){
            val htmlString = arguments.getString(BUNDLE_KEY_HTML_STRING)
            webView.loadData(Base64.encodeToString(htmlString!!.toByteArray(), Base64.NO_WRAP), "text/html; charset=utf-8", "base64")
        }else{
            // Any load type other than HTML_STRING, including an absent one, takes this branch.
            val url = arguments.getString(BUNDLE_KEY_URL)
            webView.loadUrl(url)
        }

        (view?.layoutParams as FrameLayout.LayoutParams?)?.setMargins(margin, margin, margin, margin)

        return parentLayout
    }


    /**
     * 쿠키 삭제
     */
    fun clearCookies(context: Context?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else if (context != null) {
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }

    /**
     * Fragment destroy
     */
    override fun onDestroy() {
        super.onDestroy()

        Logger.d(TAG, "onDestroy")
        // Runs however the fragment goes away, whether from the close button, the back key at the
        // first history entry, or close().
        WebViewManager.closeProcess(null)
    }

    override fun onResume() {
        super.onResume()

        // The back key is consumed on both key down and key up, but only ACTION_DOWN acts, so one
        // press steps back once; other keys return false and keep the dialog's default handling.
        dialog?.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        onBackPressed()
                    }
                    return@OnKeyListener true
                }
            }

            false
        })
    }

    /**
     * webView is only set in onCreateView, so calling this earlier throws. On API 19 and later the
     * script runs directly; older versions load a javascript: URL with the script URL-encoded in
     * the platform default encoding.
     */
    fun evaluateJavaScript(jsString: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jsString, null)
        } else {
            webView.loadUrl("javascript:" + URLEncoder.encode(jsString))
        }
    }

    /**
     * Any load in progress is stopped first, then history moves back one entry; at the first entry
     * the whole fragment closes instead.
     */
    private fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.stopLoading()
            webView.goBack()
        } else {
            activity?.let { close(it) }
        }
    }

    private fun onForwardPressed() {
        if (webView.canGoForward()) {
            webView.stopLoading()
            webView.goForward()
        }
    }

    /**
     * Enabled buttons get alpha 1.0 and disabled ones 0.3; this is called on every page start and
     * finish, since canGoBack and canGoForward change with navigation.
     */
    private fun updateStepButtonEnabled() {
        backButton.isEnabled = webView.canGoBack()
        backButton.alpha = if (backButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
        forwardButton.isEnabled = webView.canGoForward()
        forwardButton.alpha = if (forwardButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
    }

    private fun updateTitleTextView(s: String?) {
        // A configured title always wins: with titleText null and a page title of "Home", "Home"
        // is shown, while a titleText of "Help" shows "Help" on every page.
        titleView.text = if (TextUtils.isEmpty(titleText)) s else titleText
    }


    inner class GpmWebViewClient : WebViewClient() {

        /**
         * Set on each page start and subtracted on page finish to log the load time.
         */
        private var pageStartedTime = 0L

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            pageStartedTime = System.currentTimeMillis()
            updateStepButtonEnabled() // 버튼 상태 업데이트

            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {

            val pageFinishedTime = System.currentTimeMillis()
            Logger.d(TAG, "Page loading time: ${pageFinishedTime - pageStartedTime}ms")

            updateStepButtonEnabled() // 버튼 상태 업데이트

            super.onPageFinished(view, url)
        }

        /**
         * API 24 and later call this request-based overload and older versions call the string
         * one. Both share handleUrlLoading and fall back to default handling when it returns
         * false.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if(handleUrlLoading(view, url)){
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if(handleUrlLoading(view, url)){
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }



        /**
         * scheme 분석
         */
        private fun handleUrlLoading(view: WebView, url: String): Boolean {
            if(listener.shouldOverrideUrlLoading(view, url)){
                return true
            } else if (url.startsWith("intent://")) {
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    // Clearing component and selector leaves the action, data and package from the
                    // URI to choose the target, and BROWSABLE limits matches to activities that
                    // accept links.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null


                    // If the named package has a launch intent, the parsed intent is started;
                    // otherwise the store page for that package opens. A URI without a package
                    // throws at !!, and the exception is logged and returns false.
                    if (view.context.packageManager.getLaunchIntentForPackage(intent.getPackage()!!) != null) {
                        view.context.startActivity(intent)
                    } else {
                        view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage()!!)))
                    }
                } catch (e: Exception) {
                    Logger.d(TAG, "Exception : ${e.message}")
                    return false
                }
                return true
            } else if (url.startsWith("market://")) {
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        view.context.startActivity(intent)
                    }
                } catch (e: URISyntaxException) {
                    Logger.d(TAG, "URISyntaxException : ${e.message}")
                    return false
                } catch (e: ActivityNotFoundException) {
                    Logger.d(TAG, "ActivityNotFoundException : ${e.message}")
                }
                return true
            }
            return false
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError) {
            // Each overload logs only on the API levels where the platform calls it, the
            // request-based one from 23 and the legacy one below, so one error is logged once.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Logger.d(TAG, "onReceivedError(url :${request?.url}, errorCode : ${error.errorCode}, description : ${error.description})")
            }

            super.onReceivedError(view, request, error)
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                Logger.d(TAG, "onReceivedError(Deprecated)(url : $failingUrl, errorCode : $errorCode, description : $description)")
            }

            super.onReceivedError(view, errorCode, description, failingUrl)
        }


        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Logs the failing URL and HTTP status code, then leaves the default handling in
                // place.
                Logger.d(TAG, "onReceivedHttpError(url : ${request?.url}, code : ${errorResponse?.statusCode})")
            }

            super.onReceivedHttpError(view, request, errorResponse)
        }
    }

    inner class GpmWebChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            // Every title the page reports reaches updateTitleTextView, which shows it only when
            // no title was configured.
            updateTitleTextView(title)
        }
    }
}
