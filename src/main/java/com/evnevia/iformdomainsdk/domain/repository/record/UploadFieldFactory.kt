/*
 * Maps an element type code to the UploadField subclass that gets the matching column of a stored
 * value. Text-like types take value; number, date, time and timestamp types take numberValue;
 * range and counter take numberValue plus altValue. Assign-to fields also get a UserSqlRepository
 * built on the given user database. Any type code without a branch falls back to a text field.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.evnevia.iformdomainsdk.data.repositoryimplementations.user.UserSqlRepository
import com.evnevia.iformdomainsdk.domain.repository.element.ElementType
import com.evnevia.iformdomainsdk.domain.repository.record.uploadfields.AssignToUploadField
import com.evnevia.iformdomainsdk.domain.repository.record.uploadfields.DateTimeUploadField
import com.evnevia.iformdomainsdk.domain.repository.record.uploadfields.DateUploadField
import com.evnevia.iformdomainsdk.domain.repository.record.uploadfields.MultiSelectUploadField
import com.evnevia.iformdomainsdk.domain.repository.record.uploadfields.NumberUploadField
import com.evnevia.iformdomainsdk.domain.repository.record.uploadfields.RangeCounterUploadField
import com.evnevia.iformdomainsdk.domain.repository.record.uploadfields.TextUploadField
import com.evnevia.iformdomainsdk.domain.repository.record.uploadfields.TimeUploadField
import com.evnevia.iformdomainsdk.domain.repository.record.uploadfields.TimerUploadField
import com.evnevia.iformdomainsdk.domain.repository.record.uploadfields.UploadField
import net.sqlcipher.database.SQLiteDatabase

object UploadFieldFactory {

    /**
     * Each call builds a new field; altValue is read only for RANGE and COUNTER, and userDatabase
     * only for ASSIGN_TO.
     */
    fun createUploadField(type: Int,
                          id: Long,
                          value: String?,
                          numberValue: Double?,
                          altValue: String?,
                          userDatabase: SQLiteDatabase)
            : UploadField = when (type) {
        ElementType.TEXT, ElementType.SELECT, ElementType.PICK_LIST, ElementType.TEXTAREA, ElementType.PHONE,
        ElementType.SSN, ElementType.EMAIL, ElementType.ZIP, ElementType.MAP, ElementType.THIRD_PARTY -> {
            TextUploadField(id, value)
        }
        // TOGGLE and PAGE pass numberValue, not value, the same way as NUMBER.
        ElementType.NUMBER, ElementType.TOGGLE, ElementType.PAGE -> {
            NumberUploadField(id, numberValue)
        }
        ElementType.DATE -> {
            DateUploadField(id, numberValue)
        }
        ElementType.TIME -> {
            TimeUploadField(id, numberValue)
        }
        ElementType.TIMESTAMP -> {
            DateTimeUploadField(id, numberValue)
        }
        ElementType.MULTI_SELECT -> {
            MultiSelectUploadField(id, value)
        }
        ElementType.RANGE, ElementType.COUNTER -> {
            RangeCounterUploadField(id, numberValue, altValue)
        }
        // These types send the text value exactly as the first branch does.
        ElementType.QRCODE, ElementType.READONLY_VALUE, ElementType.LOCATION, ElementType.LOOKUP -> {
            TextUploadField(id, value)
        }
        // A new UserSqlRepository is made on each call from userDatabase, and the numeric value is
        // passed, not the text.
        ElementType.ASSIGN_TO -> {
            AssignToUploadField(id, numberValue, UserSqlRepository(userDatabase))
        }
        ElementType.TIMER -> {
            TimerUploadField(id, value)
        }
        else -> {
            // A type code matched by no branch still yields a text field holding the raw value.
            TextUploadField(id, value)
        }
    }
}
