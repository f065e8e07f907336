/*
 * Null crosses as a 0 byte; otherwise 1, length, UTF-8 bytes.
 */
package app.fendavel.core

public object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)
