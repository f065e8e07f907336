/*
 * Null crosses as a 0 byte; otherwise 1, then length-prefixed bytes.
 */
package app.fendavel.core

public object FfiConverterOptionalByteArray : FfiConverterOptional<ByteArray>(FfiConverterByteArray)
