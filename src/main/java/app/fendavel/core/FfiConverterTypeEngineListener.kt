package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeEngineListener : FfiConverter<EngineListener, Long> {
    internal val handleMap = UniffiHandleMap<EngineListener>()

    /**
     * An EngineListenerImpl passes a cloned handle; any other implementation is stored in
     * handleMap and its odd key is passed instead.
     */
    override fun lower(value: EngineListener): Long =
        if (value is EngineListenerImpl) value.uniffiCloneHandle() else handleMap.insert(value)

    // Even values are native handles, odd ones handleMap keys, which lift once.
    override fun lift(value: Long): EngineListener =
        if ((value and 1L) == 0L) EngineListenerImpl(UniffiWithHandle, value) else handleMap.remove(value)

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: EngineListener) = 8UL

    override fun write(value: EngineListener, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
