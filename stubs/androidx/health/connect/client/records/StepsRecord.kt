// Stand-in for androidx.health.connect.client.records.StepsRecord (androidx.health.connect:connect-client),
// which no registry here serves: the steps counted over a time span.
package androidx.health.connect.client.records

import java.time.Instant

/**
 * The number of steps taken between startTime and endTime.
 */
class StepsRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val count: Long
) : Record
