/*
 * Writes company info into the ZCCompanyAttribute table of the company-info database as a profile
 * id and a JSON string of its attributes.
 */
package com.dalledor.apps.iform.core.sdkimplementations

import androidx.core.content.contentValuesOf
import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository

class CompanyInfoSqliteRepository : CompanyInfoLocalRepository {
    override suspend fun get(input: Unit): LocalResponse<CompanyInfo> {
        TODO("Not yet implemented")
    }

    override suspend fun save(companyInfo: CompanyInfo): LocalResponse<CompanyInfo> {
        //save to the database and check it's saved by checking result
        val db=EMApplication.getCompanyInfoWritableDatabase()
        // Every existing row is deleted first, so after a save the table holds only this profile's
        // attributes.
        db.execSQL("Delete from ZCCompanyAttribute")
        val id = db.insert("ZCCompanyAttribute", null, contentValuesOf(
            "Profile_Id" to companyInfo.profileId,
            "Attributes" to companyInfo.attributesAsJsonString
        ))

        // SQLiteDatabase.insert returns -1 on error, so a positive row id means the row was
        // written.
        if(id > 0L){
            return LocalResponse.Success(companyInfo)
        }

        return LocalResponse.Failure("Failed to save Company Attributes")
    }

}
