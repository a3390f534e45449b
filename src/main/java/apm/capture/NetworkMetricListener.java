/*
 * Receives callbacks for each phase of an OkHttp call, keyed by the Call so an implementation can
 * tell concurrent calls apart. Phases come as start/end pairs: DNS, connect, secure connect, and
 * request and response headers and bodies. Each callback carries an EventTimeMetricCapture holding
 * that moment's timing, except callStart and callEnd, which take none. Failures arrive through
 * callFailed and connectFailed.
 */
package apm.capture;

import com.instabug.apm.model.EventTimeMetricCapture;

import okhttp3.Call;

import org.jetbrains.annotations.NotNull;

public interface NetworkMetricListener {

    void callStart(@NotNull Call call);

    /**
     * Unlike callEnd, the failure path gets a capture, so the moment of failure is timed; no
     * exception object is passed.
     */
    void callFailed(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void callEnd(@NotNull Call call);

    void dnsStart(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void dnsEnd(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void secureConnectStart(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void secureConnectEnd(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void connectStart(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void connectEnd(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void connectFailed(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void requestHeadersStart(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void requestHeadersEnd(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void requestBodyStart(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void requestBodyEnd(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void responseHeadersStart(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void responseHeadersEnd(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void responseBodyStart(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

    void responseBodyEnd(@NotNull Call call, @NotNull EventTimeMetricCapture eventTimeMetricCapture);

}
