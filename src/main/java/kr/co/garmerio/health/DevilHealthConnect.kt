/*
 * Fetches records of a caller-chosen Health Connect type covering roughly the past ten days,
 * handing the window to HealthConnectManager.
 */
package kr.co.garmerio.health

import android.content.Context
import androidx.health.connect.client.records.Record
import java.time.Instant
import kotlin.reflect.KClass

class DevilHealthConnect {
    suspend fun <T : Record> requestData(context: Context, recordType: KClass<T>): List<T> {
        // 1000·60·60·24·10 = 864,000,000 ms, or ten days; the end time is read afterwards, so the
        // window can run slightly longer.
        val startTime = Instant.ofEpochMilli(System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 10))
        val endTime = Instant.now()

        return HealthConnectManager(context).readRecords(recordType, startTime, endTime)
    }
}
