package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.evnevia.iformdomainsdk.domain.repository.Get
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.Save

interface AccessTokenLocalRepository : Get<AccessTokenParams, LocalResponse<StoredAccessToken>>,
    Save<StoredAccessToken, LocalResponse<Boolean>> {
    /** Forgets the stored token; a null username forgets it whoever it belongs to. */
    suspend fun delete(username: String?)
}
