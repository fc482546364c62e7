/*
 * This is the suspend helper that the companion's readExerciseSessionRecordsBlocking runs inside
 * runBlocking, returning all exercise sessions in range.
 */
package kr.co.garmerio.health

import androidx.health.connect.client.records.ExerciseSessionRecord
import java.time.Instant

internal suspend fun readExerciseSessionRecordsBlocking(
    manager: HealthConnectManager,
    start: Instant,
    end: Instant
): List<ExerciseSessionRecord> = manager.readExerciseSessionRecords(start, end)
