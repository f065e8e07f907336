/*
 * Turns DeviceTranslator objects into 64-bit handles and back. A DeviceTranslatorImpl hands over a
 * cloned handle, while any other implementation is stored in handleMap and referenced by its key.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeDeviceTranslator: FfiConverter<DeviceTranslator, Long> {
    internal val handleMap = UniffiHandleMap<DeviceTranslator>()

    override fun lower(value: DeviceTranslator): Long {
        if (value is DeviceTranslatorImpl) {
            return value.uniffiCloneHandle()
        }

        return handleMap.insert(value)
    }

    override fun lift(value: Long): DeviceTranslator {
        // The low bit tells the two kinds apart. An even value is wrapped in a new
        // DeviceTranslatorImpl, while an odd value is removed from handleMap and returned.
        val isValueALocalInstance = (value and 0b1L) == 0L

        if (isValueALocalInstance) {
            return DeviceTranslatorImpl(UniffiWithHandle, value)
        }

        return handleMap.remove(value)
    }

    override fun read(buf: ByteBuffer): DeviceTranslator {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: DeviceTranslator) = 8UL

    override fun write(value: DeviceTranslator, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
