/*
 * Null is a 0 byte; otherwise 1, then FfiConverterULong's encoding.
 */
package app.fendavel.core

public object FfiConverterOptionalULong : FfiConverterOptional<ULong>(FfiConverterULong)
