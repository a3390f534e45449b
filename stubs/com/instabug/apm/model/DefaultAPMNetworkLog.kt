// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.apm.model

/**
 * Holds each log field as a plain mutable property starting at null or zero, with no other logic.
 */
open class DefaultAPMNetworkLog : APMNetworkLog {
    override var method: String? = null
    override var url: String? = null
    override var requestHeaders: String? = null
    override var requestContentType: String? = null
    override var requestBody: String? = null
    override var requestBodySize: Long = 0
    override var responseCode: Int = 0
    override var responseHeaders: String? = null
    override var responseContentType: String? = null
    override var responseBody: String? = null
    override var responseBodySize: Long = 0
    override var errorMessage: String? = null
    override var graphQlQueryName: String? = null
    override var serverSideErrorMessage: String? = null
    override var latencySpansJsonString: String? = null
    override var startTime: Long? = null
    override var startNanos: Long = 0
    override var endNanos: Long = 0
    override var totalDuration: Long = 0
    open var requestContentLength: Long = 0
    open var responseContentLength: Long = 0
}
