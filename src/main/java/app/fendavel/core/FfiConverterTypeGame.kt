package app.fendavel.core

import java.nio.ByteBuffer

/**
 * A Game as its id and then its name, the two fields its callers read.
 */
public object FfiConverterTypeGame : FfiConverterRustBuffer<Game> {
    override fun read(buf: ByteBuffer) = Game(FfiConverterString.read(buf), FfiConverterString.read(buf))

    override fun allocationSize(value: Game) =
        FfiConverterString.allocationSize(value.id) + FfiConverterString.allocationSize(value.name)

    override fun write(value: Game, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.name, buf)
    }
}
