// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.library.core

object InstabugCore {
    @JvmStatic
    fun reportError(throwable: Throwable, message: String) {
        System.err.println("error: $message ($throwable)")
    }
}
