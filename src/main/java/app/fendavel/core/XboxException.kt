/*
 * Defines every failure the core calls can raise as one sealed hierarchy, so a when over
 * XboxException can be exhaustive without an else branch.
 */
package app.fendavel.core

sealed class XboxException : Exception() {
    
    /**
     * Cancelled, NotListed, NotReady, SignInRefused and SignedOut carry no data and report an
     * empty message.
     */
    class Cancelled : XboxException() {
        override val message
            get() = ""
    }
    
    class Failed(
        val `reason`: kotlin.String
    ) : XboxException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    class NotListed : XboxException() {
        override val message
            get() = ""
    }
    
    class NotReady : XboxException() {
        override val message
            get() = ""
    }
    
    class Refused(
        val `kind`: XboxRefusal, 
        val `detail`: kotlin.String?
    ) : XboxException() {
        override val message
            get() = "kind=${ `kind` }, detail=${ `detail` }"
    }
    
    class SignInRefused : XboxException() {
        override val message
            get() = ""
    }
    
    class SignedOut : XboxException() {
        override val message
            get() = ""
    }
    
    /**
     * Lifts an error buffer into the matching subclass by delegating to FfiConverterTypeXboxError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<XboxException> {
        override fun lift(error_buf: RustBuffer.ByValue): XboxException = FfiConverterTypeXboxError.lift(error_buf)
    }
}
