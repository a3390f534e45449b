// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.apm.di

import com.instabug.apm.sanitization.Sanitizer
import java.util.concurrent.Executors

object InterceptorsServiceLocator {
    @JvmStatic
    val apmServiceLocatorLock = Any()

    /** Keeps each log as it is unless an app sets its own. */
    var okHttpSanitizer: Sanitizer = Sanitizer { it }

    private val networkLoggingExecutor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "network-logging").apply { isDaemon = true }
    }

    /** Runs the tasks in the order posted, on one background thread. */
    fun postNetworkLoggingTask(task: () -> Unit) {
        networkLoggingExecutor.execute(task)
    }
}
