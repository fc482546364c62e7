// Stand-in for androidx.health.connect.client.time.TimeRangeFilter (androidx.health.connect:connect-client),
// which no registry here serves: a time range for reads.
package androidx.health.connect.client.time

import java.time.Instant

/**
 * The range from startTime (included) to endTime (excluded).
 */
class TimeRangeFilter private constructor(val startTime: Instant, val endTime: Instant) {

    companion object {
        @JvmStatic
        fun between(startTime: Instant, endTime: Instant): TimeRangeFilter = TimeRangeFilter(startTime, endTime)
    }
}
