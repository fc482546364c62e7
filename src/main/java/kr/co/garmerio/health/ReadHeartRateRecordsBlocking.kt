package kr.co.garmerio.health

import androidx.health.connect.client.records.HeartRateRecord
import java.time.Instant

/**
 * Obtains a list of heart rate records in a specified time frame.
 *
 * @param start start time of the interval
 * @param end end time of the interval
 *
 * @return A list of [HeartRateRecord].
 */
internal suspend fun readHeartRateRecordsBlocking(
    manager: HealthConnectManager,
    start: Instant,
    end: Instant
): List<HeartRateRecord> = manager.readHeartRateRecords(start, end)
