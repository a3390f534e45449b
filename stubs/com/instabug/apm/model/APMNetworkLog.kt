// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.apm.model

interface APMNetworkLog {
    var method: String?
    var url: String?
    var requestHeaders: String?
    var requestContentType: String?
    var requestBody: String?
    var requestBodySize: Long
    var responseCode: Int
    var responseHeaders: String?
    var responseContentType: String?
    var responseBody: String?
    var responseBodySize: Long
    var errorMessage: String?
    var graphQlQueryName: String?
    var serverSideErrorMessage: String?
    var latencySpansJsonString: String?

    /** Wall clock, in microseconds. */
    var startTime: Long?
    var startNanos: Long
    var endNanos: Long

    /** In milliseconds. */
    var totalDuration: Long
}
