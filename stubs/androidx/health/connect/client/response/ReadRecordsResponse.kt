// Stand-in for androidx.health.connect.client.response.ReadRecordsResponse (androidx.health.connect:connect-client),
// which no registry here serves: the records a read found.
package androidx.health.connect.client.response

import androidx.health.connect.client.records.Record

/**
 * The records a ReadRecordsRequest found.
 */
class ReadRecordsResponse<T : Record>(val records: List<T>)
