// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.apm.sanitization

import com.instabug.apm.model.APMNetworkLog

/** Gives the log to keep, or null to drop it. */
fun interface Sanitizer {
    fun sanitize(networkLog: APMNetworkLog): APMNetworkLog?
}
