/*
 * Carries one Base64-encoded media file with its datafield, element and file extension.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

data class PreparedMedia(
    val datafieldId: Long,
    val elementId: Long,
    val extension: String,
    val base64Media: String
)
