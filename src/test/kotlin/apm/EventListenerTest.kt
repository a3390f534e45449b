/*
 * Checks the event listener that times each call's phases into latency spans on its network log.
 * Each test builds a client with wrapInInstabugListenerFactory, runs a call against a local
 * MockWebServer, waits for the logging thread and reads the spans back from the shared
 * APMNetworkLogWrapper.storedLogs. That list is static and filled from a background thread, so
 * every test first drains pending logging tasks and then clears it, leaving single() to see only
 * the current call's log.
 */
package apm

import apm.captor.ApmInterceptorProvider
import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import com.instabug.library.apm_okhttp_event_listener.InstabugApmOkHttpEventListener
import com.instabug.library.util.EventListenerKtxKt.wrapInInstabugListenerFactory
import com.instabug.library.util.addInstabugApmInterceptor
import okhttp3.Call
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.ConnectException
import java.net.InetAddress

class EventListenerTest {
    private val server = MockWebServer()
    private val request get() = Request.Builder().url(server.url("/spans")).build()

    @Before
    fun clearStoredLogs() {
        // Draining first matters: a task posted by the previous test could otherwise add its log
        // after the clear and make single() fail.
        awaitLogging()
        APMNetworkLogWrapper.storedLogs.clear()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun execute(client: OkHttpClient) {
        server.enqueue(MockResponse().setBody("ok"))
        // Reading the body to the end and closing the response lets the call finish before the
        // wait on the logging thread.
        client.newCall(request).execute().use { it.body!!.string() }
        awaitLogging()
    }

    /**
     * Collects the "n" field of each span object in the JSON array, in array order.
     */
    private fun spanNames(json: String?) = JSONArray(json).let { spans -> List(spans.length()) { spans.getJSONObject(it).getString("n") } }

    @Test
    fun timesTheCallPhasesAndPassesEventsToTheUsersListener() {
        val userEvents = mutableListOf<String>()
        val userListener = object : EventListener() {
            override fun callStart(call: Call) { userEvents += "callStart" }
            override fun callEnd(call: Call) { userEvents += "callEnd" }
        }

        execute(OkHttpClient.Builder().eventListenerFactory(wrapInInstabugListenerFactory { userListener }).build())

        val log = APMNetworkLogWrapper.storedLogs.single()
        assertTrue(spanNames(log.latencySpansJsonString).containsAll(listOf("dns_lkp", "cnct_hs", "u_rq", "srv_prc", "d_rt")))
        // The user's listener still sees its own events, once each and in order, so wrapping
        // forwards events rather than replacing the listener.
        assertEquals(listOf("callStart", "callEnd"), userEvents)
    }

    @Test
    fun wrapsEveryFactoryButItsOwnAndNeverNestsTheListener() {
        val own = InstabugApmOkHttpEventListener.Factory()
        // Its own factory comes back unchanged and null gets a fresh instrumented factory, so
        // wrapping twice never nests listeners.
        assertSame(own, wrapInInstabugListenerFactory(own))
        assertTrue(wrapInInstabugListenerFactory(null) is InstabugApmOkHttpEventListener.Factory)

        val call = OkHttpClient().newCall(request)
        val plain = EventListener.Factory { EventListener.NONE }
        assertTrue(wrapInInstabugListenerFactory(plain) is InstabugApmOkHttpEventListener.Factory)
        val listener = InstabugApmOkHttpEventListener()
        // A factory that already creates the instrumented listener keeps that exact listener
        // instead of having it wrapped again.
        assertSame(listener, wrapInInstabugListenerFactory { listener }.create(call))
        assertNotSame(EventListener.NONE, wrapInInstabugListenerFactory(plain).create(call))
    }

    @Test
    fun aFailedConnectMovesToTheNextRouteAndAFailedCallStillStoresItsLog() {
        val builder = OkHttpClient.Builder().eventListenerFactory(wrapInInstabugListenerFactory(null))
        // Nothing listens on 127.0.0.2, so connecting there is refused.
        val refused = InetAddress.getByName("127.0.0.2")

        // The lookup lists the refused address first, so OkHttp fails that connect and tries the
        // next address; the server-processing span shows the call still went on and was timed.
        execute(builder.dns(object : Dns { override fun lookup(hostname: String) = listOf(refused) + Dns.SYSTEM.lookup(hostname) }).build())
        assertTrue(spanNames(APMNetworkLogWrapper.storedLogs.single().latencySpansJsonString).contains("srv_prc"))

        APMNetworkLogWrapper.storedLogs.clear()
        // With only the refused address the call fails with ConnectException, and since no
        // response is read, the wait on the logging thread is done by hand.
        assertThrows(ConnectException::class.java) { builder.dns(object : Dns { override fun lookup(hostname: String) = listOf(refused) }).build().newCall(request).execute() }
        awaitLogging()
        // Only the lookup and connect spans remain, yet the failed call's log is still stored.
        assertEquals(listOf("dns_lkp", "cnct_hs"), spanNames(APMNetworkLogWrapper.storedLogs.single().latencySpansJsonString))
    }

    @Test
    fun sharesOneLogBetweenInterceptorAndListener() {
        val builder = OkHttpClient.Builder().eventListenerFactory(wrapInInstabugListenerFactory(null))
        builder.addInstabugApmInterceptor()

        execute(builder.build())

        // One stored log that carries both the interceptor's URL and the listener's server span
        // shows both wrote into the same log.
        val log = APMNetworkLogWrapper.storedLogs.single()
        assertEquals(server.url("/spans").toString(), log.url)
        assertTrue(spanNames(log.latencySpansJsonString).contains("srv_prc"))
    }

    @Test
    fun aThrowingUserListenerReachesOkHttpAndTheEventIsNotCaptured() {
        val throwing = object : EventListener() {
            override fun callStart(call: Call) = throw IllegalStateException("user listener")
        }
        val call = OkHttpClient.Builder().eventListenerFactory(wrapInInstabugListenerFactory { throwing }).build().newCall(request)

        // The user listener's exception escapes execute(), and, as asserted below, no network log
        // is left for the call.
        assertThrows(IllegalStateException::class.java) { call.execute() }
        awaitLogging()
        assertNull(ApmInterceptorProvider.getInstance().getNetworkLog(call))
    }
}
