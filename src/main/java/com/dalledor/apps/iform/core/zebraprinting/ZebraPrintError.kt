package com.dalledor.apps.iform.core.zebraprinting

/**
 * Why a Zebra print did not go through.
 */
sealed class ZebraPrintError {
    class MissingZpl : ZebraPrintError()
    class ConnectionError : ZebraPrintError()
    class MissingQuantity : ZebraPrintError()
    class InvalidQuantity : ZebraPrintError()
    class MissingDefaultPrinter : ZebraPrintError()
}
