/*
 * Lazily builds one shared network log repository and hands it to each new latency tracker.
 * getInstance creates the repository once, under the service locator's lock, with the OkHttp
 * sanitizer property.
 */
package apm.captor;

import apm.capture.LatencySpanMapper;
import apm.capture.NetworkLatencyTracker;
import apm.capture.NetworkMetricListener;
import apm.networklog.CallNetworkLogProvider;
import apm.networklog.NetworkLogRepository;

import com.instabug.apm.di.InterceptorsServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApmInterceptorProvider {

    @NotNull
    public static final ApmInterceptorProvider INSTANCE = new ApmInterceptorProvider();

    @Nullable
    private static volatile NetworkLogRepository instance;

    private ApmInterceptorProvider() {}

    @NotNull
    public static final NetworkLogRepository getInstance() {

        NetworkLogRepository networkLogRepository = instance;
        if (networkLogRepository == null) {
            synchronized (InterceptorsServiceLocator.getApmServiceLocatorLock()) {
                // Re-read under the lock: another thread may have created the repository while
                // this one waited.
                networkLogRepository = instance;
                if (networkLogRepository == null) {
                    networkLogRepository = new CallNetworkLogProvider(
                            OkHttpSanitizerPropertyKt.getOkHttpSanitizerProperty()
                    );
                    instance = networkLogRepository;
                }
            }
        }
        return networkLogRepository;
    }

    @NotNull
    public static final NetworkMetricListener createNetworkMetricListener() {
        // Each call returns a new tracker, but all trackers share the same repository.
        return new NetworkLatencyTracker(PostNetworkLoggingFunctionKt.getPostNetworkLoggingFunction(), new LatencySpanMapper(), getInstance());
    }
}
