// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.apm.model

import java.util.concurrent.TimeUnit

/** The time at which it was created: wall clock in microseconds, and the monotonic clock. */
class EventTimeMetricCapture {
    val timeStampMicro: Long = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis())
    val nanoTime: Long = System.nanoTime()
    val microTime: Long = TimeUnit.NANOSECONDS.toMicros(nanoTime)
}
