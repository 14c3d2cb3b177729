/*
 * Holds the assignment ids to request, with an optional user id and token.
 */
package com.evnevia.iformdomainsdk.domain

data class RecordAssignmentParams(
    val assignmentIds: List<Long>,
    var userId: Long? = null,
    override var token: String? = null
) : BaseParams(token) {

}
