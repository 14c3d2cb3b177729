/*
 * Checks that ZCFormula, after updateIformbuilderVariables, exposes the preference username and
 * the ZCUser id, evaluates arithmetic, returns null for an unknown name and throws
 * ZCFormulaException on bad syntax.
 */
package com.dalledor.apps.iform.core.data

import android.preference.PreferenceManager
import com.dalledor.apps.iform.core.EMApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZCFormulaTest {
    @Test
    fun formulasSeeTheSignedInUserAfterAnUpdate() {
        PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance()).edit().putString("username", "jane").commit()
        EMApplication.getWriteableDatabase().execSQL("INSERT INTO ZCUser (ID, USERNAME) VALUES (5, 'Jane')")
        val formula = ZCFormula.getInstance()

        formula.updateIformbuilderVariables()

        // The row stores a capitalised name, yet the result is lower case, so the username comes
        // from preferences and the id 5 comes from the row.
        assertEquals("jane#5", formula.eval("iformbuilder.username + '#' + iformbuilder.userId"))
        assertEquals(3.0, formula.eval("1 + 2"))
        assertNull(formula.eval("undefined"))
        assertThrows(ZCFormulaException::class.java) { formula.eval("1 +") }
    }
}
