/*
 * Encodes an XboxPoll as a 4-byte tag (Pending 1, SlowDown 2, Done 3, Failed 4), followed by the
 * single string that Done and Failed carry. read, write and allocationSize must agree on both tags
 * and payloads.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxPoll : FfiConverterRustBuffer<XboxPoll> {
  override fun read(buf: ByteBuffer): XboxPoll {
      
      // Pending and SlowDown carry no data and are returned as objects without being constructed.
      // An unknown tag throws.
      return when(buf.getInt()) {
          1 -> XboxPoll.Pending
          2 -> XboxPoll.SlowDown
          3 -> XboxPoll.Done(
                FfiConverterString.read(buf),
                )
          4 -> XboxPoll.Failed(
                FfiConverterString.read(buf),
                )
          else -> throw RuntimeException("invalid enum value, something is very wrong!!")
      }
  }

  /**
   * Done with a refreshToken takes 4 plus that string's size, while Pending takes just 4.
   */
  override fun allocationSize(value: XboxPoll) = when(value) {
      is XboxPoll.Pending -> 4UL
      is XboxPoll.SlowDown -> 4UL
      is XboxPoll.Done -> 4UL + FfiConverterString.allocationSize(value.refreshToken)
      is XboxPoll.Failed -> 4UL + FfiConverterString.allocationSize(value.reason)
      
  }

  override fun write(value: XboxPoll, buf: ByteBuffer) {
      when(value) {
          is XboxPoll.Pending -> {
              buf.putInt(1)
              Unit
          }
          is XboxPoll.SlowDown -> {
              buf.putInt(2)
              Unit
          }
          is XboxPoll.Done -> {
              buf.putInt(3)
              FfiConverterString.write(value.refreshToken, buf)
              Unit
          }
          is XboxPoll.Failed -> {
              buf.putInt(4)
              FfiConverterString.write(value.reason, buf)
              Unit
          }
      }
  }

}
