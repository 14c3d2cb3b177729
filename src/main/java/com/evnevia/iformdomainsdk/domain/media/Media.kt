package com.evnevia.iformdomainsdk.domain.media

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import okio.BufferedSource

interface Media {
    /**
     * DownloadMediaUseCase calls this without arguments, so the IO default applies.
     */
    suspend fun download(coroutineContext: CoroutineDispatcher = Dispatchers.IO): LocalResponse<BufferedSource>
}
