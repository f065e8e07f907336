package app.fendavel.phone.play

import app.fendavel.phone.run.Reconnect
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReconnectTest {
    @Test
    fun onlyDropsAfterStreamingAreRetriedThreeTimesUntilAMinuteHoldsUp() {
        val r = Reconnect()
        // An end that isn't a drop (the card's), or a first connection that never streamed: no retry.
        assertFalse(r.shouldRetry(dropped = false, wasStreaming = true, now = 0))
        assertFalse(r.shouldRetry(dropped = true, wasStreaming = false, now = 0))
        repeat(Reconnect.TRIES) { r.streaming(0); assertTrue(r.shouldRetry(true, true, 1000)) }
        r.streaming(0)
        assertFalse(r.shouldRetry(true, true, 1000))
        r.streaming(0)
        assertTrue(r.shouldRetry(true, true, Reconnect.STABLE_AFTER_MS))
    }
}
