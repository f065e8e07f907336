package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypePairError : FfiConverterRustBuffer<PairException> {
    override fun read(buf: ByteBuffer): PairException =
        when (buf.getInt()) {
            1 -> PairException.WrongCode()
            2 -> PairException.TooMany()
            3 -> PairException.NoAnswer()
            4 -> PairException.NotSharing()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }

    /**
     * No variant carries fields, so every case is just the 4-byte tag.
     */
    override fun allocationSize(value: PairException) =
        when (value) {
            is PairException.WrongCode ->
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                        4UL
                        )

            is PairException.TooMany ->
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                        4UL
                        )

            is PairException.NoAnswer ->
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                        4UL
                        )

            is PairException.NotSharing ->
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                        4UL
                        )
        }

    override fun write(
        value: PairException,
        buf: ByteBuffer,
    ) {
        // These tags must match the ones read decodes. A new variant needs read, allocationSize
        // and write extended together.
        when (value) {
            is PairException.WrongCode -> {
                buf.putInt(1)
            }
            is PairException.TooMany -> {
                buf.putInt(2)
            }
            is PairException.NoAnswer -> {
                buf.putInt(3)
            }
            is PairException.NotSharing -> {
                buf.putInt(4)
            }
        }
    }
}
