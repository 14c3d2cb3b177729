package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.evnevia.iformdomainsdk.domain.repository.DownloadDecisionMaker
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.pagegroup.PageGroupLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.user.UserLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.usergroup.UserGroupLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.userpage.UserPageLocalRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue

class UserHeaderProcessingUseCase(
    internal val decisionMaker: DownloadDecisionMaker,
    private val userPageLocalRepository: UserPageLocalRepository,
    private val userGroupLocalRepository: UserGroupLocalRepository,
    private val pageGroupLocalRepository: PageGroupLocalRepository,
    private val pageLocalRepository: PageLocalRepository,
    private val userLocalRepository: UserLocalRepository,
    private val ioDispatcher: CoroutineDispatcher,
    internal val defaultDispatcher: CoroutineDispatcher
) : UseCase<UserHeader, ProcessedHeaderData> {

    /**
     * Each step saves or deletes local data as well as building its section, so this call writes
     * to storage.
     */
    override suspend fun execute(header: UserHeader): ProcessedHeaderData = withContext(Dispatchers.IO) {
        // Build each sub section in turn
        val optionLists = determineOptionLists(header)
        val userPageCount = determineUserPages(header)
        val userGroupCount = determineUserGroups(header)
        val pageGroupCount = determinePageGroups(header)
        val pageListData = determinePages(header)
        val users = determineUsers(header)
        val recordAssignments = determineRecordAssignments(header)

        ProcessedHeaderData(header.userId, header.userVersion, header.profile, pageListData,
            decisionMaker.downloadCompanyInfo(header.profile.version, header.profile.id), optionLists,
            recordAssignments, header.recordAssignments ?: emptyList(), users.first, users.second,
            Counts(userPageCount, userGroupCount, pageGroupCount))
    }

    /**
     * Each assigned record becomes one six-long row: record id, page id, lookup flag, parent page
     * id, parent record id, 0. For example, record 7 on page 3 with lookup "Y", parent page 2 and
     * parent record 5 gives [7, 3, 1, 2, 5, 0]. Null recordAssignments gives an empty list.
     */
    internal suspend fun determineRecordAssignments(header: UserHeader): List<LongArray> = header.recordAssignments.orEmpty().flatMap { assignment ->
        val pageId = assignment.serverRecordPageId
        assignment.assignedRecords.asSequence()
            .map {
                longArrayOf(
                    it.serverRecordId, // long serverRecordId
                    pageId, // long serverPageId
                    if (it.serverRecordLookup == "N") 0 else 1, // long serverRecordLookup: 0 for "N", otherwise 1
                    it.serverRecordTopPageId, // long parent.pageId
                    it.serverRecordTopRecordId, // long parent.recordId
                    0
                )
            }
            .asIterable()
    }

    /**
     * Returns the ids approved for download, plus User rows built here for approved groups.
     * userIds holds every id seen, including the header's own user, so the delete keeps all of
     * them whether or not they are downloaded.
     */
    internal suspend fun determineUsers(header: UserHeader): Pair<List<Long>, List<User>> {
        val userIds = mutableSetOf(header.userId)

        val usersAssignedToPages = header.usersAssignedToPages.orEmpty()
        val users = mutableSetOf<User>()

        val usersToDownload = mutableSetOf<Long>()

        usersAssignedToPages.forEach {
            userIds += it.userId
            // Only entries with isGroup 0 are queued here, because group ids are queued from
            // userGroupDetails below.
            if (it.isGroup == 0 && decisionMaker.shouldDownload(it.userId, "ZCUser")) {
                        usersToDownload += it.userId
            }
        }

        // The header's own user is checked against its version
        if (decisionMaker.shouldDownload(header.userVersion, header.userId, "ZCUser")) {
            usersToDownload += header.userId
        }

        val userGroupIds = mutableSetOf<Long>()
        header.userGroupDetails.orEmpty().forEach {
            userIds += it.groupId
            if (decisionMaker.shouldDownload(it.groupId, "ZCUser")) {
                        // Groups are kept as User rows built from the header's group id and name,
                        // with fixed values for the other fields.
                        users += User(it.groupId, it.groupName, 1, "OFF", 1, "", "", "", -1L)
                        userGroupIds += it.groupId
                    }
        }
        // Approved group ids also go into the download list, alongside their User rows.
        usersToDownload.addAll(userGroupIds)

        // Delete any users that are no longer assigned to pages or groups
        userLocalRepository.deleteUsersNotAssigned(userIds.toList())

        // Sets drop duplicates, so an id that is both a page assignee and the header user appears
        // once.
        return Pair(usersToDownload.toList(), users.toList())
    }

    /**
     * A direct or group assignment whose page is missing or older than its version lands in both
     * pagesToDownload and pageAssignments. Lookup pages are always listed in lookupPageIds, but sub
     * pages are listed only when a download is approved. Every id goes into allPageIds, which
     * decides what stays locally.
     */
    internal suspend fun determinePages(header: UserHeader): PageLists {
        val allPageIds = mutableSetOf<Long>()
        val pagesToDownload: MutableSet<Long> = Collections.synchronizedSet(mutableSetOf())
        val pageAssignments: MutableSet<Long> = Collections.synchronizedSet(mutableSetOf())
        val lookupPageIds: ConcurrentLinkedQueue<Long> = ConcurrentLinkedQueue()
        val subPageIds: ConcurrentLinkedQueue<Long> = ConcurrentLinkedQueue()

        header.pageAssignments.orEmpty().forEach {
            allPageIds.plusAssign(it.pageId)
            withContext(ioDispatcher) {
                allPageIds += it.pageId
                if (decisionMaker.shouldDownload(it.version, it.pageId, "ZCPage")) {
                    pagesToDownload += it.pageId
                    pageAssignments += it.pageId
                }
            }
        }

        // Page assignments made via page groups
        header.pageAssignmentsViaGroups.orEmpty().forEach {
            allPageIds.plusAssign(it.pageId)
            withContext(ioDispatcher) {
                allPageIds += it.pageId
                if (decisionMaker.shouldDownload(it.version, it.pageId, "ZCPage")) {
                    pagesToDownload += it.pageId
                    pageAssignments += it.pageId
                }
            }
        }

        // Lookup pages
        header.lookupPages.orEmpty().forEach {
            allPageIds.plusAssign(it.pageId)
            lookupPageIds.plusAssign(it.pageId)
            withContext(ioDispatcher) {
                allPageIds += it.pageId
                if (decisionMaker.shouldDownload(it.version, it.pageId, "ZCPage")) {
                    pagesToDownload += it.pageId
                }
            }
        }

        // And sub pages
        header.subPages.orEmpty().forEach {
            allPageIds.plusAssign(it.pageId)
            withContext(ioDispatcher) {
                allPageIds += it.pageId
                if (decisionMaker.shouldDownload(it.version, it.pageId, "ZCPage")) {
                    subPageIds += it.pageId
                }
            }
        }


        // Remove any local pages that are no longer assigned to the current user
        pageLocalRepository.deletePagesNotAssigned(allPageIds.toList())

        // Clear out the structure status of all existing pages
        pageLocalRepository.initializeAllPageStructureStatus()

        return PageLists(
            allPageIds.toList(),
            pagesToDownload.toList(),
            pageAssignments.toList(),
            lookupPageIds.toList(),
            subPageIds.toList()
        )
    }

    /**
     * Returns the count from save. When userGroupDetails is null nothing is saved, 0 is returned,
     * and the delete still runs with an empty id list.
     */
    internal suspend fun determineUserGroups(header: UserHeader): Int {
        val allUserGroupIds = mutableListOf<Long>()

        // Collect the ids of all assigned user groups
        header.userGroupDetails.orEmpty().forEach {
            // This keeps it.id, while determineUsers uses groupId from the same entries.
            allUserGroupIds += it.id
        }

        // And save
        val userGroupsUpdated = header.userGroupDetails?.let {
            userGroupLocalRepository.save(it)
        } ?: 0

        // then rip away any other user groups that we no longer have access to
        userGroupLocalRepository.deleteUserGroupsNotAssigned(allUserGroupIds)

        return userGroupsUpdated
    }

    /**
     * Returns the count from save. When pageGroupDetails is null, 0 is returned and the delete
     * runs with an empty id list.
     */
    internal suspend fun determinePageGroups(header: UserHeader): Int {
        val allPageGroupIds = mutableListOf<Long>()

        // Collect the ids of all assigned page groups
        header.pageGroupDetails?.forEach { it ->
            allPageGroupIds += it.id
        }

        // And save
        val pageGroupsUpdated = header.pageGroupDetails?.let {
            pageGroupLocalRepository.save(it)
        } ?: 0

        // then rip away any other page groups that we no longer have access to
        pageGroupLocalRepository.deletePageGroupsNotAssigned(allPageGroupIds)

        return pageGroupsUpdated
    }

    /**
     * Returns the count from save. When userPageDetails is null, 0 is returned and the delete runs
     * with an empty id list.
     */
    internal suspend fun determineUserPages(header: UserHeader): Int {
        val allUserPageIds = mutableListOf<Long>()

        // Collect the ids of all assigned user pages
        header.userPageDetails.orEmpty().forEach {
            allUserPageIds += it.id
        }

        // And save
        val userPagesUpdated = header.userPageDetails?.let {
            userPageLocalRepository.save(it)
        } ?: 0

        // then rip away any other user pages that we no longer have access to
        userPageLocalRepository.deleteUserPagesNotAssigned(allUserPageIds)

        return userPagesUpdated
    }

    /**
     * The whole option list goes to the decision, not just its id. Null optionLists gives an empty
     * list.
     */
    internal suspend fun determineOptionLists(header: UserHeader): List<Long> {
        val toDownload = ConcurrentLinkedQueue<Long>()

        header.optionLists?.forEach { optionList ->
            withContext(ioDispatcher) {
                if (decisionMaker.shouldDownload(optionList.version, optionList.id, "ZCOptionList")) {
                    toDownload += optionList.id
                }
            }
        }

        return toDownload.toList()
    }
}
