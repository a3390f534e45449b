/*
 * Unit-tests three pieces without any network traffic: how LatencySpanMapper turns an array of
 * phase timestamps into JSON spans, how CallNetworkLogProvider counts creates and inserts per call
 * before storing a log, and how TimedNetworkLog merges repeated time values.
 */
package apm

import apm.capture.LatencySpanMapper
import apm.networklog.CallNetworkLogProvider
import app.log.TimedNetworkLog
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import com.instabug.apm.sanitization.Sanitizer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class RulesTest {
    /**
     * Calls are built but never executed; they serve only as keys for the provider.
     */
    private fun newCall() = OkHttpClient().newCall(Request.Builder().url("http://localhost/rules").build())

    /**
     * Builds a 16-slot capture array with timestamps only at the given indexes; the rest stay
     * null.
     */
    private fun captures(vararg set: Int) = arrayOfNulls<EventTimeMetricCapture>(16).also { array ->
        set.forEach { array[it] = EventTimeMetricCapture() }
    }

    @Test
    fun latencySpanMapperRules() {
        val mapper = LatencySpanMapper()
        // An array with no captures maps to null, not to an empty JSON array.
        assertNull(mapper.map(arrayOfNulls(16)))

        // Body started, never ended, call ended: the upload ends at the call end and fails.
        val sendFailed = captures(0, 7, 8, 9, 15)
        val spans = JSONArray(mapper.map(sendFailed))
        assertEquals(1, spans.length())
        val upload = spans.getJSONObject(0)
        assertEquals("u_rq", upload.getString("n"))
        // The duration is the call-end capture at index 15 minus the body-start capture at index
        // 7, in microseconds.
        assertEquals(sendFailed[15]!!.microTime - sendFailed[7]!!.microTime, upload.getLong("dur_mus"))
        assertTrue(upload.getBoolean("fail"))

        // A DNS lookup with no end and no call end.
        val dns = JSONArray(mapper.map(captures(0, 1))).getJSONObject(0)
        assertEquals(0, dns.getLong("dur_mus"))
        assertTrue(dns.getBoolean("fail"))
    }

    /**
     * The timeout turns a stuck parallel run into a failure.
     */
    @Test(timeout = 60_000)
    fun providerStoresTheLogAfterTheLastInsertAndReportsAnUnbalancedOne() {
        val provider = CallNetworkLogProvider { Sanitizer { it } }
        val call = newCall()
        val log = provider.createNetworkLog(call)
        provider.createNetworkLog(call)

        // Two creates need two inserts: the first insert leaves the log unstored and the second
        // stores it.
        provider.insertNetworkLog(call, null)
        assertFalse(APMNetworkLogWrapper.storedLogs.any { it === log })
        provider.insertNetworkLog(call, null)
        assertTrue(APMNetworkLogWrapper.storedLogs.any { it === log })

        val errors = ByteArrayOutputStream()
        val stderr = System.err
        // The unbalanced insert is reported on standard error, which is captured here and restored
        // in finally.
        System.setErr(PrintStream(errors, true))
        try {
            provider.insertNetworkLog(newCall(), null)
        } finally {
            System.setErr(stderr)
        }
        assertTrue(errors.toString().contains("Ending NetworkLog without starting it"))

        // Calls on many threads at once: each log is stored and no entry is left behind.
        val calls = List(20_000) { newCall() }
        val logs = calls.parallelStream().map { provider.createNetworkLog(it) }.toList()
        calls.parallelStream().forEach { provider.insertNetworkLog(it, null) }
        assertTrue(APMNetworkLogWrapper.storedLogs.containsAll(logs))
        // Every entry the provider kept per call is removed once its insert arrives.
        assertTrue(provider.entries.isEmpty())
    }

    @Test
    fun timedLogKeepsTheWidestIntervalAndTheDurationFloor() {
        val log = TimedNetworkLog()
        log.startNanos = 5_000_000
        log.startNanos = 3_000_000
        log.startNanos = 7_000_000
        log.endNanos = 9_000_000
        log.endNanos = 8_000_000
        log.startTime = 2_000
        log.startTime = 1_000

        // Start values keep the smallest one set and end values the largest, so 3,000,000 and
        // 9,000,000 ns give the 6 ms total read below, and an explicit total of 10 replaces it.
        assertEquals(3_000_000L, log.startNanos)
        assertEquals(9_000_000L, log.endNanos)
        assertEquals(1_000L, log.startTime)
        assertEquals(6L, log.totalDuration)
        log.totalDuration = 10
        assertEquals(10L, log.totalDuration)
    }
}
