/*
 * Instruments OkHttp calls by passing each EventListener callback first to an optional delegate
 * listener and then to a NetworkMetricListener captor. For most callbacks it creates a fresh
 * EventTimeMetricCapture before the delegate runs and hands it to the captor with the call.
 * runAndLogFailure wraps every delegate call: a delegate exception is logged and rethrown, so the
 * captor step after it is skipped for that event. The nested Factory builds one listener per call,
 * wrapping whatever listener the supplied factory produced, so each call gets its own captor.
 */
package com.instabug.library.apm_okhttp_event_listener

import apm.captor.ApmInterceptorProvider
import apm.capture.NetworkMetricListener
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.util.InstabugSDKLogger
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Add this to [OkHttpClient.Builder.eventListenerFactory] to instrument okhttp.
 * This will instrument newly started okhttp requests
 *
 * @param listener You may consume okhttp events by providing your own [EventListener]
 * @property captor A NetworkMetricListener that will do instrumentation
 */
class InstabugApmOkHttpEventListener(private val listener: EventListener? = null) : EventListener() {
    /**
     * TAG is the log tag used by runAndLogFailure.
     */
    companion object {
        private const val TAG = "InstabugAPMOkhttpEventListener"
    }

    /**
     * Each instance creates its own captor. Because Factory makes one instance per Call, the
     * captor's state is not shared across calls made through Factory.
     */
    private val captor: NetworkMetricListener = ApmInterceptorProvider.createNetworkMetricListener()

    override fun callStart(call: Call) {
        // The delegate runs before the captor. If the delegate throws, the exception escapes here
        // and captor.callStart is never reached.
        runAndLogFailure(::callStart.name) {
            listener?.callStart(call)
        }
        // Captor calls sit outside runAndLogFailure, so a captor exception is neither logged here
        // nor caught.
        captor.callStart(call)
    }

    override fun dnsStart(call: Call, domainName: String) {
        // The capture is built before the delegate is invoked, so it comes ahead of any time the
        // delegate spends. Every timed callback below repeats this order: capture, then delegate,
        // then captor.
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::dnsStart.name) {
            listener?.dnsStart(call, domainName)
        }
        captor.dnsStart(
            call,
            timerEventCapture
        )
    }

    /**
     * The domain name and resolved addresses go only to the delegate. The captor receives just the
     * call and the capture.
     */
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::dnsEnd.name) {
            listener?.dnsEnd(call, domainName, inetAddressList)
        }
        captor.dnsEnd(
            call,
            timerEventCapture
        )
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::connectStart.name) {
            listener?.connectStart(call, inetSocketAddress, proxy)
        }
        captor.connectStart(
            call,
            timerEventCapture
        )
    }

    override fun secureConnectStart(call: Call) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::secureConnectStart.name) {
            listener?.secureConnectStart(call)
        }
        captor.secureConnectStart(
            call,
            timerEventCapture
        )
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::secureConnectEnd.name) {
            listener?.secureConnectEnd(call, handshake)
        }
        captor.secureConnectEnd(
            call,
            timerEventCapture
        )
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::connectEnd.name) {
            listener?.connectEnd(call, inetSocketAddress, proxy, protocol)
        }
        captor.connectEnd(
            call,
            timerEventCapture
        )
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        // A failed connect attempt is reported to the captor as connectFailed, not callFailed.
        // OkHttp may still retry another route and later call connectEnd.
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::connectFailed.name) {
            listener?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        }
        captor.connectFailed(
            call,
            timerEventCapture
        )
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        // Connection acquire and release go only to the delegate. The captor is not told about
        // them, and no capture is created.
        runAndLogFailure(::connectionAcquired.name) {
            listener?.connectionAcquired(call, connection)
        }
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        runAndLogFailure(::connectionReleased.name) {
            listener?.connectionReleased(call, connection)
        }
    }

    override fun requestHeadersStart(call: Call) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::requestHeadersStart.name) {
            listener?.requestHeadersStart(call)
        }
        captor.requestHeadersStart(
            call,
            timerEventCapture
        )
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::requestHeadersEnd.name) {
            listener?.requestHeadersEnd(call, request)
        }
        captor.requestHeadersEnd(
            call,
            timerEventCapture
        )
    }

    override fun requestBodyStart(call: Call) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::requestBodyStart.name) {
            listener?.requestBodyStart(call)
        }
        captor.requestBodyStart(
            call,
            timerEventCapture
        )
    }

    /**
     * byteCount is passed only to the delegate. The captor gets no size from this listener.
     */
    override fun requestBodyEnd(call: Call, byteCount: Long) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::requestBodyEnd.name) {
            listener?.requestBodyEnd(call, byteCount)
        }
        captor.requestBodyEnd(
            call,
            timerEventCapture
        )
    }

    /**
     * Request failures reach the captor through captor.callFailed, as do responseFailed and
     * callFailed. The captor therefore cannot tell these three cases apart by which method it
     * receives.
     */
    override fun requestFailed(call: Call, ioe: IOException) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::requestFailed.name) {
            listener?.requestFailed(call, ioe)
        }
        captor.callFailed(
            call,
            timerEventCapture
        )
    }

    override fun responseHeadersStart(call: Call) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::responseHeadersStart.name) {
            listener?.responseHeadersStart(call)
        }
        captor.responseHeadersStart(
            call,
            timerEventCapture
        )
    }

    /**
     * The Response object goes only to the delegate. The captor sees only the call and the
     * capture.
     */
    override fun responseHeadersEnd(call: Call, response: Response) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::responseHeadersEnd.name) {
            listener?.responseHeadersEnd(call, response)
        }
        captor.responseHeadersEnd(
            call,
            timerEventCapture
        )
    }

    override fun responseBodyStart(call: Call) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::responseBodyStart.name) {
            listener?.responseBodyStart(call)
        }
        captor.responseBodyStart(
            call,
            timerEventCapture
        )
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::responseBodyEnd.name) {
            listener?.responseBodyEnd(call, byteCount)
        }
        captor.responseBodyEnd(
            call,
            timerEventCapture
        )
    }

    override fun responseFailed(call: Call, ioe: IOException) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::responseFailed.name) {
            listener?.responseFailed(call, ioe)
        }
        captor.callFailed(
            call,
            timerEventCapture
        )
    }

    /**
     * Like callStart, callEnd passes no capture object to the captor.
     */
    override fun callEnd(call: Call) {
        runAndLogFailure(::callEnd.name) {
            listener?.callEnd(call)
        }
        captor.callEnd(call)
    }

    override fun callFailed(call: Call, ioe: IOException) {
        val timerEventCapture = EventTimeMetricCapture()
        runAndLogFailure(::callFailed.name) {
            listener?.callFailed(call, ioe)
        }
        captor.callFailed(
            call,
            timerEventCapture
        )
    }

    /**
     * Pass this to OkHttpClient.Builder.eventListenerFactory. Any existing factory can be given so
     * that its listeners still receive events.
     */
    class Factory(
        private val factory: EventListener.Factory? = null
    ) : EventListener.Factory {
        override fun create(call: Call): EventListener {
            // With no wrapped factory, newListener is null, and the result is a listener with no
            // delegate.
            val newListener = factory?.create(call)

            // If the wrapped factory already returns an InstabugApmOkHttpEventListener, it is used
            // as is. Wrapping it again would give the call two captors and report every event
            // twice.
            return newListener as? InstabugApmOkHttpEventListener
                ?: InstabugApmOkHttpEventListener(newListener)
        }
    }

    /**
     * Catches any Throwable from the delegate, logs it with the callback name taken from the
     * callable reference, and rethrows it so OkHttp still sees the original failure. Being inline,
     * the lambda adds no allocation per event.
     */
    private inline fun runAndLogFailure(methodName: String, block: () -> Unit) {
        try {
            block.invoke()
        } catch (e: Throwable) {
            InstabugSDKLogger.e(TAG, "Error occurred at okHttp.EventListener.$methodName() : ${e.message}", e)
            throw e
        }
    }
}
