package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeTextRecognizer : FfiConverter<TextRecognizer, Long> {
    internal val handleMap = UniffiHandleMap<TextRecognizer>()

    /**
     * A TextRecognizerImpl passes a cloned handle. Any other implementation is stored in handleMap
     * and its key is passed instead.
     */
    override fun lower(value: TextRecognizer): Long {
        if (value is TextRecognizerImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    override fun lift(value: Long): TextRecognizer {
        // The low bit decides the kind of handle: even means a native pointer, odd means a
        // handleMap key. Lifting a key removes it, so each key lifts once.
        if ((value and 1L) == 0L) {
            // Value seems to be a pointer to a Rust type
            return TextRecognizerImpl(UniffiWithHandle, value)
        } else {
            // Value is a callback handle in our handle map
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): TextRecognizer {
        return lift(buf.getLong())
    }

    override fun write(
        value: TextRecognizer,
        buf: ByteBuffer,
    ) {
        buf.putLong(lower(value))
    }

    /**
     * A handle is a single Long, always 8 bytes.
     */
    override fun allocationSize(value: TextRecognizer) = 8UL
}
