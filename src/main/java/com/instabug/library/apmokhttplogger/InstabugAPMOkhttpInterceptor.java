/*
 * Intercepts OkHttp requests and records each one as an APM network log held by the repository
 * under its Call. Method, URL, headers and GraphQL details are filled before the request proceeds,
 * then the start time is stamped. On success the status, response headers and, for requests
 * carrying the Apollo operation header, the buffered body are recorded. On IOException the failure
 * is recorded instead. Either way the log is inserted through the repository. Capture steps catch
 * and report their own errors so the request itself still goes through.
 */
package com.instabug.library.apmokhttplogger;

import app.log.NetworkLog;

import apm.captor.ApmInterceptorProvider;
import apm.networklog.NetworkLogRepository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.logger.APMLogger;
import com.instabug.apm.networking.ApmNetworkInterceptorHelper;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.networkv2.BodyBufferHelper;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstabugAPMOkhttpInterceptor implements Interceptor {

    private static final String TAG = "InstabugAPMOkhttpInterceptor";
    /**
     * Lowercase to match the lowercased keys built by the header maps, so lookups work whatever
     * case the caller or server used.
     */
    private static final String CONTENT_TYPE = "content-type";
    private static final String CONTENT_LENGTH = "content-length";

    /**
     * The presence of this request header alone marks a request as GraphQL; its value becomes the
     * query name.
     */
    public static final String APOLLO_GRAPH_QL_QUERY_NAME_KEY = "x-apollo-operation-name";
    public static final String APOLLO_GRAPH_QL_ERROR_KEY = "errors";
    public static final String GRAPH_QL_SERVER_SIDE_ERROR = "GraphQLError";

    public InstabugAPMOkhttpInterceptor() {
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // Probing chain.call() detects OkHttp builds where it throws; those requests pass through
        // without a log.
        if (isOkHttpVersionSupported(chain)) {
            return populateNetworkResponse(chain);
        } else {
            return continueChainWithoutCapturing(chain);
        }
    }

    @NonNull
    private static Response continueChainWithoutCapturing(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request);
    }

    /**
     * Keys are lowercased; a repeated header name keeps only its last value, since put overwrites.
     */
    private Map<String, String> getResponseHeaders(@NonNull Response response) {
        Map<String, String> map = new HashMap<>();
        Headers headers = response.headers();

        for (int i = 0; i < headers.size(); i++) {
            map.put(headers.name(i).toLowerCase(), headers.value(i));
        }

        return map;
    }

    /**
     * Body-derived content-type and content-length go in first, so an explicit request header with
     * the same lowercased name overrides them. A content length of -1 means unknown and is left
     * out.
     */
    private Map<String, String> getRequestHeaders(@NonNull Request request, @Nullable RequestBody requestBody) throws IOException {
        Map<String, String> map = new HashMap<>();

        if (requestBody != null) {
            if (requestBody.contentType() != null) {
                map.put(CONTENT_TYPE, requestBody.contentType().toString());
            }
            if (requestBody.contentLength() != -1L) {
                map.put(CONTENT_LENGTH, String.valueOf(requestBody.contentLength()));
            }
        }

        Headers headers = request.headers();
        for (int i = 0; i < headers.size(); i++) {
            map.put(headers.name(i).toLowerCase(), headers.value(i));
        }
        return map;
    }

    /**
     * Returns placeholder text instead of the body for multipart content or for a size
     * BodyBufferHelper rejects; otherwise writes the body into a fresh buffer and reads it as
     * UTF-8. Returns null if writing fails.
     */
    @Nullable
    private static String bodyToString(final RequestBody request) {
        try {
            boolean shouldOmitBody =
                    BodyBufferHelper.INSTANCE.isMultipartType(request.contentType() != null ? request.contentType().toString() : "");
            if (shouldOmitBody) {
                return "multipart body was omitted";
            } else if (!BodyBufferHelper.INSTANCE.isBodySizeAllowed(request.contentLength())) {
                return "body omitted due to its large size > 1MB";
            }
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            InstabugSDKLogger.e(TAG, "Failed to read request body", e);
            return null;
        }
    }

    /**
     * networkLog and requestHeaders stay null when setup throws, and every later step checks for
     * that, so the request still proceeds, just uncaptured.
     */
    private Response populateNetworkResponse(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        NetworkLog networkLog = null;
        Map<String, String> requestHeaders = null;
        boolean shouldProcessGraphQL = false;
        try {
            networkLog = getNetworkLogRepository().createNetworkLog(chain.call());

            InstabugSDKLogger.v(TAG, "populate network request started");
            RequestBody requestBody = request.body();

            networkLog.setMethod(request.method());

            networkLog.setUrl(request.url().toString());
            requestHeaders = getRequestHeaders(request, requestBody);
            shouldProcessGraphQL = shouldProcessGraphQLRequest(requestHeaders);
            if (shouldProcessGraphQL) {
                networkLog.setGraphQlQueryName(getQueryName(requestHeaders));
            }
            networkLog.setRequestHeaders(ObjectMapper.toJson(requestHeaders).toString());
            networkLog.setRequestContentType(requestHeaders.get(CONTENT_TYPE));
            APMLogger.d("Request [$method] $url has started."
                    .replace("$method", request.method())
                    .replace("$url", request.url().toString()));
        } catch (Throwable throwable) {
            reportException(throwable);
        }
        // Timestamps are taken after setup, just before proceed, so header mapping is not counted;
        // startTime is wall-clock microseconds, e.g. 1,500 ms becomes 1,500,000.
        if (networkLog != null) {
            networkLog.setStartNanos(System.nanoTime());
            networkLog.setStartTime(System.currentTimeMillis() * 1000);
        }
        Response response;
        try {
            response = chain.proceed(request);
            // The request body is read after proceed on both paths, so it is recorded whether the
            // call succeeds or fails.
            handleRequestBody(networkLog, request);

        } catch (IOException exception) {
            handleRequestBody(networkLog, request);

            // Only IOException is recorded this way; a runtime exception from proceed leaves
            // without a log being inserted.
            handleExceptionResponse(networkLog, exception, chain.call());
            //re-throw the exception to be handled by the chain caller.
            throw exception;
        }
        handleResponse(networkLog, requestHeaders, shouldProcessGraphQL, response, chain.call());
        return response;
    }

    /**
     * The size comes from contentLength, which may be -1 when unknown; any Exception here is
     * logged and the request continues.
     */
    private void handleRequestBody(@Nullable NetworkLog networkLog, Request request) {
        try {
            RequestBody requestBody = request.body();
            if (networkLog != null && requestBody != null) {
                networkLog.setRequestBodySize(requestBody.contentLength());

                networkLog.setRequestBody(bodyToString(requestBody));
            }
        } catch (Exception e) {
            InstabugSDKLogger.e(TAG, "Failed to handle Request body", e);
        }

    }

    @NonNull
    private static NetworkLogRepository getNetworkLogRepository() {
        return ApmInterceptorProvider.getInstance();
    }

    /**
     * Records end time, status and response headers, then inserts the log with no exception.
     */
    private void handleResponse(@Nullable NetworkLog networkLog, @Nullable Map<String, String> requestHeaders, boolean shouldProcessGraphQL, @Nullable Response response, Call okRequestCall) {
        if (networkLog != null && response != null) {
            try {
                networkLog.setEndNanos(System.nanoTime());

                networkLog.setResponseCode(response.code());
                // A positive code clears any error message set earlier on this log.
                if (response.code() > 0) {
                    networkLog.setErrorMessage(null);
                }
                Map<String, String> responseHeaders = getResponseHeaders(response);
                networkLog.setResponseHeaders(ObjectMapper.toJson(responseHeaders).toString());
                networkLog.setResponseContentType(responseHeaders.get(CONTENT_TYPE));
                String responseBodySizeStr = responseHeaders.get(CONTENT_LENGTH);
                // A non-numeric content-length makes parseLong throw into the outer catch, which
                // then skips inserting this log.
                if (responseBodySizeStr != null) {
                    networkLog.setResponseBodySize(Long.parseLong(responseBodySizeStr));
                }
                try {
                    // Bodies are buffered for any request with the x-apollo-operation-name header,
                    // even when GraphQL interception is off; error parsing below also needs it
                    // enabled. Multipart responses may stream without end, so they are not buffered.
                    if (isGraphQLRequest(requestHeaders) && response.body() != null
                            && !BodyBufferHelper.INSTANCE.isMultipartType(String.valueOf(responseHeaders.get(CONTENT_TYPE)))) {
                        ResponseBodyBuffer responseBody = new ResponseBodyBuffer(response.body());
                        // The buffered size replaces the header-derived size set just above.
                        networkLog.setResponseBodySize(responseBody.getBodySize());
                        String body = responseBody.getBodyString();

                        networkLog.setResponseBody(body);
                        if (shouldProcessGraphQL) {
                            String graphQLServerSideErrorResult = getGraphQlServerSideErrorMessage(body);
                            if (graphQLServerSideErrorResult != null) {
                                networkLog.setServerSideErrorMessage(graphQLServerSideErrorResult);
                            }
                        }
                    }
                } catch (OutOfMemoryError error) {
                    // An out-of-memory error while buffering is reported, and the log is still
                    // inserted below, without a body.
                    InstabugCore.reportError(error, "Not enough memory for saving response");
                    InstabugSDKLogger.e(TAG, "Not enough memory for saving response", error);
                } catch (Exception exception) {
                    InstabugSDKLogger.e(TAG, "Failed to get response body", exception);
                }

                InstabugSDKLogger.v(TAG, "inserting network log");
                getNetworkLogRepository().insertNetworkLog(okRequestCall, null);
            } catch (Throwable throwable) {
                reportException(throwable);
            }
        }
    }

    private void handleExceptionResponse(NetworkLog networkLog, IOException exception, Call okRequestCall) {
        if (networkLog != null) {
            try {
                networkLog.setEndNanos(System.nanoTime());
                // The error message is the exception's simple class name, e.g.
                // SocketTimeoutException, and code 0 marks that no response arrived.
                networkLog.setErrorMessage(exception.getClass().getSimpleName());
                networkLog.setResponseCode(0);
                getNetworkLogRepository().insertNetworkLog(okRequestCall, exception);
                InstabugSDKLogger.e(TAG, "Failed to proceed request", exception);
            } catch (Throwable throwable) {
                reportException(throwable);
            }
        }
    }

    /**
     * Both must hold: the header marks the request as GraphQL, and the helper flag turns on query
     * names and error parsing.
     */
    private boolean shouldProcessGraphQLRequest(@NonNull Map<String, String> requestHeaders) {
        return isGraphQLRequest(requestHeaders) && isGraphQlRequestsInterceptionEnabled();
    }

    private boolean isGraphQLRequest(@Nullable Map<String, String> requestHeaders) {
        return requestHeaders != null && requestHeaders.containsKey(APOLLO_GRAPH_QL_QUERY_NAME_KEY);
    }

    private boolean isGraphQlRequestsInterceptionEnabled() {
        return ApmNetworkInterceptorHelper.Companion.isGraphQlEnabled();
    }

    @Nullable
    private String getQueryName(@Nullable Map<String, String> requestHeaders) {
        return requestHeaders != null ? requestHeaders.get(APOLLO_GRAPH_QL_QUERY_NAME_KEY) : null;
    }

    /**
     * Returns the fixed GraphQLError label only when the body is a JSON object with a non-empty
     * top-level errors array, e.g. {"errors":[{}]}; an empty array, a missing or non-array errors
     * field, or a body that is not a JSON object gives null.
     */
    @Nullable
    private String getGraphQlServerSideErrorMessage(@Nullable String responseBody) {
        if (responseBody == null) {
            return null;
        }
        try {
            JSONObject responseJsonObject = new JSONObject(responseBody);
            JSONArray errors = responseJsonObject.optJSONArray(APOLLO_GRAPH_QL_ERROR_KEY);
            if (errors == null || errors.length() == 0) {
                return null;
            }
            return GRAPH_QL_SERVER_SIDE_ERROR;
        } catch (JSONException jsonException) {
            return null;
        }
    }

    private void reportException(Throwable exception) {
        // If reporting itself throws an Exception, only a stack trace is printed.
        try {
            // exception logging is needed, but shouldn't break the flow
            String errorMsg = "Exception while trying to intercept an OkHttp request";
            IBGDiagnostics.reportNonFatal(exception, errorMsg);
            InstabugSDKLogger.e(TAG, errorMsg, exception);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on every intercept, so an unsupported build logs this message once per request; any
     * Throwable from chain.call() gives false.
     */
    private boolean isOkHttpVersionSupported(Chain chain) {
        try {
            chain.call();
            return true;
        } catch (Throwable throwable) {
            APMLogger.e("OkHttp requests won't be captured because the OkHttp version you are using isn't supported by Instabug. Please upgrade to OkHttp V3.14.0 or above.");
            return false;
        }
    }
}
