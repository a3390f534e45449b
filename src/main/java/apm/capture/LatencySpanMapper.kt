/*
 * Turns one call's 16-slot array of timing captures into a JSON array string of up to six phase
 * spans, in the order dns_lkp, cnct_hs, tls, u_rq, srv_prc, d_rt. Each add*Span method lists
 * candidate start slots and end slots. buildSpan takes the first filled slot from each list, and
 * createSpanJson writes the start time, the duration and, when needed, a fail flag. A span with no
 * filled start slot is left out. Slot 15 is the last end candidate for every span.
 */
package apm.capture

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class LatencySpanMapper : Mapper<Array<EventTimeMetricCapture?>, String?> {
    
    /**
     * True when slot 9 is filled, slot 10 is empty and slot 15 is filled; getOrNull keeps a short
     * array from throwing here.
     */
    private fun isSendFailed(captures: Array<EventTimeMetricCapture?>) =
        captures.getOrNull(9) != null && captures.getOrNull(10) == null && captures.getOrNull(15) != null

    private fun isReceiveFailed(captures: Array<EventTimeMetricCapture?>) =
        captures.getOrNull(13) != null && captures.getOrNull(14) == null && captures.getOrNull(15) != null


    private fun addTlsSpan(latencyJson: JSONArray, captures: Array<EventTimeMetricCapture?>) =
        addSpan(
            latencyJson,
            captures,
            "tls",
            arrayOf(4),
            arrayOf(5, 15)
        )

    private fun addDnsSpan(latencyJson: JSONArray, captures: Array<EventTimeMetricCapture?>) =
        addSpan(
            latencyJson,
            captures,
            "dns_lkp",
            arrayOf(1),
            arrayOf(2, 15)
        )

    /**
     * The connect span ends at slot 4 when present, so with TLS it stops where the tls span
     * starts.
     */
    private fun addConnectSpan(latencyJson: JSONArray, captures: Array<EventTimeMetricCapture?>) =
        addSpan(
            latencyJson,
            captures,
            "cnct_hs",
            arrayOf(3),
            arrayOf(4, 6, 15)
        )

    private fun addRequestSpan(latencyJson: JSONArray, captures: Array<EventTimeMetricCapture?>) =
        addSpan(
            latencyJson,
            captures,
            "u_rq",
            arrayOf(7),
            if (isSendFailed(captures)) {
                // When the send failed, slots 10 and 8 are skipped and the span runs to slot 15,
                // so markFailedSpan flags it.
                arrayOf(15)
            } else {
                arrayOf(10, 8, 15)
            }
        )

    private fun addResponseSpan(latencyJson: JSONArray, captures: Array<EventTimeMetricCapture?>) =
        addSpan(
            latencyJson,
            captures,
            "d_rt",
            arrayOf(11),
            if (isReceiveFailed(captures)) {
                arrayOf(15)
            } else {
                arrayOf(14, 12, 15)
            }
        )

    private fun addServerSpan(latencyJson: JSONArray, captures: Array<EventTimeMetricCapture?>) =
        addSpan(
            latencyJson,
            captures,
            "srv_prc",
            if (isSendFailed(captures)) {
                // An empty start list makes buildSpan return null, so no srv_prc span is added
                // after a failed send.
                arrayOf()
            } else {
                arrayOf(10, 8)
            },
            arrayOf(11, 15)
        )

    /**
     * Appends only when buildSpan returns a span, so the array holds only spans whose start was
     * captured.
     */
    private fun addSpan(
        latencyJson: JSONArray,
        captures: Array<EventTimeMetricCapture?>,
        name: String,
        startCaptureIndexes: Array<Int>,
        endCaptureIndexes: Array<Int>
    ) = buildSpan(captures, name, startCaptureIndexes, endCaptureIndexes)?.let { latencyJson.put(it) }

    /**
     * Returns null when every listed slot is empty or the list is empty; it indexes the array
     * directly.
     */
    private fun findFirstCapture(
        captures: Array<EventTimeMetricCapture?>,
        captureIndexes: Array<Int>
    ) = captureIndexes.firstNotNullOfOrNull { captures[it] }

    private fun buildSpan(
        captures: Array<EventTimeMetricCapture?>,
        name: String,
        startCaptureIndexes: Array<Int>,
        endCaptureIndexes: Array<Int>
    ): JSONObject? {
        val firstCapture = findFirstCapture(captures, startCaptureIndexes)
        val secondCapture = findFirstCapture(captures, endCaptureIndexes)

        return createSpanJson(captures, name, firstCapture, secondCapture)
    }

    private fun createSpanJson(
        captures: Array<EventTimeMetricCapture?>,
        name: String,
        firstCapture: EventTimeMetricCapture?,
        secondCapture: EventTimeMetricCapture?
    ): JSONObject? {
        if (firstCapture == null) return null

        val spanJson = JSONObject().apply {
            put("n", name)
            put("st_mus", firstCapture.timeStampMicro)
        }

        // The end is missing only when every end slot, slot 15 included, is empty.
        secondCapture?.let {
            // Example: start microTime 1000 with end 1450 gives dur_mus 450; if only slot 15 at
            // 3000 is filled, dur_mus is 2000 and the span is flagged.
            spanJson.put("dur_mus", it.microTime - firstCapture.microTime)
            markFailedSpan(captures, it, spanJson)
        } ?: run {
            // if secondCapture is null:
            // 1- the phase is not covered, so set the phase duration as 0
            // 2- the phase not covered and it is in a failed phase (there is a gap between the starting capture
            // and the call end) so mark it as failed
            spanJson.put("dur_mus", 0)
            spanJson.put("fail", true)
        }

        return spanJson
    }

    private fun markFailedSpan(
        captures: Array<EventTimeMetricCapture?>,
        secondCapture: EventTimeMetricCapture,
        spanJson: JSONObject,
    ): Boolean {
        val end = captures.getOrNull(15)
        var isFailed = false

        // If it ended when it shouldn't, the user encountered an issue, so it will be marked as failed
        val secondCaptureNanoTime = secondCapture.nanoTime
        // A span whose end capture has the same nanoTime as slot 15 ended with the call, so it is
        // flagged; the Boolean result goes unused.
        if (end != null &&
            secondCaptureNanoTime == end.nanoTime
        ) {
            spanJson.put("fail", true)
            isFailed = true
        }

        return isFailed
    }

    override fun map(from: Array<EventTimeMetricCapture?>): String? {
        // An array with no captures yields null; any single capture yields at least "[]".
        if (from.all { it == null }) return null

        val latencyJson = JSONArray()

        // A throw from any builder is reported as non-fatal, and the spans already appended are
        // still returned.
        try {
            addDnsSpan(latencyJson, from)
            addConnectSpan(latencyJson, from)
            addTlsSpan(latencyJson, from)
            addRequestSpan(latencyJson, from)
            addServerSpan(latencyJson, from)
            addResponseSpan(latencyJson, from)
        } catch (throwable: Throwable) {
            IBGDiagnostics.reportNonFatal(
                throwable,
                "Failed to map network latency spans due to an error: ${throwable.message}"
            )
        }
        return latencyJson.toString()
    }
}
