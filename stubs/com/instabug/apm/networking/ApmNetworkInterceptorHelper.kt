// Stand-in for the host SDK (not available here): only what this library calls.
package com.instabug.apm.networking

class ApmNetworkInterceptorHelper {
    companion object {
        /** Whether GraphQL requests get their query name and server-side errors recorded. */
        var isGraphQlEnabled = true
    }
}
