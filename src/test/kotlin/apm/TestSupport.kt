/*
 * Test helpers: awaitLogging waits for a marker task queued behind the pending logging tasks and
 * fails after 10 seconds rather than hanging, and storedLogs selects stored logs by the string
 * form of a URL.
 */
package apm

import com.instabug.apm.di.InterceptorsServiceLocator
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Returns once every task posted to the logging thread before it has run. */
fun awaitLogging() {
    val done = CountDownLatch(1)
    InterceptorsServiceLocator.postNetworkLoggingTask { done.countDown() }
    check(done.await(10, TimeUnit.SECONDS))
}

fun storedLogs(url: Any): List<APMNetworkLog> = APMNetworkLogWrapper.storedLogs.filter { it.url == url.toString() }
