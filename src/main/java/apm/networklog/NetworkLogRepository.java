/*
 * Keeps network logs keyed by OkHttp Call: create one per call, look it up (possibly null), then
 * insert it with an optional exception.
 */
package apm.networklog;

import app.log.NetworkLog;

import okhttp3.Call;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NetworkLogRepository {
    @Nullable NetworkLog getNetworkLog(@NotNull Call call);

    void insertNetworkLog(@NotNull Call call, @Nullable Exception exception);

    @NotNull NetworkLog createNetworkLog(@NotNull Call call);
}
