/*
 * Wraps android.util.Log so that every message passes one shared level filter and carries a fixed
 * prefix followed by the tag in brackets. Each public method only picks a priority and hands the
 * message to the private println.
 */
package com.caltato.webview.internal

import android.util.Log

internal object Logger {

    private const val ASSERT = Log.ASSERT
    private const val DEBUG = Log.DEBUG
    private const val ERROR = Log.ERROR
    private const val INFO = Log.INFO
    private const val VERBOSE = Log.VERBOSE
    private const val WARN = Log.WARN

    private const val LOG_PREFIX = "[GPM][WebView][Android]"

    /**
     * 로그 출력 레벨. Default는 {VERBOSE}
     */
    var logLevel = VERBOSE

    fun v(tag: String, msg: String) {
        println(VERBOSE, tag, msg)
    }

    fun d(tag: String, msg: String) {
        println(DEBUG, tag, msg)
    }

    fun i(tag: String, msg: String) {
        println(INFO, tag, msg)
    }

    fun w(tag: String, msg: String) {
        println(WARN, tag, msg)
    }

    fun e(tag: String, msg: String) {
        println(ERROR, tag, msg)
    }

    fun wtf(tag: String, msg: String) {
        println(ASSERT, tag, msg)
    }

    private fun println(level: Int, tag: String, msg: String) {
        // Android priorities rise from VERBOSE (2) to ASSERT (7), so with logLevel set to WARN,
        // d() is dropped while w(), e() and wtf() are written.
        if (level >= logLevel) {
            Log.println(level, tag, "$LOG_PREFIX[$tag] $msg")
        }
    }
}
