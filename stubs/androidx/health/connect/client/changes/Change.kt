// Stand-in for androidx.health.connect.client.changes.Change (androidx.health.connect:connect-client),
// which no registry here serves: one change in the store.
package androidx.health.connect.client.changes

/**
 * A change in the Health Connect store.
 */
interface Change
