// Stand-in for androidx.health.connect.client.records.HeartRateRecord (androidx.health.connect:connect-client),
// which no registry here serves: heart rate samples taken over a time span.
package androidx.health.connect.client.records

import java.time.Instant

/**
 * Heart rate samples measured between startTime and endTime.
 */
class HeartRateRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val samples: List<Sample>
) : Record {

    /** One measurement, in beats per minute, at one instant. */
    class Sample(val time: Instant, val beatsPerMinute: Long)
}
