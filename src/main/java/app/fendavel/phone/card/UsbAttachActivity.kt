/*
 * Handles the system's USB attach launch. It logs what the card reports, opens the main screen and
 * ends at once, so it never stays on screen itself.
 */
package app.fendavel.phone.card

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.util.Log
import app.fendavel.phone.ui.MainActivity

/**
 * Launched when the USB card is attached: logs the device, brings the app's main screen to the
 * front and closes itself.
 */
class UsbAttachActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent or its device extra can be missing. Then logging is skipped, but the main
        // screen is still opened.
        val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        if (device != null) {
            val name = UsbCards.nameOf(device)
            val uvc = UsbCards.isVideo(device)
            // transferOf may return null, and then the log line ends with an empty string.
            val transfer = UsbCards.transferOf(device)
            Log.i("UsbCards", "plugged in: $name video=$uvc ${transfer ?: ""}")
        }
        try {
            // NEW_TASK and REORDER_TO_FRONT bring an existing main screen forward instead of
            // stacking a second copy.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, // bring a running instance forward
                    )
            )
        } catch (e: Exception) {
            Log.w("UsbCards", "open the app", e) // best-effort
        }
        // finish runs whether or not the launch threw, so this activity never lingers.
        finish()
    }
}
