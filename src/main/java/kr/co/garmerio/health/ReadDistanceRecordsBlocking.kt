/*
 * This is the suspend helper that the companion's readDistanceRecordsBlocking runs inside
 * runBlocking, returning all distance records in range.
 */
package kr.co.garmerio.health

import androidx.health.connect.client.records.DistanceRecord
import java.time.Instant

internal suspend fun readDistanceRecordsBlocking(
    manager: HealthConnectManager,
    start: Instant,
    end: Instant
): List<DistanceRecord> = manager.readDistanceRecords(start, end)
