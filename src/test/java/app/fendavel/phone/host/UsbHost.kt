/*
 * Stands in for the phone's USB host side under Robolectric: what Android's USB service shows the
 * app when a UVC capture card is plugged in. plug() lists a video-class device in UsbManager
 * (without access, so the app has to ask), says the phone is a USB host and sends the attach
 * broadcast; unplug() takes it away and sends the detach broadcast. The card's device node is a
 * temporary file kept open: an opened connection hands out its descriptor, which the stand-in
 * vit-uvc driver (stubs/uvc) takes as the card, and unplug() deletes it, so the driver sees the
 * card gone. Manager answers the app's access request as the user would ([allow]); Connection gives
 * an opened device its node and the card's raw UVC descriptors (YUY2 modes). Both shadows go in the
 * run's config: @Config(shadows = [UsbHost.Manager::class, UsbHost.Connection::class]).
 */
package app.fendavel.phone.host

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import app.fendavel.phone.card.UsbAttachActivity
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

object UsbHost {
    /** What the user answers when the app asks for USB access. */
    @Volatile var allow = true
    /** The card plugged in now, or null. */
    var device: UsbDevice? = null
        private set
    private var node: File? = null
    @Volatile private var fd = -1
    // Nodes stay open (an unplugged one too, deleted) so a descriptor the driver holds is never reused.
    private val opened = mutableListOf<FileInputStream>()
    private var address = 1

    // pid.codes' test vendor and product ids.
    private const val VID = 0x1209
    private const val PID = 0x0001
    // Sizes and rates the card offers uncompressed (YUY2), as a USB 2 card does.
    private val MODES = listOf(Triple(1920, 1080, 5), Triple(1280, 720, 10), Triple(640, 480, 30))

    /** Plugs the card in: listed, not yet allowed, with the attach broadcast. */
    fun plug(): UsbDevice {
        val app = RuntimeEnvironment.getApplication()
        val n = File.createTempFile("usb-card", ".node").also { it.deleteOnExit() }
        opened += FileInputStream(n)
        // The number of the descriptor just opened on the node, read back from the process's own table.
        fd = File("/proc/self/fd").listFiles()!!.first { f ->
            runCatching { Files.readSymbolicLink(f.toPath()).toString() == n.canonicalPath }.getOrDefault(false)
        }.name.toInt()
        node = n
        val d = card()
        device = d
        Shadows.shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        manager().addOrUpdateUsbDevice(d, false)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d))
        return d
    }

    /** Pulls the card out: its node goes, it leaves the list, and the detach broadcast is sent. */
    fun unplug() {
        val d = device ?: return
        device = null
        node?.delete()
        manager().removeUsbDevice(d)
        RuntimeEnvironment.getApplication()
            .sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d))
    }

    /** What Android opens when the card is plugged in and the app handles it. */
    fun attached(): Intent = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        .setClass(RuntimeEnvironment.getApplication(), UsbAttachActivity::class.java).putExtra(UsbManager.EXTRA_DEVICE, device)

    /** Opens what Android opens for the attached card (the app's attach activity); returns the intent it started, if any. */
    fun attach(): Intent? {
        Robolectric.buildActivity(UsbAttachActivity::class.java, attached()).setup()
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    private fun manager(): ShadowUsbManager =
        Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))

    /** The card as Android lists it: a VideoControl interface and a VideoStreaming one whose alternate 1 has an isochronous endpoint. */
    private fun card(): UsbDevice {
        fun iface(id: Int, alt: Int, sub: Int, vararg ep: UsbEndpoint) =
            UsbInterface(id, alt, null, 0x0E, sub, 0).apply { setEndpoints(ep) }
        val config = UsbConfiguration(1, null, 0x80, 250).apply {
            setInterfaces(arrayOf(iface(0, 0, 1), iface(1, 0, 2), iface(1, 1, 2, UsbEndpoint(0x81, 0x05, 0x1400, 1))))
        }
        val serial = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        }
        return UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(++address), VID, PID, 0xEF, 2, 1, "Stand-in", "USB Video", "1.00",
            arrayOf(config), "0001", false, false, false, false, true,
        ).build(serial)
    }

    /** The card's raw descriptors as the connection reads them: device, configuration, and the UVC interfaces. */
    private fun descriptors(): ByteArray {
        fun le(v: Int, n: Int) = List(n) { (v shr (8 * it)) and 0xff }
        val guid = "YUY2".map { it.code } + listOf(0, 0, 0x10, 0, 0x80, 0, 0, 0xAA, 0, 0x38, 0x9B, 0x71)
        val vs = mutableListOf(9, 4, 1, 0, 0, 0x0E, 2, 0, 0)
        vs += listOf(27, 0x24, 0x04, 1, MODES.size) + guid + listOf(16, 1, 0, 0, 0, 0)
        MODES.forEachIndexed { i, (w, h, fps) ->
            val bits = w * h * 16 * fps
            val interval = 10_000_000 / fps
            vs += listOf(30, 0x24, 0x05, i + 1, 0) + le(w, 2) + le(h, 2) + le(bits, 4) + le(bits, 4) +
                le(w * h * 2, 4) + le(interval, 4) + 1 + le(interval, 4)
        }
        vs += listOf(9, 4, 1, 1, 1, 0x0E, 2, 0, 0, 7, 5, 0x81, 0x05) + le(0x1400, 2) + 1
        // The interface association, then the VideoControl interface.
        val rest = listOf(8, 0x0B, 0, 2, 0x0E, 3, 0, 0, 9, 4, 0, 0, 0, 0x0E, 1, 0, 0) + vs
        val dev = listOf(18, 1, 0, 2, 0xEF, 2, 1, 64) + le(VID, 2) + le(PID, 2) + listOf(0, 1, 1, 2, 3, 1)
        val conf = listOf(9, 2) + le(9 + rest.size, 2) + listOf(2, 1, 0, 0x80, 250)
        return (dev + conf + rest).map { it.toByte() }.toByteArray()
    }

    /** Android's USB service: asks the user, grants if allowed, and sends the app its answer. */
    @Implements(UsbManager::class)
    class Manager : ShadowUsbManager() {
        @Implementation
        protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
            if (allow) grantPermission(device)
            pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
        }
    }

    /** An opened device: the card's node as its file descriptor, and its raw descriptors. */
    @Implements(UsbDeviceConnection::class)
    class Connection : ShadowUsbDeviceConnection() {
        @Implementation
        protected fun getFileDescriptor(): Int = fd

        @Implementation
        protected fun getRawDescriptors(): ByteArray = descriptors()
    }
}
