/*
 * Defines the one error kind core calls throw, Failed, whose message is "reason=" followed by its
 * reason.
 */
package app.fendavel.core

sealed class CoreException: kotlin.Exception() {
        class Failed(
            val `reason`: kotlin.String
        ) : CoreException() {
            override val message: kotlin.String
                get() = "reason=" + reason
        }
        
        

         /**
          * Rebuilds a CoreException from the error buffer that a failed native call returns, using
          * FfiConverterTypeCoreError.
          */
         companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CoreException> {
             override fun lift(error_buf: RustBuffer.ByValue): CoreException = FfiConverterTypeCoreError.lift(error_buf)
         }
    
}
