/*
 * Maps the kind of a UsbCards.Status to a message for the user. status describes what is currently
 * connected, while failure gives a shorter clause for a source that could not be opened, worded by
 * the chosen driver. Messages that name the device pass s.name for the {name} placeholder. Both
 * when expressions cover every Kind without an else, so a new Kind has to be handled in each.
 */
package app.fendavel.phone.ui

import app.fendavel.phone.card.UsbCards
import app.fendavel.phone.card.UsbCards.Kind

/** Human text for what the phone currently sees. */
object CardText {

    fun status(s: UsbCards.Status) = when (s.kind) {
        Kind.CAMERA -> T("A capture card is plugged in.")
        // Both this case and the not-a-camera case lead the user to the app's own USB video
        // driver.
        Kind.USB_NEEDS_PERMISSION ->
            T("The phone sees {name} over USB. Allow the app to use it: it is read with the app's own USB video driver.",
                "name" to s.name)
        Kind.USB_NOT_CAMERA -> notCamera(s)
        Kind.USB_OTHER ->
            T("A USB device is plugged in ({name}), but not a video one. If it's the capture card: try another cable or adapter, or a powered USB hub (some cards need more power than the phone gives).",
                "name" to s.name)
        Kind.NOTHING ->
            T("No capture card found. Plug it in, then check again. Some phones need USB OTG turned on in their settings.")
        Kind.NO_HOST ->
            T("No USB device found, and this phone doesn't say it supports USB devices (USB OTG). Plug the card in, then check again.")
    }

    private fun notCamera(s: UsbCards.Status) =
        T("The phone sees {name} over USB, and the app may use it. Android doesn't offer it to apps as a camera (some Galaxy phones and tablets don't), so the app reads it with its own USB video driver.",
            "name" to s.name)

    /** A failure message; with [driver] "camera" it explains that Android doesn't offer the device as a camera. */
    fun failure(s: UsbCards.Status, driver: String = "auto") = when (s.kind) {
        Kind.CAMERA -> T("the capture card could not be opened")
        // Only driver "camera" gets the advice to switch to Automatic or the USB driver; "auto"
        // and any other value blame the USB driver instead, so failure(s) with the default gives
        // the second message.
        Kind.USB_NEEDS_PERMISSION, Kind.USB_NOT_CAMERA -> when (driver) {
            "camera" -> T("the phone sees {name} over USB, but Android doesn't offer it to apps as a camera: choose Automatic or the app's USB driver in Setup › Source",
                "name" to s.name)
            else -> T("the phone sees {name} over USB, but the app's USB video driver could not read it",
                "name" to s.name)
        }
        Kind.USB_OTHER -> T("the USB device plugged in isn't a video device (see Source)")
        // No device and no USB host support share one message here, although status tells them
        // apart.
        Kind.NOTHING, Kind.NO_HOST -> T("no capture card found: is it plugged in?")
    }
}
