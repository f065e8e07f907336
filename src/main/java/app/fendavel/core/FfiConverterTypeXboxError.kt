/*
 * Encodes and decodes XboxException values in a buffer as a 4-byte Int tag from 1 to 7, followed
 * by that variant's fields, so errors can carry their data across. read picks the variant from the
 * tag, allocationSize adds the tag and field sizes, and write emits the same tag and fields. All
 * three must keep identical tags and field order, or a written value reads back as another variant
 * or throws off every later read.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxError : FfiConverterRustBuffer<XboxException> {
  override fun read(buf: ByteBuffer): XboxException {
      // The tag is consumed first and advances the buffer four bytes. Any value outside 1 to 7
      // throws rather than guessing a variant.
      return when(buf.getInt()) {
          1 -> XboxException.SignedOut()
          2 -> XboxException.SignInRefused(
            )
          3 -> XboxException.NotListed(
            )
          4 -> XboxException.NotReady(
            )
          // Refused reads its XboxRefusal kind before the optional detail string, the same order
          // write uses.
          5 -> XboxException.Refused(
                FfiConverterTypeXboxRefusal.read(buf),
                FfiConverterOptionalString.read(buf),
                )
          6 -> XboxException.Cancelled(
            )
          7 -> XboxException.Failed(
                FfiConverterString.read(buf),
                )
          else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
      }
  }

  /**
   * Each case counts the 4-byte tag plus its fields. A Refused totals 4, plus 4 for the kind
   * (XboxRefusal always sizes to 4), plus the optional detail's size. Field-less variants stay at
   * 4.
   */
  override fun allocationSize(value: XboxException): ULong {
      return when(value) {
          is XboxException.SignedOut -> 4UL
          is XboxException.SignInRefused -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  )
          }
          is XboxException.NotListed -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  )
          }
          is XboxException.NotReady -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  )
          }
          is XboxException.Refused -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  + FfiConverterTypeXboxRefusal.allocationSize(value.kind)
                  + FfiConverterOptionalString.allocationSize(value.detail)
                  )
          }
          is XboxException.Cancelled -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  )
          }
          is XboxException.Failed -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  + FfiConverterString.allocationSize(value.reason)
                  )
          }
      }
  }

  /**
   * Tags here must mirror read: for example, Failed writes 7 and then its reason string.
   */
  override fun write(value: XboxException, buf: ByteBuffer) {
      when(value) {
          is XboxException.SignedOut -> {
              buf.putInt(1)
              Unit
          }
          is XboxException.SignInRefused -> {
              buf.putInt(2)
              Unit
          }
          is XboxException.NotListed -> {
              buf.putInt(3)
              Unit
          }
          is XboxException.NotReady -> {
              buf.putInt(4)
              Unit
          }
          is XboxException.Refused -> {
              buf.putInt(5)
              FfiConverterTypeXboxRefusal.write(value.kind, buf)
              FfiConverterOptionalString.write(value.detail, buf)
              Unit
          }
          is XboxException.Cancelled -> {
              buf.putInt(6)
              Unit
          }
          is XboxException.Failed -> {
              buf.putInt(7)
              FfiConverterString.write(value.reason, buf)
              Unit
          }
      }
  }




}
