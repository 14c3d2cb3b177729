package com.evnevia.iformdomainsdk.domain.repository.record

import com.evnevia.iformdomainsdk.data.repositoryimplementations.user.UserSqlRepository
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
     * Maps an element type code to its upload field. Codes listed in no branch fall to the else
     * branch and upload value as text.
     */
    fun createUploadField(type: Int,
                          id: Long,
                          value: String?,
                          numberValue: Double?,
                          altValue: String?,
                          userDatabase: SQLiteDatabase)
            : UploadField = when (type) {
        1, 7, 8, 19, 20, 21, 22, 23, 44, 45 -> {
            TextUploadField(id, value)
        }
        // These codes and codes 3 to 5 read numberValue, not value; a null numberValue is passed
        // on unchanged.
        2, 6, 18 -> {
            NumberUploadField(id, numberValue)
        }
        3 -> {
            DateUploadField(id, numberValue)
        }
        4 -> {
            TimeUploadField(id, numberValue)
        }
        5 -> {
            DateTimeUploadField(id, numberValue)
        }
        9 -> {
            MultiSelectUploadField(id, value)
        }
        10, 46 -> {
            // Only this branch uses altValue.
            RangeCounterUploadField(id, numberValue, altValue)
        }
        15, 33, 37, 50 -> {
            TextUploadField(id, value)
        }
        24 -> {
            // Only this branch uses userDatabase, and each call builds a new UserSqlRepository.
            AssignToUploadField(id, numberValue, UserSqlRepository(userDatabase))
        }
        47 -> {
            TimerUploadField(id, value)
        }
        else -> {
            TextUploadField(id, value)
        }
    }
}
