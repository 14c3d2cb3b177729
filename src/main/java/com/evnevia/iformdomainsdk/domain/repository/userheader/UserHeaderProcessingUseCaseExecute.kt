package com.evnevia.iformdomainsdk.domain.repository.userheader

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Body of [UserHeaderProcessingUseCase.execute]: decides on the company info download first, then
 * starts the page lists, option lists, assigned records, users/roles, user pages, user groups and
 * page groups queries concurrently and awaits them while building the result.
 */
internal suspend fun UserHeaderProcessingUseCase.executeBody(params: UserHeader): ProcessedHeaderData = coroutineScope {
    // This runs before any query starts, so if it throws, none of the concurrent queries are
    // launched.
    val companyInfoDownloaded = decisionMaker.downloadCompanyInfo(params.profile.version, params.profile.id)
    // Only page lists and assigned records are moved to defaultDispatcher; the other queries run
    // on the caller's dispatcher.
    val pageListsDeferred = async(defaultDispatcher) { pageLists(params) }
    val optionListsDeferred = async { optionLists(params) }
    val recordAssignmentsDeferred = async(defaultDispatcher) { assignedRecords(params) }
    val usersDeferred = async { users(params) }
    val userPagesDeferred = async { userPages(params) }
    val userGroupsDeferred = async { userGroups(params) }
    val pageGroupsDeferred = async { pageGroups(params) }
    // Inside coroutineScope, if any query fails, its siblings are cancelled and that failure is
    // rethrown from executeBody.
    val (users, roles) = usersDeferred.await()
    ProcessedHeaderData(
        userId = params.userId,
        userVersion = params.userVersion,
        profile = params.profile,
        pageLists = pageListsDeferred.await(),
        shouldDownloadCompanyInfo = companyInfoDownloaded,
        optionListsToDownload = optionListsDeferred.await(),
        recordDownloadList = recordAssignmentsDeferred.await(),
        assignedRecordsApi = params.recordAssignments ?: emptyList(),
        usersToDownload = users,
        userGroupUsers = roles,
        counts = Counts(
            userPageCount = userPagesDeferred.await(),
            userGroupCount = userGroupsDeferred.await(),
            pageGroupCount = pageGroupsDeferred.await(),
        ),
    )
}
