/*
 * Wraps one HealthConnectClient to check granted permissions and to read records of five types
 * over a time range, collecting every page of results into one list. Each typed read passes its
 * record class to the generic readRecords. The companion's @JvmStatic functions let Java callers
 * wait for these calls: each runs a package-level suspend helper inside runBlocking, and that
 * helper calls back into the manager's suspend method of the same name. Change paging is done by
 * emitChanges, which uses this client and the ChangesMessage types declared here.
 */
package kr.co.garmerio.health

import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.changes.Change
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.runBlocking
import java.time.Instant
import kotlin.reflect.KClass

/**
 * Lowest supported platform level, given as Build.VERSION_CODES.O_MR1, which is API 27.
 */
const val MIN_SUPPORTED_SDK = Build.VERSION_CODES.O_MR1

/**
 * Reads this app's Health Connect data. The client is taken when the manager is built, so a device
 * without Health Connect fails there. The static *Blocking functions wait on the caller's thread
 * for the suspend functions of the same name, for Java callers.
 */
class HealthConnectManager(context: Context) {

    /**
     * The client is created once per manager, and every read and permission check in the manager
     * and in emitChanges goes through it.
     */
    val healthConnectClient: HealthConnectClient = HealthConnectClient.getOrCreate(context)

    /**
     * Returns true when the granted set covers every requested permission, so an empty request set
     * always gives true.
     */
    suspend fun hasAllPermissions(permissions: Set<String>): Boolean =
        healthConnectClient.permissionController.getGrantedPermissions().containsAll(permissions)

    suspend fun readStepsRecords(start: Instant, end: Instant): List<StepsRecord> =
        readRecords(StepsRecord::class, start, end)

    suspend fun readDistanceRecords(start: Instant, end: Instant): List<DistanceRecord> =
        readRecords(DistanceRecord::class, start, end)

    suspend fun readExerciseSessionRecords(start: Instant, end: Instant): List<ExerciseSessionRecord> =
        readRecords(ExerciseSessionRecord::class, start, end)

    suspend fun readHeartRateRecords(start: Instant, end: Instant): List<HeartRateRecord> =
        readRecords(HeartRateRecord::class, start, end)

    suspend fun readSleepSessionRecords(start: Instant, end: Instant): List<SleepSessionRecord> =
        readRecords(SleepSessionRecord::class, start, end)

    /** Every record of the type in the range, page after page. */
    suspend fun <T : Record> readRecords(recordType: KClass<T>, start: Instant, end: Instant): List<T> {
        // Records from all pages are gathered here in the order the pages arrive.
        val records = mutableListOf<T>()
        // A null token asks for the first page, and the loop stops when a response carries no page
        // token. For example, pages that return tokens A, then B, then null take three requests.
        var pageToken: String? = null
        do {
            // The type and time filter stay the same on every request, and only the page token
            // changes.
            val request = ReadRecordsRequest(
                recordType = recordType,
                timeRangeFilter = TimeRangeFilter.between(start, end),
                pageToken = pageToken
            )
            val response = healthConnectClient.readRecords(request)
            records.addAll(response.records)
            pageToken = response.pageToken
        } while (pageToken != null)
        return records
    }

    /** What emitChanges sends: each page of changes, then the token to continue from. */
    sealed class ChangesMessage {
        /**
         * Holds one page of changes in the order the client returned them.
         */
        class ChangeList(val changes: List<Change>) : ChangesMessage()
        /**
         * Always the last message sent, and nextToken is what a later getChanges run should start
         * from.
         */
        class NoMoreChanges(val nextToken: String) : ChangesMessage()
    }

    /**
     * Each entry here blocks the calling thread with runBlocking until the suspend call finishes,
     * then returns its result or rethrows its exception.
     */
    companion object {
        @JvmStatic
        fun hasAllPermissionsBlocking(manager: HealthConnectManager, permissions: Set<String>): Boolean =
            runBlocking { kr.co.garmerio.health.hasAllPermissionsBlocking(manager, permissions) }

        @JvmStatic
        fun readStepsRecordsBlocking(manager: HealthConnectManager, start: Instant, end: Instant): List<StepsRecord> =
            runBlocking { kr.co.garmerio.health.readStepsRecordsBlocking(manager, start, end) }

        @JvmStatic
        fun readDistanceRecordsBlocking(manager: HealthConnectManager, start: Instant, end: Instant): List<DistanceRecord> =
            runBlocking { kr.co.garmerio.health.readDistanceRecordsBlocking(manager, start, end) }

        @JvmStatic
        fun readExerciseSessionRecordsBlocking(manager: HealthConnectManager, start: Instant, end: Instant): List<ExerciseSessionRecord> =
            runBlocking { kr.co.garmerio.health.readExerciseSessionRecordsBlocking(manager, start, end) }

        @JvmStatic
        fun readHeartRateRecordsBlocking(manager: HealthConnectManager, start: Instant, end: Instant): List<HeartRateRecord> =
            runBlocking { kr.co.garmerio.health.readHeartRateRecordsBlocking(manager, start, end) }

        @JvmStatic
        fun readSleepSessionRecordsBlocking(manager: HealthConnectManager, start: Instant, end: Instant): List<SleepSessionRecord> =
            runBlocking { kr.co.garmerio.health.readSleepSessionRecordsBlocking(manager, start, end) }
    }
}
