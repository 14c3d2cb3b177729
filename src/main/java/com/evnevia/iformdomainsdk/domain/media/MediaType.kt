/*
 * Models the kinds of downloadable media. Each kind fixes how many download attempts the use case
 * may make and whether a failure is retried. Only Datafield takes a caller-chosen try count and
 * retries on every failure; the other four always use one try and never retry.
 */
package com.evnevia.iformdomainsdk.domain.media

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import com.evnevia.iformdomainsdk.domain.repository.page.Page

sealed class MediaType(val tries: Int) {
    abstract fun shouldRetry(failure: LocalResponse.Failure): Boolean

    /**
     * A tries value below one makes the use case return a failure without downloading.
     */
    class Datafield(val url: String, tries: Int) : MediaType(tries) {
        override fun shouldRetry(failure: LocalResponse.Failure) = true

    }

    class Attachment(val element: Element) : MediaType(1) {
        override fun shouldRetry(failure: LocalResponse.Failure) = false
    }

    class OptionIcon(val option: Option, val baseUrl: String) : MediaType(1) {
        val max = 300

        override fun shouldRetry(failure: LocalResponse.Failure) = false
    }

    class LabelElement(val element: Element, val baseUrl: String) : MediaType(1) {
        override fun shouldRetry(failure: LocalResponse.Failure) = false
    }

    class PageIcon(val page: Page) : MediaType(1) {
        val max = 300

        override fun shouldRetry(failure: LocalResponse.Failure) = false
    }
}
