// Stand-in for androidx.health.connect.client.changes.UpsertionChange (androidx.health.connect:connect-client),
// which no registry here serves: a record written to the store.
package androidx.health.connect.client.changes

import androidx.health.connect.client.records.Record

/**
 * A record that was written to the store.
 */
class UpsertionChange(val record: Record) : Change
