/*
 * Logs the user in and succeeds only when the login response's id equals loginParams.userId, so a
 * reply for another account is not accepted.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

class UserLoginSyncStep(
    private val userLoginUseCase: ApiUseCase<in LoginParams, JsonObject>,
    private val loginParams: LoginParams
) : SyncStep<LocalResponse<Boolean>> {
    override suspend fun perform(): LocalResponse<Boolean> {
        // A Failure from the use case is returned as is.
        return when(val localResponse = userLoginUseCase.execute(loginParams)) {
            is LocalResponse.Success -> {
                val data = localResponse.data
                // A response with no id, or with a different id, becomes a Failure holding the raw
                // JSON text; for example, userId 42 against id 7 fails.
                if (data.has("id") && data.getAsJsonPrimitive("id").asLong == loginParams.userId) {
                    LocalResponse.Success(true)
                } else {
                    LocalResponse.Failure(data.toString())
                }
            }

            is LocalResponse.Failure -> localResponse
        }
    }
}
