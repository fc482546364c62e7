// Stand-in for androidx.health.connect.client.records.SleepSessionRecord (androidx.health.connect:connect-client),
// which no registry here serves: one sleep session.
package androidx.health.connect.client.records

import java.time.Instant

/**
 * A sleep session from startTime to endTime.
 */
class SleepSessionRecord(
    override val startTime: Instant,
    override val endTime: Instant
) : Record
