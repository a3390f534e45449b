package apm.networklog

import app.log.OkHttpApmNetworkLogWrapper

/** A tracked network log together with the number of callers still using it. */
internal class NetworkLogEntry(
    val networkLog: OkHttpApmNetworkLogWrapper,
    var retainCount: Int,
)
