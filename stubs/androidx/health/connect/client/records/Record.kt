// Stand-in for androidx.health.connect.client.records.Record (androidx.health.connect:connect-client),
// which no registry here serves: the common shape of the records this app reads.
package androidx.health.connect.client.records

import java.time.Instant

/**
 * A record covering the time from startTime to endTime.
 */
interface Record {
    val startTime: Instant
    val endTime: Instant
}
