// Stand-in for androidx.health.connect.client.records.DistanceRecord (androidx.health.connect:connect-client),
// which no registry here serves: the distance covered over a time span.
package androidx.health.connect.client.records

import androidx.health.connect.client.units.Length
import java.time.Instant

/**
 * The distance covered between startTime and endTime.
 */
class DistanceRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val distance: Length
) : Record
