// Stand-in for androidx.health.connect.client.request.ReadRecordsRequest (androidx.health.connect:connect-client),
// which no registry here serves: a read of one record type in a time range.
package androidx.health.connect.client.request

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

/**
 * Asks for the records of recordType inside timeRangeFilter, at most pageSize of them, from the page
 * that pageToken names (the first page without one).
 */
class ReadRecordsRequest<T : Record>(
    val recordType: KClass<T>,
    val timeRangeFilter: TimeRangeFilter,
    val pageSize: Int = 1000,
    val pageToken: String? = null
)
