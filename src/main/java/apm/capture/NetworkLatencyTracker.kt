/*
 * Stores one timing capture per network phase for each OkHttp call in a 16-slot array and writes
 * latency data onto the call's network log when the call ends or fails. Every callback hands its
 * work to networkLogExecutor. callStart must run first to create the log and the array, because
 * writes for a call with no array are dropped. Writes lock on the call. callEnd or callFailed
 * fills slot 15, publishes the captures through the span mapper, and then removes the array.
 */
package apm.capture

import app.log.NetworkLog
import apm.networklog.NetworkLogRepository
import apm.networklog.NetworkLogUtils
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.map.Mapper
import okhttp3.Call
import java.util.WeakHashMap

/**
 * Each callback's work is passed as a block, so the supplier of this executor decides where and
 * when writes run.
 */
internal class NetworkLatencyTracker(
    private val networkLogExecutor: (() -> Unit) -> Unit,
    private val networkLatencySpansMapper: Mapper<Array<EventTimeMetricCapture?>, String?>,
    private val networkLogRepository: NetworkLogRepository,
) : NetworkMetricListener {

    /**
     * Holds captured network metrics per call. The fixed-size (16) array has one slot per
     * OkHttp callback phase:
     *   0: callStart
     *   1: dnsStart
     *   2: dnsEnd
     *   3: connectStart
     *   4: secureConnectStart
     *   5: secureConnectEnd
     *   6: connectEnd
     *   7: requestHeadersStart
     *   8: requestHeadersEnd
     *   9: requestBodyStart
     *  10: requestBodyEnd
     *  11: responseHeadersStart
     *  12: responseHeadersEnd
     *  13: responseBodyStart
     *  14: responseBodyEnd
     *  15: callEnd / callFailed
     */
    val capturesByCall: MutableMap<Call, Array<EventTimeMetricCapture?>> = WeakHashMap()

    override fun callStart(call: Call) {
        networkLogExecutor {
            networkLogRepository.createNetworkLog(call)
            // Replaces any array already stored for the call, so a repeated callStart discards
            // earlier captures.
            createCaptures(call)
            setStartCapture(call, EventTimeMetricCapture())
        }
    }

    private fun setStartCapture(
        call: Call,
        eventTimeMetricCapture: EventTimeMetricCapture
    ) = setCaptureIfAbsent(call, 0, eventTimeMetricCapture)

    private fun setEndCapture(
        call: Call,
        eventTimeMetricCapture: EventTimeMetricCapture
    ) = setCaptureIfAbsent(call, 15, eventTimeMetricCapture)

    /**
     * Returns null when the call has no array; an already filled slot is kept, so the first
     * capture wins.
     */
    private fun setCaptureIfAbsent(
        call: Call,
        spanIndex: Int,
        eventTimeMetricCapture: EventTimeMetricCapture
    ) = synchronized(call) {
        val captures = getCaptures(call)

        // Write the span capture only if it hasn't been captured yet.
        if (captures != null && captures[spanIndex] == null) {
            captures[spanIndex] = eventTimeMetricCapture
        }

        return@synchronized captures
    }

    private fun getCaptures(call: Call) = capturesByCall[call]

    override fun requestHeadersStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor {
            setCaptureAt(
                call,
                7,
                eventTimeMetric
            )
        }
    }

    private fun createCaptures(call: Call) {
        capturesByCall[call] = arrayOfNulls(16)
    }

    private fun setCaptureAt(
        call: Call,
        spanIndex: Int,
        eventTimeMetricCapture: EventTimeMetricCapture
    ) = synchronized(call) {
        // Events arriving before callStart's array exists, or after removeCaptures drops it, are
        // ignored.
        val captures = getCaptures(call) ?: return@synchronized null
        // clear all captures at and after the span index, to "reset" the network callback phases
        clearCapturesFrom(captures, spanIndex, call)

        captures[spanIndex] = eventTimeMetricCapture

        return@synchronized captures
    }

    private fun clearCapturesFrom(captures: Array<EventTimeMetricCapture?>, spanIndex: Int, call: Call) = synchronized(call) {
        // only when the phase was already captured, clear it and all later phases
        if (captures[spanIndex] == null || spanIndex > captures.lastIndex)
            // When the slot is still empty, nothing is cleared, so later slots written earlier
            // survive.
            return@synchronized

        // Example: a second connectStart, with slot 3 already filled, empties slots 3 through 15
        // before slot 3 is rewritten.
        for (index in spanIndex..captures.lastIndex)
            captures[index] = null
    }

    private fun publishLatency(networkLog: NetworkLog, call: Call) = synchronized(call) {
        val captures = capturesByCall[call] ?: return@synchronized

        // Without a slot 0 capture, startTime and startNanos stay 0.
        networkLog.startTime = captures[0]?.timeStampMicro ?: 0
        networkLog.startNanos = captures[0]?.nanoTime ?: 0
        // Empty slots count as 0, so nanoTimes 100, 250 and empty give 250.
        networkLog.endNanos = captures.maxOfOrNull { it?.nanoTime ?: 0 } ?: 0

        networkLog.latencySpansJsonString = networkLatencySpansMapper.map(captures)
    }

    override fun dnsStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 1, eventTimeMetric) }
    }

    override fun dnsEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 2, eventTimeMetric) }
    }

    override fun connectStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 3, eventTimeMetric) }
    }

    override fun secureConnectStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 4, eventTimeMetric) }
    }

    override fun secureConnectEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 5, eventTimeMetric) }
    }

    override fun connectEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 6, eventTimeMetric) }
    }

    /**
     * A failed connect fills the same slot as connectEnd, so cnct_hs ends at the failure.
     */
    override fun connectFailed(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 6, eventTimeMetric) }
    }

    override fun requestHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 8, eventTimeMetric) }
    }

    override fun requestBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 9, eventTimeMetric) }
    }

    override fun requestBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 10, eventTimeMetric) }
    }

    override fun responseHeadersStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 11, eventTimeMetric) }
    }

    override fun responseHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 12, eventTimeMetric) }
    }

    override fun responseBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 13, eventTimeMetric) }
    }

    override fun responseBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor { setCaptureAt(call, 14, eventTimeMetric) }
    }

    override fun callEnd(call: Call) {
        networkLogExecutor {
            // If slot 15 is already filled, the existing capture is kept.
            setEndCapture(call, EventTimeMetricCapture())
            removeCaptures(call)
        }
    }

    /**
     * Latency is written onto the current log before insertNetworkLog runs; removing the array
     * afterwards makes later callbacks for this call no-ops.
     */
    private fun removeCaptures(call: Call) = synchronized(call) {
        // Resolve the current log inside the lock so we always use the latest instance from the repository.
        networkLogRepository.getNetworkLog(call)?.let { publishLatency(it, call) }
        NetworkLogUtils.insertNetworkLog(networkLogRepository, call, null, 2, null)
        capturesByCall.remove(call)
    }

    /**
     * The failure's own capture fills slot 15, where a span mapper such as LatencySpanMapper looks
     * for unfinished phases.
     */
    override fun callFailed(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor {
            setEndCapture(call, eventTimeMetric)
            removeCaptures(call)
        }
    }
}
