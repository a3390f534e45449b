// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.apm.networkinterception

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.sanitization.Sanitizer
import java.util.concurrent.CopyOnWriteArrayList

/** Passes every field through to the wrapped log. */
open class APMNetworkLogWrapper(networkLog: APMNetworkLog) : APMNetworkLog by networkLog {

    /** Stores what the sanitizer keeps of this log. */
    fun insert(exception: Exception?, sanitizer: Sanitizer) {
        sanitizer.sanitize(this)?.let { storedLogs.add(it) }
    }

    companion object {
        /** The stored logs, in the order inserted; the host would persist them instead. */
        @JvmField
        val storedLogs: MutableList<APMNetworkLog> = CopyOnWriteArrayList()
    }
}
