/*
 * The app's start on this machine, with Robolectric as the phone: App.onCreate runs as the process
 * starts, then MainActivity starts as the launcher's intent starts it. Before that the stand-ins
 * the run needs are started (the app's servers, stubs/server). The steps given in -Dsteps then run
 * one by one (see the README), and after each the window's visible text is printed and a PNG of it
 * is written under target/start/.
 */
package app.fendavel.phone

import android.content.Intent
import app.fendavel.phone.App
import app.fendavel.phone.host.GamePicture
import app.fendavel.phone.host.Lan
import app.fendavel.phone.host.Phone
import app.fendavel.phone.host.UsbHost
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.server.StubServer
import stubs.tv.StubTv
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Start {
    private val out = File(System.getProperty("build.dir", "target"), "start")

    @Test
    fun start() {
        // The app's log (logcat) goes to a file beside the pictures.
        out.mkdirs()
        ShadowLog.stream = java.io.PrintStream(File(out, "log.txt"))
        // The stand-in card plays this picture (the "card" step draws it).
        val card = File(out, "card.jpg").absoluteFile
        System.setProperty("vit.uvc.image", card.path)
        val phone = Phone().servers().launcher().wait(1.0)
        Lan.join() // the phone on the home network, the stand-in TV on it
        show(phone, 0, "start")
        val steps = System.getProperty("steps").orEmpty().split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> phone.tap(arg)
                "tapat" -> arg.split(',').map { it.trim().toInt() }.let { (x, y) -> phone.tapAt(x, y) }
                "type" -> phone.type(arg)
                "sms" -> phone.type(StubServer.lastCode(arg) ?: error("no code was texted to $arg"))
                "tvcode" -> phone.type(StubTv.code) // the code the stand-in TV shows
                // The translator's language, as the Translator tab's choice (off in the simple panel) sets it.
                "lang" -> App.core.updateConfig(JSONObject().put("target_lang", App.core.languages().first { it.name == arg }.code).toString())
                "answer" -> StubServer.answer(StubServer.reports().last().getString("id"), arg) // support replies to the last report
                "wait" -> phone.wait(arg.toDouble())
                "back" -> phone.back()
                "away" -> phone.away()
                // Text shared with the app from another app (Android's share sheet, this app picked).
                "share" -> phone.launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg)
                    .setClass(phone.app, app.fendavel.phone.ui.PsnReturnActivity::class.java))
                "card" -> GamePicture.write(card, arg)
                "plug" -> { UsbHost.plug(); phone.wait() }
                "unplug" -> { UsbHost.unplug(); phone.wait() }
                "attach" -> phone.launch(UsbHost.attached())
                else -> error("unknown step \"$step\"")
            }
            show(phone, i + 1, step)
        }
    }

    private fun show(phone: Phone, n: Int, step: String) {
        val png = phone.shot(File(out, "%02d.png".format(Locale.ROOT, n)))
        println("== $n. $step  ($png)\n${phone.screenText()}")
    }
}
