/*
 * Works out, per page, which lookup records to download and which local records to delete, by
 * comparing a server header response with the server IDs held locally. perform starts one async
 * job per page ID on the IO dispatcher. Each job reads the page's header params, runs the download
 * use case and adds its results to shared concurrent queues. After awaitAll, the queues are copied
 * into a LookupHeaderSyncStepReturnData. A failed header response is recorded, and that page adds
 * nothing else.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.LookupHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeader
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeaderHelperLocalRepository
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class LookupHeaderSyncStep(
	private val downloadLookupHeadUseCase: ApiUseCase<LookupHeaderParams, LookupHeader>,
	private val recordLocalRepository: LookupHeaderHelperLocalRepository,
	private val pageIds: List<Long>,
) : SyncStep<LookupHeaderSyncStepReturnData> {
    override suspend fun perform(): LookupHeaderSyncStepReturnData {
        // These are concurrent queues because the per-page async jobs add to them from IO threads
        // at the same time, so the order of entries across pages is not fixed.
        val recordIdsToDelete = ConcurrentLinkedQueue<Long>()
        val idsToDownloadXmlRpc =   ConcurrentLinkedQueue<Array<Any>>()
        val idsToDownloadApi =  ConcurrentLinkedQueue<Pair<Long, List<Long>>>()

        val failures = ConcurrentLinkedQueue<LocalResponse.Failure>()

        return withContext(Dispatchers.IO) {
            val jobs = pageIds.map { pageId ->
                async {
                    val params = recordLocalRepository.getLookupHeaderParams(pageId)

                    val downloadIds = mutableListOf<Long>()

                    when (val headerResponse = downloadLookupHeadUseCase.execute(params)) {
                        is LocalResponse.Success -> {
                            //if server has no records then delete local records
                            if (headerResponse.data.totalRecordCountServer == 0){
                                recordIdsToDelete.addAll(recordLocalRepository.getLocalRecordIdsForPage(pageId))
                                // A server page with no records queues every local record of the
                                // page for deletion and skips the rest, so the page gets no
                                // apiDownloadData entry.
                                return@async
                            }

                            val recordIdsFromNewer = mutableListOf<Long>()
                            val clientIds = recordLocalRepository.getClientIds(pageId)

                            // Stale-record deletion runs only when lessEqualModDate is non-empty.
                            // For example, local server IDs [1,2,5] against server IDs [1,2] queue
                            // the local ID of record 5.
                            if (headerResponse.data.lessEqualModDate.isNotEmpty()) {
                                //Ids the server still has, from the modDate responses
                                recordIdsFromNewer.addAll(headerResponse.data.lessEqualModDate)
                                recordIdsFromNewer.addAll(headerResponse.data.greaterThanModDate)

                                //client has, but not returned by server,  so entries to be deleted.
                                val deletedServerIds =  clientIds.allServerIds.toMutableList()
                                deletedServerIds.removeAll(recordIdsFromNewer)

                                recordIdsToDelete.addAll(recordLocalRepository.getLocalRecordIdsForPageAndServerIds(pageId, deletedServerIds))
                            }

                            //Response is greaterThanModDate, all are to be downloaded
                            headerResponse.data.greaterThanModDate.forEach {
                                idsToDownloadXmlRpc.add(arrayOf(it.toInt(), pageId.toInt(), 1))
                                downloadIds.add(it)
                            }

                            // Server records at the max modified date are downloaded unless the
                            // client already holds them at that date.
                            if (headerResponse.data.equalToModDate.isNotEmpty()){
                                val equalToAlreadyDownloaded = headerResponse.data.equalToModDate.toMutableList()
                                equalToAlreadyDownloaded.removeAll(clientIds.lookupServerIdsEqualToMaxModifiedDate)

                                equalToAlreadyDownloaded.forEach {
                                    idsToDownloadXmlRpc.add(arrayOf(it.toInt(), pageId.toInt(), 1))
                                    downloadIds.add(it)
                                }
                            }

                            // This leaves the IDs the client lacks. For example, lessEqual [1,2,3]
                            // and equalTo [3], with client-equal [3] and client-older [1], leave
                            // [2] to download.
                            val olderLookupLocalResponseServerIds = headerResponse.data.lessEqualModDate.toMutableList()
                            olderLookupLocalResponseServerIds.removeAll(headerResponse.data.equalToModDate)

                            // At this point 'olderLookupLocalResponseServerIds' will contain items older
                            // and items that don't exist on the client. Old indicates these records need updating.
                            olderLookupLocalResponseServerIds.removeAll(clientIds.lookupServerIdsEqualToMaxModifiedDate)
                            olderLookupLocalResponseServerIds.removeAll(clientIds.lookupServerIdsOlderThanMaxModifiedDate)

                            olderLookupLocalResponseServerIds.forEach {
                                idsToDownloadXmlRpc.add(arrayOf(it.toInt(), pageId.toInt(), 1))
                                downloadIds.add(it)
                            }

                            // The pair is added even when downloadIds is empty, so every
                            // successful page whose server count is non-zero appears in
                            // apiDownloadData.
                            idsToDownloadApi.add(Pair(pageId, downloadIds))
                        }

                        is LocalResponse.Failure -> {
                            // A failure does not throw. The page is recorded and skipped while the
                            // other pages carry on.
                            failures.add(headerResponse)
                        }
                    }
                }
            }

            // This waits for every page. If any job throws, awaitAll throws and no result is
            // returned.
            jobs.awaitAll()

            LookupHeaderSyncStepReturnData(
                xmlrpdDownloadData = idsToDownloadXmlRpc.toList(),
                apiDownloadData = idsToDownloadApi.toList(),
                localRecordIdsToDelete = recordIdsToDelete.toList(),
                failures = failures.toList()
            )
        }
    }
}
