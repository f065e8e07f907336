package app.fendavel.phone.more

import app.fendavel.phone.host.Phone

/** Waits up to [seconds] for the screen to show [text], as a user would look. */
fun Phone.shows(text: String, seconds: Double = 5.0) = until(seconds) { screenText().contains(text) }
