package kr.co.garmerio.health

import androidx.health.connect.client.records.SleepSessionRecord
import java.time.Instant

/**
 * Obtains a list of sleep session records in a specified time frame.
 *
 * @param start start time of the interval
 * @param end end time of the interval
 *
 * @return A list of [SleepSessionRecord].
 */
internal suspend fun readSleepSessionRecordsBlocking(
    manager: HealthConnectManager,
    start: Instant,
    end: Instant
): List<SleepSessionRecord> = manager.readSleepSessionRecords(start, end)
