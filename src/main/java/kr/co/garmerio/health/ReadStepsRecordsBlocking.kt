package kr.co.garmerio.health

import androidx.health.connect.client.records.StepsRecord
import java.time.Instant

/**
 * Obtains a list of StepRecord in a specified time frame.
 *
 * @param start start time of the interval
 * @param end end time of the interval
 *
 * @return A list of [StepsRecord].
 */
internal suspend fun readStepsRecordsBlocking(
    manager: HealthConnectManager,
    start: Instant,
    end: Instant
): List<StepsRecord> = manager.readStepsRecords(start, end)
