/*
 * Logs the user out and succeeds only when the response's id equals logoutParams.userId, so a
 * reply for another account is not accepted.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

class UserLogoutSyncStep(
    private val useCase: ApiUseCase<in LogoutParams, JsonObject>,
    private val logoutParams: LogoutParams
) : SyncStep<LocalResponse<Boolean>> {
    override suspend fun perform(): LocalResponse<Boolean> {
        // A Failure from the use case is returned unchanged.
        return  when(val localResponse = useCase.execute(logoutParams)) {
            is LocalResponse.Success -> {
                val data = localResponse.data
                // A missing or mismatched id becomes a Failure holding the raw JSON text; for
                // example, userId 42 against id 7 fails.
                if (data.has("id") && data.getAsJsonPrimitive("id").asLong == logoutParams.userId) {
                    LocalResponse.Success(true)
                } else {
                    LocalResponse.Failure(data.toString())
                }
            }

            is LocalResponse.Failure -> localResponse
        }
    }
}
