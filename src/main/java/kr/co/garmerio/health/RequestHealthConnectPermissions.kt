/*
 * Opens Health Connect's permission request screen when any requested permission is not yet
 * granted, and does nothing otherwise. It returns right after starting the screen, without waiting
 * for the user's answer.
 */
package kr.co.garmerio.health

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController

internal suspend fun requestHealthConnectPermissions(
    healthConnectClient: HealthConnectClient,
    permissions: Set<String>,
    context: Context
) {
    val grantedPermissions = healthConnectClient.permissionController.getGrantedPermissions()
    if (!grantedPermissions.containsAll(permissions)) {
        val requestPermissionActivityContract: ActivityResultContract<Set<String>, Set<String>> =
            PermissionController.createRequestPermissionResultContract()
        val intent =
            requestPermissionActivityContract
                .createIntent(context, permissions)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
