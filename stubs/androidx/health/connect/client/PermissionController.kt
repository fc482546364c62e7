// Stand-in for androidx.health.connect.client.PermissionController (androidx.health.connect:connect-client),
// which no registry here serves: health permissions are the platform's runtime permissions
// android.permission.health.*, granted and asked for the way any runtime permission is.
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Reports which of the store's health permissions this app holds.
 */
class PermissionController internal constructor(private val context: Context) {

    fun getGrantedPermissions(): Set<String> =
        HealthConnectClient.HEALTH_PERMISSIONS
            .filter { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            .toSet()

    companion object {
        /** Asks for the given permissions; the result is the set the user granted. */
        @JvmStatic
        fun createRequestPermissionResultContract(): ActivityResultContract<Set<String>, Set<String>> =
            object : ActivityResultContract<Set<String>, Set<String>>() {
                private val runtime = ActivityResultContracts.RequestMultiplePermissions()

                override fun createIntent(context: Context, input: Set<String>): Intent =
                    runtime.createIntent(context, input.toTypedArray())

                override fun parseResult(resultCode: Int, intent: Intent?): Set<String> =
                    runtime.parseResult(resultCode, intent).filterValues { it }.keys
            }
    }
}
