package com.evnevia.iformdomainsdk.domain.repository

/**
 * A use case backed by the API: the result, or the failure, comes back as a LocalResponse.
 */
interface ApiUseCase<in P, out R> : UseCase<P, LocalResponse<R>>
