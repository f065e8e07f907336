package app.fendavel.phone.core

import android.content.Context
import android.util.Log

/** The one place that decides which engine to hand the screens. */
object Cores {
    /**
     * The real engine when it loads, the stand-in when it doesn't.
     */
    fun create(ctx: Context, recognizer: Recognizer): Core =
        try {
            RustCore(ctx, recognizer)
        } catch (t: Throwable) {
            // Throwable not Exception: an unsatisfied link is an Error.
            Log.w("Cores", "the core didn't load, using the stand-in: $t")
            StubCore(ctx, recognizer)
        }
}
