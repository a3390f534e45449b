/*
 * Network log that widens its time window across repeated updates: start values keep the earliest
 * and end values the latest, and the total duration is given in milliseconds with a settable
 * floor.
 */
package app.log;

import com.instabug.apm.model.DefaultAPMNetworkLog;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public final class TimedNetworkLog extends DefaultAPMNetworkLog implements NetworkLog {
    private long startNanos;
    private long endNanos;
    @Nullable
    private Long startTime;
    private long minDuration;

    public long getStartNanos() {
        return this.startNanos;
    }

    /**
     * Zero means unset, so the first value is taken as is; later ones keep the earliest, e.g. 500
     * then 300 gives 300.
     */
    @Override
    public void setStartNanos(long nanos) {
        this.startNanos = startNanos > 0 ? Math.min(startNanos, nanos) : nanos;
    }

    public long getEndNanos() {
        return this.endNanos;
    }

    @Override
    public void setEndNanos(long nanos) {
        this.endNanos = Math.max(endNanos, nanos);
    }

    @Nullable
    public Long getStartTime() {
        return this.startTime;
    }

    /**
     * A null argument clears the time, and so does any call while the stored value is null or not
     * positive.
     */
    @Override
    public void setStartTime(@Nullable Long time) {
        if (startTime != null && time != null && startTime > 0) {
            startTime = Math.min(startTime, time);
        } else {
            startTime = time;
        }
    }

    /**
     * E.g. start 1,000,000 ns and end 3,500,000 ns give 2 ms (toMillis truncates); with a floor of
     * 5, 5 is returned.
     */
    public long getTotalDuration() {
        long duration = TimeUnit.NANOSECONDS.toMillis(getEndNanos() - getStartNanos());
        return Math.max(duration, minDuration);
    }

    public void setTotalDuration(long duration) {
        minDuration = duration;
    }
}
