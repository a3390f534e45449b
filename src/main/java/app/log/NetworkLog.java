/*
 * Adds setters for the request and response content lengths to the APM network log interface it
 * extends.
 */
package app.log;

import com.instabug.apm.model.APMNetworkLog;

/**
 * The log that a repository hands out for one call, shared by everything that records it.
 */
public interface NetworkLog extends APMNetworkLog {
    void setRequestContentLength(long length);

    void setResponseContentLength(long length);
}
