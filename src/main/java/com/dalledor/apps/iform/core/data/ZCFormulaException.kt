package com.dalledor.apps.iform.core.data

/**
 * A script evaluated by ZCFormula failed.
 */
class ZCFormulaException(message: String?, cause: Throwable?) : Exception(message, cause)
