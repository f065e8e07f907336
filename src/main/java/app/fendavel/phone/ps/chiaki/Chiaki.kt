package app.fendavel.phone.ps.chiaki

import android.util.Log

/** The native Remote Play engine, if this build has it. */
object Chiaki {
    /** True if the native library loads on this device. */
    val available: Boolean by lazy {
        // Being lazy, the load is tried only once. A missing library is logged and reported as
        // false instead of crashing.
        try { System.loadLibrary("chiaki-jni"); true }
        catch (e: UnsatisfiedLinkError) { Log.w("Chiaki", "no PS Remote Play in this build: " + e.message); false }
    }

    /** Load or throw — call only when [available] is true. */
    fun load() { if (!available) throw UnsatisfiedLinkError("chiaki-jni is not in this build") }

    /** Whether the game's sound plays on the phone; set at start from the setting, read by each new session. */
    @Volatile var soundOn = true

    /** Turns the game's sound on or off in the native audio output. */
    fun gameAudio(on: Boolean) = ChiakiNative.setGameAudio(on)
}
