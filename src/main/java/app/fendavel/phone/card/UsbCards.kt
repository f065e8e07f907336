/*
 * The USB side of the capture card: which devices the phone sees, whether one is a video device,
 * how it is named, and asking for access to it. check sorts what is plugged in into one Kind, in
 * the order the Source page needs: an external camera first, then a video device by its access,
 * then any other USB device, then nothing. Receivers are registered on the application context
 * and their callbacks run on the main thread.
 */
package app.fendavel.phone.card

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

/** What the phone sees of a capture card over USB, and access to it. */
object UsbCards {

    enum class Kind { CAMERA, USB_NEEDS_PERMISSION, USB_NOT_CAMERA, USB_OTHER, NOTHING, NO_HOST }

    /** What [check] found: [name] and [device] are the device the [kind] is about, if any. */
    data class Status(val kind: Kind, val name: String? = null, val device: UsbDevice? = null)

    private const val ACTION_PERMISSION = "app.fendavel.phone.USB_PERMISSION"

    // VideoStreaming interfaces (UVC) carry the picture.
    private const val SUBCLASS_STREAMING = 2

    /** What is plugged in now; an external camera wins, since Android reads that one itself. */
    fun check(ctx: Context): Status {
        if (CardStream.find(ctx) != null) return Status(Kind.CAMERA)
        val all = devices(ctx)
        val video = all.firstOrNull { isVideo(it) }
        return when {
            video != null -> Status(
                if (manager(ctx)?.hasPermission(video) == true) Kind.USB_NOT_CAMERA else Kind.USB_NEEDS_PERMISSION,
                nameOf(video), video,
            )
            all.isNotEmpty() -> Status(Kind.USB_OTHER, nameOf(all[0]), all[0])
            !ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST) -> Status(Kind.NO_HOST)
            else -> Status(Kind.NOTHING)
        }
    }

    /** The USB devices attached to the phone. */
    fun devices(ctx: Context): List<UsbDevice> = manager(ctx)?.deviceList?.values?.toList().orEmpty()

    /** A video-class device, by its own class or by any of its interfaces. */
    fun isVideo(d: UsbDevice): Boolean = d.deviceClass == UsbConstants.USB_CLASS_VIDEO ||
        (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }

    /** The product's name, else its maker's, else "vendor:product" in hex. */
    fun nameOf(d: UsbDevice): String = d.productName?.takeIf { it.isNotBlank() }
        ?: d.manufacturerName?.takeIf { it.isNotBlank() }
        ?: "%04x:%04x".format(d.vendorId, d.productId)

    /** How the card sends its picture ("isochronous" or "bulk"), or null without a streaming endpoint; for logs. */
    fun transferOf(d: UsbDevice): String? {
        for (i in 0 until d.interfaceCount) {
            val f = d.getInterface(i)
            if (f.interfaceClass != UsbConstants.USB_CLASS_VIDEO || f.interfaceSubclass != SUBCLASS_STREAMING) continue
            for (e in 0 until f.endpointCount) when (f.getEndpoint(e).type) {
                UsbConstants.USB_ENDPOINT_XFER_ISOC -> return "isochronous"
                UsbConstants.USB_ENDPOINT_XFER_BULK -> return "bulk"
            }
        }
        return null
    }

    /** Asks Android for access to [device]; [done] runs at once if the app has it, else on the main thread with the answer. */
    fun requestPermission(ctx: Context, device: UsbDevice, done: (granted: Boolean) -> Unit) {
        val usb = manager(ctx)!!
        if (usb.hasPermission(device)) return done(true)
        val app = ctx.applicationContext
        listen(app, ACTION_PERMISSION) {
            app.unregisterReceiver(this)
            done(it.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        }
        // Android fills in the answer, so the intent must stay mutable (and name the app).
        val answer = Intent(ACTION_PERMISSION).setPackage(app.packageName)
        usb.requestPermission(device, PendingIntent.getBroadcast(app, 0, answer, PendingIntent.FLAG_MUTABLE))
    }

    /** Calls [onChange] on the main thread whenever a USB device is plugged in or out, until the returned stop is called. */
    fun watch(ctx: Context, onChange: () -> Unit): () -> Unit {
        val app = ctx.applicationContext
        val r = listen(app, UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED) { onChange() }
        var on = true
        return { if (on) { on = false; app.unregisterReceiver(r) } }
    }

    private fun manager(ctx: Context): UsbManager? = ctx.getSystemService(UsbManager::class.java)

    private fun listen(ctx: Context, vararg actions: String, on: BroadcastReceiver.(Intent) -> Unit): BroadcastReceiver {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) = on(intent)
        }
        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        // From Android 13 a runtime receiver must state whether it is exported; these are not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        else ctx.registerReceiver(r, filter)
        return r
    }
}
