// Stand-in for androidx.health.connect.client.response.ReadRecordsResponse (androidx.health.connect:connect-client),
// which no registry here serves: the records a read found.
package androidx.health.connect.client.response

import androidx.health.connect.client.records.Record

/**
 * One page of the records a ReadRecordsRequest found, and the token of the next page (null on the
 * last one).
 */
class ReadRecordsResponse<T : Record>(val records: List<T>, val pageToken: String? = null)
