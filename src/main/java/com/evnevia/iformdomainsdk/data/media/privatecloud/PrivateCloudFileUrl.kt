/*
 * Holds the parts that make up a private-cloud media file location.
 */
package com.evnevia.iformdomainsdk.data.media.privatecloud

data class PrivateCloudFileUrl(
    val country: String,
    val region: String,
    val container: String,
    val serverId: String,
    val profileId: String,
    val mediaFile: String
)
