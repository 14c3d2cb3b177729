package com.dalledor.apps.iform.core.data

import android.preference.PreferenceManager
import com.dalledor.apps.iform.core.EMApplication
import org.mozilla.javascript.Context
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/**
 * The JavaScript engine (Rhino) that evaluates form formulas. One shared scope holds the
 * "iformbuilder" object with the signed-in user's variables.
 */
class ZCFormula private constructor() {
    private val scope: ScriptableObject
    private val iformbuilder: Scriptable

    init {
        val context = enter()
        try {
            scope = context.initStandardObjects()
            iformbuilder = context.newObject(scope)
            scope.put("iformbuilder", scope, iformbuilder)
        } finally {
            Context.exit()
        }
    }

    /** Evaluates the script; text results come back as String, undefined as null. */
    @Throws(ZCFormulaException::class)
    fun eval(script: String): Any? {
        val context = enter()
        try {
            val result = context.evaluateString(scope, script, "formula", 1, null)
            return when (result) {
                is Undefined -> null
                is CharSequence -> result.toString()
                else -> result
            }
        } catch (e: RhinoException) {
            throw ZCFormulaException(e.message, e)
        } finally {
            Context.exit()
        }
    }

    /** Sets iformbuilder.username, userId and profileId from the stored login and company. */
    @Throws(ZCFormulaException::class)
    fun updateIformbuilderVariables() {
        try {
            val username = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance())
                .getString("username", "") ?: ""
            iformbuilder.put("username", iformbuilder, username)
            iformbuilder.put("userId", iformbuilder, ZCUser.getUserIdByUserName(username).toDouble())
            iformbuilder.put("profileId", iformbuilder, ZCCompanyInfo.getSharedCompanyInfo().profileId.toDouble())
        } catch (e: RuntimeException) {
            throw ZCFormulaException(e.message, e)
        }
    }

    /**
     * Defines the class in the scope, creates an instance and puts it on parent under name.
     */
    fun createNewObject(cls: Class<out ScriptableObject>, name: String, parent: Scriptable): Any? {
        val context = enter()
        try {
            val className = ScriptableObject.defineClass(scope, cls, false, false)
            val newObject = context.newObject(scope, className)
            parent.put(name, parent, newObject)
            return newObject
        } finally {
            Context.exit()
        }
    }

    private fun enter(): Context = Context.enter().apply { optimizationLevel = -1 }

    companion object {
        private val sharedInstance: ZCFormula by lazy { ZCFormula() }

        @JvmStatic
        fun getInstance(): ZCFormula = sharedInstance
    }
}
