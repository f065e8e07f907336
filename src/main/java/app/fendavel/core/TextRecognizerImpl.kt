/*
 * Forwards both TextRecognizer methods to a native object, each inside callWithHandle, so a
 * concurrent destroy cannot free the handle mid-call. recognize sends the frame as a buffer
 * holding its Int length and then the pixel bytes, and lifts the reply into a list of OcrWord.
 * maxDimension lifts a plain UInt.
 */
package app.fendavel.core

/**
 * A TextRecognizer implemented on the native side, reached through its handle.
 */
open class TextRecognizerImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_vi_translator_ffi_fn_clone_textrecognizer, UniffiLib::uniffi_vi_translator_ffi_fn_free_textrecognizer),
    TextRecognizer {
    override fun recognize(bgra: ByteArray, width: UInt, height: UInt): List<OcrWord> = FfiConverterSequenceTypeOcrWord.lift(
        callWithHandle { h ->
            uniffiRustCall {
                UniffiLib.uniffi_vi_translator_ffi_fn_method_textrecognizer_recognize(
                    h, FfiConverterByteArray.lower(bgra), FfiConverterUInt.lower(width), FfiConverterUInt.lower(height), it)
            }
        })

    override fun maxDimension(): UInt = FfiConverterUInt.lift(
        callWithHandle { h -> uniffiRustCall { UniffiLib.uniffi_vi_translator_ffi_fn_method_textrecognizer_max_dimension(h, it) } })
}
