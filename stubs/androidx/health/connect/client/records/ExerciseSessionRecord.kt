// Stand-in for androidx.health.connect.client.records.ExerciseSessionRecord (androidx.health.connect:connect-client),
// which no registry here serves: one exercise session.
package androidx.health.connect.client.records

import java.time.Instant

/**
 * An exercise session from startTime to endTime.
 */
class ExerciseSessionRecord(
    override val startTime: Instant,
    override val endTime: Instant
) : Record
