// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.library.util

object InstabugSDKLogger {
    @JvmStatic
    fun v(tag: String, message: String) {
        println("V/$tag: $message")
    }

    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable) {
        System.err.println("E/$tag: $message ($throwable)")
    }
}
