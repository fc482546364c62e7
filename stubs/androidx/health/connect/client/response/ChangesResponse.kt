// Stand-in for androidx.health.connect.client.response.ChangesResponse (androidx.health.connect:connect-client),
// which no registry here serves: one page of changes since a token.
package androidx.health.connect.client.response

import androidx.health.connect.client.changes.Change

/**
 * The changes since a token and the token to ask from next. An expired token gets no changes.
 */
class ChangesResponse(
    val changes: List<Change>,
    val nextChangesToken: String,
    val hasMore: Boolean,
    val changesTokenExpired: Boolean
)
