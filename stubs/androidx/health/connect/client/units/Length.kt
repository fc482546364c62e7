// Stand-in for androidx.health.connect.client.units.Length (androidx.health.connect:connect-client),
// which no registry here serves: a length.
package androidx.health.connect.client.units

/**
 * A length in meters.
 */
class Length(val meters: Double)
