package app.fendavel.core

/**
 * A native watch over a console's home screen, held by its handle.
 */
open class XboxHomeWatch(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_vi_translator_ffi_fn_clone_xboxhomewatch, UniffiLib::uniffi_vi_translator_ffi_fn_free_xboxhomewatch)
