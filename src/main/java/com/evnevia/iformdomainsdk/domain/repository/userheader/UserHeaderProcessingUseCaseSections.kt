/*
 * Internal extension functions on UserHeaderProcessingUseCase, each handing the use case and the
 * header to one section helper and returning its result unchanged. Five build a fetcher object and
 * invoke it at once, while option lists and assigned records call plain functions.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

// The sections of the user header that executeBody queries, each through its helper.

internal suspend fun UserHeaderProcessingUseCase.pageLists(header: UserHeader) = PageListsFetcher(this, header)()

internal suspend fun UserHeaderProcessingUseCase.optionLists(header: UserHeader) = determineAllOptionLists(this, header)

internal suspend fun UserHeaderProcessingUseCase.assignedRecords(header: UserHeader) = determineAssignedRecords(this, header)

internal suspend fun UserHeaderProcessingUseCase.users(header: UserHeader) = UsersFetcher(this, header)()

internal suspend fun UserHeaderProcessingUseCase.userPages(header: UserHeader) = UserPagesFetcher(this, header)()

internal suspend fun UserHeaderProcessingUseCase.userGroups(header: UserHeader) = UserGroupsFetcher(this, header)()

internal suspend fun UserHeaderProcessingUseCase.pageGroups(header: UserHeader) = PageGroupsFetcher(this, header)()
