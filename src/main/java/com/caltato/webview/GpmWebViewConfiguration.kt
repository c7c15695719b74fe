package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * GpmWebView window configuration
 */
data class GpmWebViewConfiguration(
    val style: GpmWebViewStyle = GpmWebViewStyle.FULLSCREEN,
    val title: String? = null,
    val navigationBarColor: Int = Color.DKGRAY,
    val isNavigationBarVisible: Boolean = true,
    val isBackButtonVisible: Boolean = true,
    val isForwardButtonVisible: Boolean = true,
    val isClearCookie: Boolean = false,
    val isClearCache: Boolean = false
) : Serializable
