/*
 * Pages through Health Connect changes from a token. Each page is emitted as a ChangeList, and at
 * the end a NoMoreChanges carries the token to resume from. An expired token throws IOException
 * before anything is emitted for that page.
 */
package kr.co.garmerio.health

import kotlinx.coroutines.flow.FlowCollector
import java.io.IOException

internal suspend fun emitChanges(
    messages: FlowCollector<HealthConnectManager.ChangesMessage>,
    token: String,
    manager: HealthConnectManager
) {
    var nextToken = token
    do {
        val response = manager.healthConnectClient.getChanges(nextToken)
        if (response.changesTokenExpired) {
            // An expired token cannot be used to page further
            throw IOException("Changes token has expired")
        }
        messages.emit(HealthConnectManager.ChangesMessage.ChangeList(response.changes))
        nextToken = response.nextChangesToken
    } while (response.hasMore)
    // This runs only once hasMore is false, and it holds the next token from the last page.
    messages.emit(HealthConnectManager.ChangesMessage.NoMoreChanges(nextToken))
}
