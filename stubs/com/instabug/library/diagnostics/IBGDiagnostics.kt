// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.library.diagnostics

object IBGDiagnostics {
    @JvmStatic
    fun reportNonFatal(throwable: Throwable, message: String) {
        System.err.println("non-fatal: $message ($throwable)")
    }
}
