/*
 * Instruments one client with both the APM interceptor and the wrapped event listener. It sends
 * three calls to a local server and one to a closed port, then waits for the logging thread before
 * printing every field of each stored log.
 */
package example

import com.instabug.apm.di.InterceptorsServiceLocator
import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import com.instabug.library.util.EventListenerKtxKt.wrapInInstabugListenerFactory
import com.instabug.library.util.addInstabugApmInterceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import java.io.IOException
import java.util.concurrent.CountDownLatch

/** Sends four calls to a local server through a client that the library instruments, then prints what was logged. */
fun main() {
    val server = MockWebServer()
    // Responses are taken in queue order: the GET gets the user list, the POST gets the 404 and
    // the GraphQL call gets the body with an errors array.
    server.enqueue(MockResponse().setBody("""{"users":[]}""").setHeader("Content-Type", "application/json"))
    server.enqueue(MockResponse().setResponseCode(404).setBody("no such user"))
    server.enqueue(MockResponse().setBody("""{"data":null,"errors":[{"message":"unknown user"}]}"""))
    server.start()

    val builder = OkHttpClient.Builder()
    builder.addInstabugApmInterceptor()
    builder.eventListenerFactory(wrapInInstabugListenerFactory(null))
    val client = builder.build()
    val json = "application/json".toMediaType()

    val requests = listOf(
        Request.Builder().url(server.url("/users")).build(),
        Request.Builder().url(server.url("/users")).post("""{"name":"Ada"}""".toRequestBody(json)).build(),
        Request.Builder().url(server.url("/graphql")).header("X-APOLLO-OPERATION-NAME", "GetUser")
            .post("""{"query":"{ user(id: 7) { name } }"}""".toRequestBody(json)).build(),
    )
    for (request in requests) {
        client.newCall(request).execute().use { println("${request.method} ${request.url} -> ${it.code}: ${it.body!!.string()}") }
    }
    server.shutdown()
    // Starting and stopping a second server gives a URL that refuses connections, so this call
    // ends in an IOException.
    val goneUrl = MockWebServer().apply { start(); shutdown() }.url("/gone")
    try {
        client.newCall(Request.Builder().url(goneUrl).build()).execute()
    } catch (e: IOException) {
        println("GET $goneUrl -> ${e.javaClass.simpleName}")
    }

    // Waiting for a task posted after all earlier logging tasks makes sure every log is stored
    // before printing; this wait has no timeout.
    val loggingDone = CountDownLatch(1)
    InterceptorsServiceLocator.postNetworkLoggingTask { loggingDone.countDown() }
    loggingDone.await()

    for (log in APMNetworkLogWrapper.storedLogs) {
        println()
        println("${log.method} ${log.url}")
        println("  code ${log.responseCode}, error ${log.errorMessage}")
        println("  GraphQL name ${log.graphQlQueryName}, error ${log.serverSideErrorMessage}")
        println("  request headers ${log.requestHeaders}, type ${log.requestContentType}")
        println("  request body ${log.requestBody} (${log.requestBodySize} bytes)")
        println("  response headers ${log.responseHeaders}, type ${log.responseContentType}")
        println("  response body ${log.responseBody} (${log.responseBodySize} bytes)")
        println("  start ${log.startTime} us, duration ${log.totalDuration} ms")
        println("  latency spans ${log.latencySpansJsonString}")
    }
    // Releases the client's dispatcher threads and pooled connections once all calls are done.
    client.dispatcher.executorService.shutdown()
    client.connectionPool.evictAll()
}
