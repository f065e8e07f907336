/*
 * Drives TV pairing through the screens and then through the core directly. The first test types
 * the TV's address, is refused a wrong code and accepted the right one, switches the translations
 * off and removes the TV. The second checks the PairResult the core gives for each TV answer and
 * for hosts that can't be reached.
 */
package app.fendavel.phone.more

import app.fendavel.phone.App
import app.fendavel.phone.core.PairResult
import app.fendavel.phone.host.Lan
import app.fendavel.phone.host.Phone
import app.fendavel.phone.ui.SwitchRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.tv.StubTv
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class TvTest {
    /** A code the TV doesn't show. */
    private fun other(code: String) = "%06d".format(Locale.ROOT, (code.toInt() + 1) % 1_000_000)

    @Test
    fun typedTvPairsAfterAWrongCodeThenSwitchesOffAndGoes() {
        val phone = Phone().signedIn().launcher().wait(1.0)
        Lan.join()
        // This is the same tap and age answer the translator helpers use, then Show on. The wrong
        // code is StubTv.code plus one, wrapped to six digits: 123456 gives 123457, and 999999
        // gives 000000.
        phone.tapAt(360, 1440).tap("بله، ۱۸ سال یا بیشتر دارم").tap("Show on")
            .tap("Type the TV's address").type(Lan.TV).tap("Next")
            .type(other(StubTv.code)).tap("Connect").shows("That isn't the code the TV shows.")
            .type(StubTv.code).tap("Connect").shows("Connected TVs\nLiving room TV · ${Lan.TV}:${StubTv.PORT}")
            .tap("Show the translations on this TV").until(5.0) { !App.core.pairedTvs().single().on }
            .tap("Source").tap("Show on").wait(1.0)
        // Leaving for Source and coming back redraws the tab, so the switch must read its off
        // state back from the core.
        assertFalse((phone.find("Show the translations on this TV") as SwitchRow).on)
        // The second Remove tap confirms the first. The check then waits up to 5 s for the core's
        // list to empty.
        phone.tap("Remove").tap("Remove").until(5.0) { App.core.pairedTvs().isEmpty() }.wait(0.5)
        assertFalse(phone.screenText().contains("Connected TVs"))
    }

    @Test
    fun pairingAnswersWhatTheTvSays() {
        Phone().signedIn()
        Lan.join()
        val core = App.core
        assertEquals(listOf(StubTv.NAME), core.findTvs().map { it.name })
        // The TV's answers to a wrong code (403), the third in a row (429: it shows a new code) and the right one.
        assertEquals(listOf(PairResult.WRONG_CODE, PairResult.WRONG_CODE, PairResult.NEW_CODE),
            List(3) { core.pairTv(Lan.TV, other(StubTv.code)) })
        assertEquals(PairResult.OK, core.pairTv(Lan.TV, StubTv.code))
        assertEquals(PairResult.UNREACHABLE, core.pairTv("192.0.2.9", StubTv.code))
        assertEquals(PairResult.UNREACHABLE, core.pairTv("living-room", StubTv.code))
    }
}
