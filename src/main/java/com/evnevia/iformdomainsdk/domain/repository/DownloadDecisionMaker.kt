package com.evnevia.iformdomainsdk.domain.repository

/**
 * Decides from the local tables whether an item of the user header must be downloaded.
 */
interface DownloadDecisionMaker {
    suspend fun downloadCompanyInfo(version: Int, profileId: Long): Boolean
    suspend fun shouldDownload(id: Long, tableName: String): Boolean
    suspend fun shouldDownload(version: Int, id: Long, tableName: String): Boolean
}
