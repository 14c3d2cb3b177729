/*
 * Local page storage: saving a page list yields an Int, while suspend calls prune pages, read or
 * update one page by id, and initialize the structure status of all pages.
 */
package com.evnevia.iformdomainsdk.domain.repository.page

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.Save

interface PageLocalRepository : Save<List<Page>, Int> {
    suspend fun deletePageDependencies(pages: List<Page>)
    suspend fun deletePagesNotAssigned(pageIds: List<Long>)
    suspend fun getAttribute(pageId: Long, attribute: String): String
    suspend fun initializeAllPageStructureStatus()
    suspend fun saveIconBlob(pageId: Long, iconData: ByteArray)
    suspend fun updatePage(pageId: Long, cv: ContentValues)
}
