/*
 * Exposes a Zebra print object to Rhino JavaScript formulas and prepares it with a page, that
 * page's elements and form data. createZebraObjectInJs finds the "iformbuilder" scope in the
 * formula and creates a ZebraPrintObject named "zebra" under it. It then starts a coroutine that
 * loads the page and elements and passes them to setUp along with the printer, data map and error
 * callback.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalledor.apps.iform.core.ScriptableObjects.ZebraPrintObject
import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.data.ZCFormula
import com.dalledor.apps.iform.core.data.ZCPage
import com.dalledor.apps.iform.core.interfaces.Printer
import com.dalledor.apps.iform.core.repositories.ElementRepository
import com.dalledor.apps.iform.core.repositories.PageRepository
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintErrorCallback
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintSpecs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.mozilla.javascript.Scriptable

class ZebraPrintObjectViewModel : ViewModel() {
    fun createZebraObjectInJs(printer: Printer<ZebraPrintSpecs>,
                              pageId: Long,
                              dataDict: Map<Long, Any>,
                              pageRepo: PageRepository,
                              elementRepo: ElementRepository,
                              errorCallback: ZebraPrintErrorCallback,
                              formula: ZCFormula) {
        // If "iformbuilder" does not evaluate to a Scriptable, the method returns without creating
        // anything or calling errorCallback.
        val iformbuilder: Scriptable = formula.eval("iformbuilder") as? Scriptable ?: return

        // The new object is parented to iformbuilder; a failed cast also returns silently.
        val newObject = formula.createNewObject(ZebraPrintObject::class.java, "zebra", iformbuilder) as? ZebraPrintObject ?: return
        newObject.let { obj ->
            viewModelScope.launch(Dispatchers.Main) {
                // Page and elements are loaded concurrently before the JS object is set up
                val pageDeferred = async { getPage(pageId, pageRepo) }
                val elementsDeferred = async { getElements(pageId, elementRepo) }

                // setUp runs only after both loads finish.
                val page = pageDeferred.await()
                val elements = elementsDeferred.await()

                // setUp gets viewModelScope, so any coroutine it starts in that scope is cancelled
                // when this view model is cleared.
                obj.setUp(
                    page,
                    elements,
                    dataDict,
                    viewModelScope,
                    printer,
                    formula,
                    errorCallback
                )
            }
        }

    }

    suspend fun getElements(pageId: Long, repository: ElementRepository): List<ZCElement> {
        // The repository call runs on the main dispatcher, so both async loads share the main
        // thread.
        return withContext(Dispatchers.Main) {
            repository.getElementsForPage(pageId)
        }
    }

    suspend fun getPage(pageId: Long, repository: PageRepository): ZCPage {
        // Same dispatcher as getElements, so the page load also runs on the main thread.
        return withContext(Dispatchers.Main) {
            repository.getPage(pageId)
        }
    }
}
