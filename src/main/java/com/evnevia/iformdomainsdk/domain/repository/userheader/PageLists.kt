/*
 * Bundles five lists of Long values that travel together as the pageLists part of
 * ProcessedHeaderData.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

data class PageLists(val allAssignedPages: List<Long>,
                               val pagesToDownload: List<Long>,
                               val pageAssignments: List<Long>,
                               val lookupPagesToDownload: List<Long>,
                               val subPagesToDownload: List<Long>)
