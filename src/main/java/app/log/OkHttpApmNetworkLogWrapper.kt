/*
 * Shares one NetworkLog, a new TimedNetworkLog by default, with the APMNetworkLogWrapper base and
 * exposes it as a NetworkLog whose content-length setters forward to it.
 */
package app.log

import com.instabug.apm.networkinterception.APMNetworkLogWrapper

class OkHttpApmNetworkLogWrapper(private val okHttpApmNetworkLog: NetworkLog = TimedNetworkLog()) : APMNetworkLogWrapper(okHttpApmNetworkLog), NetworkLog {
    override fun setRequestContentLength(length: Long) {
        okHttpApmNetworkLog.setRequestContentLength(length)
    }

    override fun setResponseContentLength(length: Long) {
        okHttpApmNetworkLog.setResponseContentLength(length)
    }

}
