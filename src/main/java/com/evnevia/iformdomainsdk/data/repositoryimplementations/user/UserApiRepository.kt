/*
 * Fetches users from the server. The requested user ids become an id filter, a fixed list of field
 * names is appended, and the string goes with the token to ApiEndpoints.getUsers inside safeCall.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.user

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.UserParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.user.UserOnlineRepository

internal class UserApiRepository(
    private val endpoints: ApiEndpoints
) : BaseApiRepository(),
    UserOnlineRepository {

    override suspend fun get(params: UserParams): ApiResponse<List<User>> {
        // Filter of the form id((="1")|(="2")) followed by the requested fields
        val where = StringBuilder()
        where.append("id(")

        var separator = ""

        for (id in params.userIds) {
            where.append(separator).append("(=\"$id\")")
            separator = "|"
        }

        where.append("),is_active,heartbeat,is_group,first_name,last_name,email")

        return safeCall {
            // token must be set, since !! throws on null.
            endpoints.getUsers(token = params.token!!, fields = where.toString())
        }
    }
}
