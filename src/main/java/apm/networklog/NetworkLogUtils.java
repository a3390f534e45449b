package apm.networklog;

import okhttp3.Call;

public abstract class NetworkLogUtils {

    // Bit 2 of the mask marks the exception argument as omitted, so it falls back to null.
    public static void insertNetworkLog(NetworkLogRepository networkLogRepository, Call call, Exception exception, int mask, Object marker) {
        // Only a null marker is accepted. Any other value throws, and the mask is checked only on
        // the null path.
        if (marker == null) {
            if ((mask & 2) != 0) {
                exception = null;
            }
            networkLogRepository.insertNetworkLog(call, exception);
            return;
        }
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: end");
    }
}
