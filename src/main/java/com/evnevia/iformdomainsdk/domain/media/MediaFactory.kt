/*
 * Builds a Media downloader from download parameters, with a use-cases factory that defaults to
 * UseCasesFactoryImp.
 */
package com.evnevia.iformdomainsdk.domain.media

import com.evnevia.iformdomainsdk.data.UseCasesFactoryImp
import com.evnevia.iformdomainsdk.domain.UseCasesFactory

interface MediaFactory {
    fun getMedia(
        mediaDownloadParams: MediaDownloadParams,
        useCasesFactory: UseCasesFactory = UseCasesFactoryImp
    ): Media
}
