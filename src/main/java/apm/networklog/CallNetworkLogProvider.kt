package apm.networklog

import app.log.NetworkLog
import app.log.OkHttpApmNetworkLogWrapper
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.diagnostics.IBGDiagnostics
import okhttp3.Call
import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps one [NetworkLog] per [okhttp3.Call] and counts how many callers currently use it
 * (see [NetworkLogEntry]).
 *
 * Each call's entry is guarded by `synchronized(call)`; [entries] itself is a synchronized map,
 * as different calls use it from different threads.
 */
internal class CallNetworkLogProvider(
    private val sanitizerProvider: () -> Sanitizer
) : NetworkLogRepository {

    // Weak keys prevent leak of call objects
    val entries: MutableMap<Call, NetworkLogEntry> = Collections.synchronizedMap(WeakHashMap())

    /**
     * Only looks the log up and never retains it, so null means the call was never started or its
     * last caller already finished.
     */
    override fun getNetworkLog(call: Call): NetworkLog? =
        synchronized(call) {
            entries[call]?.networkLog
        }

    /**
     * Returns the [NetworkLog] already tracked for [call] after retaining it, or starts tracking a new one.
     */
    override fun createNetworkLog(call: Call): NetworkLog {
        return synchronized(call) {
            // A repeated start for the same call reuses its log and adds one caller, so two
            // creates need two inserts before the log is stored.
            val existing = entries[call]?.let { retain(it) }
            existing ?: createEntry(call)
        }
    }

    override fun insertNetworkLog(call: Call, exception: Exception?) {
        synchronized(call) {
            entries[call]?.apply {
                when {
                    // Other callers still hold the log, so only the count drops and the entry
                    // stays tracked.
                    retainCount > 1 -> retainCount--
                    retainCount == 1 -> finishNetworkLog(call, networkLog, exception)
                    else -> reportMisuse("Illegal NetworkLog callers count: " + retainCount)
                }
            } ?: reportMisuse("Ending NetworkLog without starting it")
        }
    }

    private fun createEntry(call: Call): NetworkLog {
        val networkLog = OkHttpApmNetworkLogWrapper()
        entries[call] = NetworkLogEntry(networkLog = networkLog, retainCount = 1)
        return networkLog
    }

    /** Registers one more caller of the entry's log. */
    private fun retain(entry: NetworkLogEntry): NetworkLog {
        entry.retainCount++
        return entry.networkLog
    }

    /** Stores the log once its last caller is done and stops tracking the call. */
    private fun finishNetworkLog(call: Call, networkLog: OkHttpApmNetworkLogWrapper, exception: Exception?) {
        // The sanitizer is obtained only when the last caller finishes, not when the provider is
        // built.
        networkLog.insert(exception, sanitizerProvider())
        entries.remove(call)
    }

    /**
     * Unbalanced inserts are reported as non-fatal instead of thrown, so the calling network code
     * keeps running.
     */
    private fun reportMisuse(message: String) {
        IBGDiagnostics.reportNonFatal(IllegalStateException(message), message)
    }

}
