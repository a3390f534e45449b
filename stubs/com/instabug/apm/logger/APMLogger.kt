// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.apm.logger

object APMLogger {
    @JvmStatic
    fun d(message: String) {
        println("D/APM: $message")
    }

    @JvmStatic
    fun e(message: String) {
        System.err.println("E/APM: $message")
    }
}
