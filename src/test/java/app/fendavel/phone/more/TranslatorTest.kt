/*
 * Opens the Translator tab after a single age question and checks its memory counts and its clear
 * button.
 */
package app.fendavel.phone.more

import app.fendavel.phone.host.Phone
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class TranslatorTest {
    @Test
    fun memoryShowsAndClearsAsTheCoreAnswersAfterOneAgeQuestion() {
        // The memory button is tapped twice; the core's not-yet answer must follow.
        val phone = Phone().signedIn().launcher().wait(1.0).tapAt(360, 1440).tap("بله، ۱۸ سال یا بیشتر دارم")
            .tap("Translator").shows("0 remembered line(s)\nNo lines seen yet this session.")
            .tap("Clear memory").tap("Clear memory").shows("Not in the phone app yet: coming with an update.")
        // The age question comes once: back on the tab, it isn't asked again.
        phone.tapAt(500, 1440).tapAt(360, 1440)
        // After leaving the tab and coming back to it, the age question's text must not show
        // again.
        assertFalse(phone.screenText().contains("تأیید سن"))
    }
}
