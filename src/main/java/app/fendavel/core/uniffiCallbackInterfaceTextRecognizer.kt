/*
 * Lets the Rust library call into a Kotlin TextRecognizer through a vtable of callback objects.
 * Each method resolves the handle in FfiConverterTypeTextRecognizer.handleMap, lifts its
 * arguments, calls the recognizer and lowers the result into the out-pointer Rust supplies.
 * Exceptions become an error status instead. Free and clone remove or duplicate entries in that
 * map, and register installs the vtable.
 */
package app.fendavel.core

import com.sun.jna.ptr.IntByReference

@Suppress("UNUSED_PARAMETER")
/**
 * Callback vtable through which Rust calls into a Kotlin [TextRecognizer].
 */
public object uniffiCallbackInterfaceTextRecognizer {
    /**
     * The pixel bytes and both dimensions are lifted to a ByteArray and two UInt values before
     * recognize runs. The returned OcrWord list is then lowered into a RustBuffer and stored
     * through uniffiOutReturn.
     */
    internal object recognize: UniffiCallbackInterfaceTextRecognizerMethod0 {
        override fun callback(uniffiHandle: Long,`bgra`: RustBuffer.ByValue,`width`: Int,`height`: Int,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeTextRecognizer.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.recognize(FfiConverterByteArray.lift(`bgra`),FfiConverterUInt.lift(`width`),FfiConverterUInt.lift(`height`))
            }
            // writeReturn runs only after makeCall returns, so when recognize throws,
            // uniffiOutReturn is left unset and only the status carries the failure.
            val writeReturn = { value: List<OcrWord> -> uniffiOutReturn.setValue(FfiConverterSequenceTypeOcrWord.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report any failure to Rust as an unexpected error carrying the stack trace
                val trace = try { e.stackTraceToString() } catch (_: Throwable) { "" }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
            }
        }
    }

    /**
     * The UInt limit is lowered to an Int and stored in the IntByReference that Rust passed in.
     */
    internal object maxDimension: UniffiCallbackInterfaceTextRecognizerMethod1 {
        override fun callback(uniffiHandle: Long,uniffiOutReturn: IntByReference,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeTextRecognizer.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.maxDimension()
            }
            val writeReturn = { value: UInt -> uniffiOutReturn.setValue(FfiConverterUInt.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report any failure to Rust as an unexpected error carrying the stack trace
                val trace = try { e.stackTraceToString() } catch (_: Throwable) { "" }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
            }
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeTextRecognizer.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            return FfiConverterTypeTextRecognizer.handleMap.clone(handle)
        }
    }

    /**
     * Positional arguments must match the vtable structure's field order: free, clone, recognize,
     * then maxDimension.
     */
    internal var vtable = UniffiVTableCallbackInterfaceTextRecognizer.UniffiByValue(
        uniffiFree,
        uniffiClone,
        recognize,
        maxDimension,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_vi_translator_ffi_fn_init_callback_vtable_textrecognizer(vtable)
    }
}
