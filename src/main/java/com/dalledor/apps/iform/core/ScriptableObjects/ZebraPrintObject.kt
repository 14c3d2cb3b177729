/*
 * Exposes a print function to Rhino scripts that prints on a Zebra printer in the background and
 * reports failures through a callback. setUp must supply the page, elements, data, coroutine
 * scope, printer and callback before any script calls print. print runs on the IO dispatcher and
 * checks the arguments in order: quantity, then ZPL, then images. It stops at the first failure
 * and reports it on the Main dispatcher. Only valid arguments reach the printer.
 */
package com.dalledor.apps.iform.core.ScriptableObjects

import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.data.ZCFormula
import com.dalledor.apps.iform.core.data.ZCPage
import com.dalledor.apps.iform.core.interfaces.Printer
import com.dalledor.apps.iform.core.zebraprinting.ZebraImageDataParser
import com.dalledor.apps.iform.core.zebraprinting.ZebraImageInfo
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintError
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintErrorCallback
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintSpecs
import com.dalledor.apps.iform.core.zebraprinting.ZebraZplFileParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.annotations.JSFunction

import timber.log.Timber

class ZebraPrintObject : ScriptableObject() {

    /**
     * These lateinit fields are assigned only by setUp, so calling print first throws
     * UninitializedPropertyAccessException as soon as it reads scope.
     */
    lateinit var page: ZCPage
    lateinit var elementsOnPage: List<ZCElement>
    lateinit var data: Map<Long, Any>
    lateinit var scope: CoroutineScope
    lateinit var zebraPrinter: Printer<ZebraPrintSpecs>
    lateinit var zcFormula: ZCFormula
    lateinit var callback: ZebraPrintErrorCallback

    override fun getClassName(): String = "ZebraPrintObject"

    /**
     * Script numbers arrive as Double and are truncated, so 2.7 becomes 2 and 0.5 becomes 0. Any
     * non-Double yields 0, which print reports as an invalid quantity.
     */
    private fun determineQuantity(quantityArg: Any?): Int {
        return when (quantityArg) {
            is Double -> quantityArg.toInt()
            else -> 0
        }
    }

    /**
     * Without a script array, images are parsed from the page's referenceId3 instead.
     */
    private suspend fun determineImageInfoList(imageArrayArg: NativeArray?): List<ZebraImageInfo> {
        val zebraImageDataParser = if (imageArrayArg != null) {
            ZebraImageDataParser(imageArrayArg)
        } else {
            ZebraImageDataParser(page.referenceId3)
        }

        return zebraImageDataParser.parse()
    }

    /**
     * An omitted ZPL argument is read from the page's referenceId3, or becomes empty if that is
     * null. Non-string values also become empty.
     */
    private suspend fun determineZplToUse(zplArg: Any?): String {
        return when(zplArg) {
            is Undefined -> {
                if (page.referenceId3 != null) {
                    val zebraZplFileParser = ZebraZplFileParser(page.referenceId3)
                    zebraZplFileParser.parse()
                } else {
                    ""
                }
            }
            is String -> zplArg
            else -> ""
        }
    }

    @Suppress("unused")
    @JSFunction
    fun print(quantity: Any, zplFile: Any, imageValues: NativeArray?) {
        // The launch returns at once, so the script sees no result or error. Every outcome arrives
        // later through callback.
        scope.launch(Dispatchers.IO) {
            // Determine quantity argument
            if (quantity is Undefined) {
                withContext(Dispatchers.Main) {
                    callback.onError(ZebraPrintError.MissingQuantity())
                }
                return@launch
            }
            val quantityValue = determineQuantity(quantity)
            if (quantityValue <= 0) {
                withContext(Dispatchers.Main) {
                    callback.onError(ZebraPrintError.InvalidQuantity())
                }
                return@launch
            }

            // Determine ZPL argument
            val zpl = determineZplToUse(zplFile)
            // An explicitly passed empty string is reported the same as a missing ZPL.
            if (zpl == "") {
                withContext(Dispatchers.Main) {
                    callback.onError(ZebraPrintError.MissingZpl())
                }
                return@launch
            }

            // Determine image argument
            val imageInfoList = determineImageInfoList(imageValues)

            try {
                // The ZPL is sent with "E:" prepended, so "label.zpl" becomes "E:label.zpl".
                zebraPrinter.print(ZebraPrintSpecs(quantityValue, "E:$zpl", elementsOnPage, imageInfoList, data))
            } catch (e: Exception) {
                Timber.e(e)
                // Any other failure, a ConnectionException among them, is reported as a connection error.
                when (e) {
                    is IllegalStateException -> {
                        // IllegalStateException from the printer is reported as a missing default
                        // printer.
                        withContext(Dispatchers.Main) {
                            callback.onError(ZebraPrintError.MissingDefaultPrinter())
                        }
                    }
                    else -> {
                        withContext(Dispatchers.Main) {
                            callback.onError(ZebraPrintError.ConnectionError())
                        }
                    }
                }
            }
        }
    }

    /**
     * This replaces all collaborators at once and can be called again to re-point later print
     * calls.
     */
    fun setUp(
        page: ZCPage,
        elements: List<ZCElement>,
        data: Map<Long, Any>,
        scope: CoroutineScope,
        printer: Printer<ZebraPrintSpecs>,
        formula: ZCFormula,
        callback: ZebraPrintErrorCallback
    ) {
        this.page = page
        this.elementsOnPage = elements
        this.data = data
        this.scope = scope
        this.zebraPrinter = printer
        this.zcFormula = formula
        this.callback = callback
    }
}
