/*
 * Pairs an uploaded media url with its datafield and element ids.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

data class UploadedMedia(val datafieldId: Long, val elementId: Long, val url: String)
