// Stand-in for androidx.health.connect.client.HealthConnectClient (androidx.health.connect:connect-client),
// which no registry here serves: the device's Health Connect store, holding the records apps wrote
// into it and answering this app's reads for the read permissions it has been granted.
package androidx.health.connect.client

import android.content.Context
import androidx.health.connect.client.changes.Change
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import kotlin.reflect.KClass

/**
 * One store per application, shared by every getOrCreate call. A changes token is the number of
 * records the store held when it was handed out.
 */
class HealthConnectClient private constructor(private val context: Context) {

    private val records = mutableListOf<Record>()

    val permissionController = PermissionController(context)

    /** Stores records written by an app on the device. */
    fun insertRecords(records: List<Record>) {
        synchronized(this.records) { this.records.addAll(records) }
    }

    /**
     * Records of the request's type that start inside its time range, oldest first, one page of
     * pageSize at a time; the page token is the index the next page starts at. Throws
     * SecurityException without the type's read permission.
     */
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val permission = READ_PERMISSIONS.getValue(request.recordType)
        if (!permissionController.getGrantedPermissions().contains(permission)) {
            throw SecurityException("Caller doesn't have $permission")
        }
        val filter = request.timeRangeFilter
        val found = synchronized(records) {
            records.filter { request.recordType.isInstance(it) }
                .filter { !it.startTime.isBefore(filter.startTime) && it.startTime.isBefore(filter.endTime) }
        }
        val from = request.pageToken?.toInt() ?: 0
        val to = minOf(from + request.pageSize, found.size)
        @Suppress("UNCHECKED_CAST")
        return ReadRecordsResponse(found.sortedBy { it.startTime }.subList(from, to) as List<T>, if (to < found.size) to.toString() else null)
    }

    /** Every record stored since the token, with the token for the next call. */
    fun getChanges(changesToken: String): ChangesResponse {
        synchronized(records) {
            val from = changesToken.toIntOrNull()
            if (from == null || from < 0 || from > records.size) {
                return ChangesResponse(emptyList(), changesToken, false, true)
            }
            val changes: List<Change> = records.subList(from, records.size).map { UpsertionChange(it) }
            return ChangesResponse(changes, records.size.toString(), false, false)
        }
    }

    companion object {
        private val READ_PERMISSIONS: Map<KClass<out Record>, String> = mapOf(
            HeartRateRecord::class to "android.permission.health.READ_HEART_RATE",
            StepsRecord::class to "android.permission.health.READ_STEPS",
            DistanceRecord::class to "android.permission.health.READ_DISTANCE",
            SleepSessionRecord::class to "android.permission.health.READ_SLEEP",
            ExerciseSessionRecord::class to "android.permission.health.READ_EXERCISE"
        )

        private var store: HealthConnectClient? = null

        /** The health permissions the store knows: one read permission per record type. */
        internal val HEALTH_PERMISSIONS: Collection<String> get() = READ_PERMISSIONS.values

        /** The store of the context's application; a new application gets a new, empty store. */
        @JvmStatic
        @Synchronized
        fun getOrCreate(context: Context): HealthConnectClient {
            val app = context.applicationContext
            if (store?.context !== app) {
                store = HealthConnectClient(app)
            }
            return store!!
        }
    }
}
