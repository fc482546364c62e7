package kr.co.garmerio.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import kotlin.reflect.KClass

class DevilHealthConnect {
    /**
     * Reads every record of the given type from the last ten days, suspending until Health Connect
     * responds.
     */
    suspend fun <T : Record> requestData(context: Context, recordType: KClass<T>): List<T> {
        // Window start is ten days back: 1000*60*60*24*10 = 864,000,000 ms before now.
        val startTime = Instant.ofEpochMilli(System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 10))
        val endTime = Instant.now()

        val healthConnectClient = HealthConnectClient.getOrCreate(context)
        val recordList = mutableListOf<T>() // HC 에서 제공하는 리스트
        var pageToken: String? = null
        do {
            val request = ReadRecordsRequest(// 요청
                recordType = recordType,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime),
                pageToken = pageToken
            )

            val response = healthConnectClient.readRecords(request)
            recordList.addAll(response.records)
            pageToken = response.pageToken
        } while (pageToken != null)
        return recordList
    }
}
