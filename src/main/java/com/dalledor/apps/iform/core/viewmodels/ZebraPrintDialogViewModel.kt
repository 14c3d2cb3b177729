/*
 * Loads a record's page, that page's elements, the page's template and image data, and the
 * record's field values, then builds print specs from them and sends them to a Zebra printer. The
 * loading and printing run on the IO dispatcher inside a coroutine in viewModelScope, and the
 * finished and error callbacks are called on the main thread. An empty template stops the job with
 * a MissingZpl error. Any other exception is reported as a connection error, and cancelling the
 * job disconnects the printer.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.viewModelScope
import com.dalledor.apps.iform.core.interfaces.PrintFinishedCallback
import com.dalledor.apps.iform.core.interfaces.Printer
import com.dalledor.apps.iform.core.repositories.DataFieldRepository
import com.dalledor.apps.iform.core.repositories.ElementRepository
import com.dalledor.apps.iform.core.repositories.PageRepository
import com.dalledor.apps.iform.core.repositories.RecordRepository
import com.dalledor.apps.iform.core.zebraprinting.ZebraImageDataParser
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintError
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintErrorCallback
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintSpecs
import com.dalledor.apps.iform.core.zebraprinting.ZebraZplFileParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class ZebraPrintDialogViewModel(
        private val recordRepo: RecordRepository,
        private val elementRepo: ElementRepository,
        private val pageRepo: PageRepository,
        private val dataFieldRepo: DataFieldRepository
) : ZebraConnectionPrintersViewModel() {

    /**
     * On success only finishedCallback is called, and on failure only errorCallback; after a
     * cancellation neither is called.
     */
    fun print(
            printer: Printer<ZebraPrintSpecs>,
            recordId: Long,
            finishedCallback: PrintFinishedCallback,
            errorCallback: ZebraPrintErrorCallback
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) {
                    val record = recordRepo.getRecord(recordId)
                    val page = pageRepo.getPage(record.pageId)
                    // The record and the page are loaded one after the other because each lookup
                    // needs the one before. The four reads that only need the page or the record
                    // id then run at the same time.
                    val elementsOnPageDeffered = async {
                        elementRepo.getElementsForPage(page.primaryKey)
                    }
                    val zplStringDeffered = async {
                        ZebraZplFileParser(page.referenceId3).parse()
                    }
                    val imageInfoDeffered = async {
                        ZebraImageDataParser(page.referenceId3).parse()
                    }
                    val dataFieldsDeffered = async {
                        dataFieldRepo.getDataFieldsForRecord(recordId)
                    }

                    val dataFields = dataFieldsDeffered.await()
                    // The map is built before the template is checked, so it is built even when
                    // the job then stops for a missing template.
                    val dataFieldsMap = mutableMapOf<Long,Any>()
                    for(datafield in dataFields){
                        // If two data fields share an elementId, the later one overwrites the
                        // earlier one. A field without a value is left out.
                        dataFieldsMap[datafield.elementId] = datafield.value ?: continue
                    }

                    if (zplStringDeffered.await().isEmpty()) {
                        withContext(Dispatchers.Main) { errorCallback.onError(ZebraPrintError.MissingZpl()) }
                        // This leaves only the IO block, so no print is sent and printFinished is
                        // never called.
                        return@withContext
                    }


                    val specs = ZebraPrintSpecs(
                            1,
                            "E:${zplStringDeffered.await()}",
                            elementsOnPageDeffered.await(),
                            imageInfoDeffered.await(),
                            dataFieldsMap
                    )
                    // A failed print is reported by the catch below, like a failed load.
                    printer.print(specs)

                    withContext(Dispatchers.Main){
                        finishedCallback.printFinished()
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation, for example when the scope is cleared, is caught before the
                // general handler, so it disconnects the printer and is not reported as a
                // connection error.
                printer.disconnect()
            } catch (e: Exception) {
                // A failed load, parse or print is reported as a connection error, on the main thread.
                Timber.e(e)
                errorCallback.onError(ZebraPrintError.ConnectionError())
            }
        }
    }

}
