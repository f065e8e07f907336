/*
 * Null is a 0 byte; otherwise 1, then FfiConverterUInt's encoding.
 */
package app.fendavel.core

public object FfiConverterOptionalUInt : FfiConverterOptional<UInt>(FfiConverterUInt)
