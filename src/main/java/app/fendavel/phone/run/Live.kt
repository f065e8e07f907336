package app.fendavel.phone.run

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide live state shared between the run worker and the UI, so a UI built
 * mid-run reads the current state.
 */
object Live {

    enum class State { IDLE, STARTING, CONNECTING, READING, ENDED, FAILED }

    /** UI subscribes so it can react to state without polling. */
    interface Watcher {
        fun changed()
        /** A PIN is requested; [incorrect] = a previous attempt was rejected. */
        fun askPin(incorrect: Boolean) {}
    }

    var state: State = State.IDLE
        private set

    /** Short status text for [state] (e.g. the reason for FAILED); null == no message. */
    var detail: String? = null
        private set

    // Watchers may be notified from worker threads.
    private val watchers = CopyOnWriteArrayList<Watcher>()

    /**
     * Both fields are set before notifying, so changed() sees the new state and detail together.
     * Watchers run on the caller's thread.
     */
    fun set(s: State, d: String?) {
        state = s
        detail = d
        for (w in watchers) w.changed()
    }

    /** Forwards a PIN request to the watchers. */
    fun askPin(incorrect: Boolean) {
        for (w in watchers) w.askPin(incorrect)
    }

    /**
     * addIfAbsent keeps one entry per watcher, so registering twice still notifies it once.
     */
    fun watch(w: Watcher) { watchers.addIfAbsent(w) }
    fun unwatch(w: Watcher) { watchers.remove(w) }
}
