/*
 * Makes the navigation drawer toggle icon use the company's top text color as soon as it is
 * constructed.
 */
package com.dalledor.apps.iform.core.util

import android.content.Context

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable

import com.dalledor.apps.iform.core.data.ZCCompanyInfo

class CustomMenuDrawerArrowDrawable(companyInfo: ZCCompanyInfo, context: Context) : DrawerArrowDrawable(context) {
    init {
        color = companyInfo.topTextColorInt
    }
}
