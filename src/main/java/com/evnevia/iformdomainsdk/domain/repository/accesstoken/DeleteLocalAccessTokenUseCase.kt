/*
 * Use case that takes no parameters and, when executed, calls delete on the local access-token
 * repository with a null argument.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.evnevia.iformdomainsdk.domain.repository.UseCase

class DeleteLocalAccessTokenUseCase(
    private val localRepository: AccessTokenLocalRepository
) : UseCase<Nothing?, Unit> {
    override suspend fun execute(params: Nothing?) {
        localRepository.delete(null)
    }
}
