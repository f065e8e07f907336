/*
 * Sealed error hierarchy with four field-less variants, so callers tell the cases apart by
 * subclass, for example with an exhaustive when.
 */
package app.fendavel.core

sealed class PairException: Exception() {
        class NoAnswer(
        ) : PairException() {
            override val message
                get() = ""
        }
        class WrongCode(
        ) : PairException() {
            override val message
                get() = ""
        }
        class NotSharing(
        ) : PairException() {
            override val message
                get() = ""
        }
        class TooMany(
        ) : PairException() {
            override val message
                get() = ""
        }
        
        /**
         * Serves as the error handler, so a failed foreign call's error buffer is lifted into a
         * PairException through FfiConverterTypePairError.
         */
        companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PairException> {
            override fun lift(error_buf: RustBuffer.ByValue): PairException = FfiConverterTypePairError.lift(error_buf)
        }
}
