/*
 * Fetches the user header and, only if that succeeds, runs the processing use case on it, all on
 * the IO dispatcher. A fetch failure is replaced by a fixed message, so its own details are not
 * passed on.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.UserHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserHeaderSyncStep(
    private val userHeaderUseCase: ApiUseCase<in UserHeaderParams, UserHeader>,
    private val dataProcessUseCase: UseCase<in UserHeader, ProcessedHeaderData>
) : SyncStep<LocalResponse<ProcessedHeaderData>> {
    /**
     * withContext returns the value of the when expression, so perform's return type is inferred
     * as LocalResponse of the processed header data.
     */
    override suspend fun perform() = withContext(Dispatchers.IO) {
        when (val result = userHeaderUseCase.execute(UserHeaderParams())) {
            is LocalResponse.Success -> {
                LocalResponse.Success(
                    dataProcessUseCase.execute(result.data)
                )
            }

            is LocalResponse.Failure -> {
                LocalResponse.Failure("Get User Header Failed")
            }
        }
    }
}
