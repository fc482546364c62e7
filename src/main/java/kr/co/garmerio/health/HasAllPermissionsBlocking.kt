/*
 * This is the suspend helper that the companion's blocking permission check runs inside
 * runBlocking.
 */
package kr.co.garmerio.health

internal suspend fun hasAllPermissionsBlocking(
    manager: HealthConnectManager,
    permissions: Set<String>
) = manager.hasAllPermissions(permissions)
