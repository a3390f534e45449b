/*
 * Checks what the interceptor installed by addInstabugApmInterceptor records for a call: request
 * and response fields, a failed connect, GraphQL names and errors, streamed responses, omitted
 * bodies and a chain that has no call. Logs are never cleared here. Instead, each call goes to its
 * own path on a local MockWebServer and is found in the shared stored-log list by its URL through
 * storedLogs.
 */
package apm

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import com.instabug.library.apmokhttplogger.InstabugAPMOkhttpInterceptor
import com.instabug.library.util.addInstabugApmInterceptor
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.ConnectException
import java.util.concurrent.TimeUnit

class InterceptorTest {
    private val server = MockWebServer()
    private val client = OkHttpClient.Builder().apply { addInstabugApmInterceptor() }.build()

    @After
    fun tearDown() = server.shutdown()

    private fun call(request: Request.Builder, response: MockResponse = MockResponse()): APMNetworkLog {
        server.enqueue(response)
        // Using requestCount from before the call makes the path unique, for example /call0 for
        // the first call and /call1 for the next, so storedLogs(url) finds only this call's log;
        // the log is read right after the body is consumed and closed, without waiting on the
        // logging thread.
        val url = server.url("/call" + server.requestCount)
        client.newCall(request.url(url).build()).execute().use { it.body!!.string() }
        return storedLogs(url).single()
    }

    @Test
    fun logsTheRequestAndResponseOfACall() {
        val log = call(
            Request.Builder().header("X-Trace", "7").post("hello".toRequestBody("text/plain".toMediaType())),
            MockResponse().setResponseCode(201).setHeader("Content-Type", "text/html").setBody("<p>ok</p>"),
        )

        assertEquals("POST", log.method)
        // Header names are stored lower-cased in a JSON object, so X-Trace is read back as
        // x-trace.
        assertEquals("7", JSONObject(log.requestHeaders!!).getString("x-trace"))
        // OkHttp's toRequestBody appends the UTF-8 charset to a media type that has none.
        assertEquals("text/plain; charset=utf-8", log.requestContentType)
        assertEquals("hello", log.requestBody)
        // "hello" is 5 bytes, and "<p>ok</p>" below is 9.
        assertEquals(5L, log.requestBodySize)
        assertEquals(201, log.responseCode)
        assertEquals("text/html", JSONObject(log.responseHeaders!!).getString("content-type"))
        assertEquals("text/html", log.responseContentType)
        assertEquals(9L, log.responseBodySize)
        assertTrue(log.startTime!! > 0 && log.endNanos > log.startNanos && log.totalDuration >= 0)
    }

    @Test
    fun logsAFailedCallAndRethrows() {
        // Starting and then stopping the server yields a URL whose port refuses connections.
        server.start()
        val url = server.url("/gone")
        server.shutdown()

        assertThrows(ConnectException::class.java) { client.newCall(Request.Builder().url(url).build()).execute() }

        val log = storedLogs(url).single()
        // With no response the code stays 0, and the error message is the exception's simple class
        // name.
        assertEquals(0, log.responseCode)
        assertEquals("ConnectException", log.errorMessage)
    }

    @Test
    fun recordsGraphQlNameAndServerErrorWhileTheAppReadsTheBody() {
        val errorBody = """{"data":null,"errors":[{"message":"no user"}]}"""
        val graphQl = Request.Builder().header("x-apollo-operation-name", "GetUser")

        server.enqueue(MockResponse().setBody(errorBody))
        val url = server.url("/graphql")
        // The app still gets the whole body even though the log also holds it, so recording does
        // not consume the response.
        assertEquals(errorBody, client.newCall(graphQl.url(url).build()).execute().use { it.body!!.string() })
        val log = storedLogs(url).single()
        assertEquals("GetUser", log.graphQlQueryName)
        assertEquals(errorBody, log.responseBody)
        // An "errors" array in the body of a GraphQL call gives the server-side message
        // GraphQLError.
        assertEquals("GraphQLError", log.serverSideErrorMessage)

        // The flag is global, so it is restored in finally to keep later tests on the default.
        ApmNetworkInterceptorHelper.isGraphQlEnabled = false
        try {
            val off = call(graphQl, MockResponse().setBody(errorBody))
            assertNull(off.graphQlQueryName)
            assertNull(off.serverSideErrorMessage)
        } finally {
            ApmNetworkInterceptorHelper.isGraphQlEnabled = true
        }
    }

    @Test
    fun returnsAStreamedGraphQlResponseBeforeItsBodyEnds() {
        val parts = "--part\r\nContent-Type: application/json\r\n\r\n{\"data\":{}}\r\n--part--\r\n"
        // The 65-byte body is sent at 4 bytes per second, so reading all of it takes about 16
        // seconds.
        server.enqueue(MockResponse().setHeader("Content-Type", "multipart/mixed; boundary=part").setBody(parts).throttleBody(4, 1, TimeUnit.SECONDS))
        val started = System.nanoTime()

        client.newCall(Request.Builder().header("x-apollo-operation-name", "OnEvent").url(server.url("/stream")).build()).execute().close()

        // Finishing in under 5 seconds shows that execute() and close() returned before the
        // streamed body ended.
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(5))
    }

    @Test
    fun addsTheInterceptorOnce() {
        val builder = OkHttpClient.Builder()
        builder.addInstabugApmInterceptor()
        builder.addInstabugApmInterceptor()

        // The second call adds nothing, so only one interceptor is in the list.
        assertEquals(1, builder.interceptors().size)
    }

    @Test
    fun replacesMultipartAndOversizedBodiesByTheirMessages() {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("a", "b").build()
        assertEquals("multipart body was omitted", call(Request.Builder().post(multipart)).requestBody)

        // One byte over 1024 * 1024 is enough to get the body omitted.
        val large = ByteArray(1024 * 1024 + 1).toRequestBody("application/octet-stream".toMediaType())
        assertEquals("body omitted due to its large size > 1MB", call(Request.Builder().post(large)).requestBody)
    }

    @Test
    fun proceedsWithoutALogWhenTheChainHasNoCall() {
        val request = Request.Builder().url("http://example.invalid/").build()
        val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK").build()
        // The proxy chain answers only request() and proceed(); any other method, call() included,
        // throws NoSuchMethodError, which the interceptor has to get past to return the response.
        val chain = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Interceptor.Chain::class.java)) { _, method, _ ->
            when (method.name) {
                "request" -> request
                "proceed" -> response
                else -> throw NoSuchMethodError(method.name)
            }
        } as Interceptor.Chain
        val logsBefore = APMNetworkLogWrapper.storedLogs.size

        assertSame(response, InstabugAPMOkhttpInterceptor().intercept(chain))
        // An unchanged list size shows that no log was stored.
        assertEquals(logsBefore, APMNetworkLogWrapper.storedLogs.size)
    }
}
