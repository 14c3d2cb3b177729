/*
 * Builds an Intent that opens another app for a form element. The package name comes from
 * referenceId4, an optional URI from the dynamic attribute "3rd_party_uri_android", and extras
 * from referenceId5. Each raw text is evaluated as a formula. A non-empty String result replaces
 * the text; any other result, or a logged ZCFormulaException, keeps the raw text. getEditorIntent
 * picks a URI-based VIEW intent when a URI is present and a plain launch intent otherwise.
 */
package com.dalledor.apps.iform.core.thirdparty

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.data.ZCFormula
import com.dalledor.apps.iform.core.data.ZCFormulaException
import com.dalledor.apps.iform.core.interfaces.OpenableEditor

import timber.log.Timber

class ThirdPartyElement(private val element: ZCElement,  private val zcFormula: ZCFormula) : OpenableEditor {

    /**
     * Returns null when the package has no launch intent. Otherwise it returns the launch intent
     * carrying every parameter as a String extra.
     */
    private fun createIntent(app: String, parameters:Map<String, String>, context: Context): Intent? {
         context.packageManager.getLaunchIntentForPackage(app)?.also {
             // Clears every flag the package manager set on the launch intent.
             it.flags = 0
             parameters.forEach{ item -> it.putExtra(item.key, item.value)}
             return it
         }
        return null
    }

    private fun createUriIntent(uri:String, parameters:Map<String, String>, context:Context, packageName: String): Intent? {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // Only activities that match with MATCH_DEFAULT_ONLY are considered.
        val resInfo = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val canResolve = resInfo.any { it.activityInfo.applicationInfo.packageName == packageName }

        // The intent is used only if an activity in the target package resolves the URI. If other
        // apps can handle it but the target cannot, the result is still null.
        resInfo.find { it.activityInfo.applicationInfo.packageName == packageName }?.also {
            parameters.forEach{ item -> intent.putExtra(item.key, item.value)}
            // Pins the VIEW intent to the target package so no chooser or other app can take it.
            intent.setPackage(packageName)
            return intent
        }
        return null
    }

    private fun getKeyValuePairs(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // A null referenceId5 yields an empty map.
        element.referenceId5?.let { components ->
            components.split("&").forEach {
                val pair = it.split("=")
                // Segments without exactly one "=" are dropped, such as "flag" or "a=b=c". If
                // neither formula gives a non-empty String, "name=Ann&id=7" yields name to Ann and
                // id to 7.
                if (pair.size == 2) {
                    var key = pair[0]
                    var value = pair[1]

                    try {
                        val keyFormulaResult = zcFormula.eval(key)
                        if(keyFormulaResult is String && keyFormulaResult != "") {
                            key = keyFormulaResult
                        }
                    } catch (exception:ZCFormulaException) {
                        Timber.e(exception)
                    }

                    try {
                        val valueFormulaResult = zcFormula.eval(value)
                        if(valueFormulaResult is String && valueFormulaResult != "") {
                            value = valueFormulaResult
                        }
                    } catch (exception:ZCFormulaException) {
                        Timber.e(exception)
                    }
                    // A repeated key overwrites the earlier value, so the last segment wins.
                    map.put(key, value)
                }
            }
        }
        return map
    }

    private fun getPackage(): String? {
        // With no referenceId4, no package is known and getEditorIntent returns null.
        element.referenceId4?.let {
            return try {
                val result = zcFormula.eval(it)
                if(result is String && result != "") {
                    result
                } else it
            } catch (exception: ZCFormulaException) {
                Timber.e(exception)
                it
            }
        }
        return null
    }

    private fun getUriString(): String {
       // A missing attribute map or key returns "", which makes getEditorIntent take the
       // launch-intent path.
       val packageFormula = element.dynamicAttributesMap?.let { attributes ->
           attributes["3rd_party_uri_android"]
       } ?: return ""
        return try {
            val result = zcFormula.eval(packageFormula)
            if(result is String && result != "") {
                result
            } else {
                packageFormula
            }
        } catch (exception: ZCFormulaException) {
            Timber.e(exception)
            packageFormula
        }
    }

    override fun getEditorIntent(context: Context): Intent? {
        getPackage()?.let { currentPackage ->
            val uri = getUriString()
            val parameters = getKeyValuePairs()
            // A non-empty URI never falls back to the launch intent, even when createUriIntent
            // returns null.
            return if(uri != "") {
                createUriIntent(uri, parameters, context, currentPackage)
            } else createIntent(currentPackage, parameters, context)
        }
        return null
    }
}
