/*
 * The app's start on this machine, with Robolectric as the phone: App.onCreate runs as the process
 * starts, then MainActivity starts as the launcher's intent starts it. Then the steps given in
 * -Dsteps run one by one (see the README), and after each the window's visible text is printed and
 * a PNG of it is written under target/start/.
 */
package app.fendavel.phone

import app.fendavel.phone.host.Phone
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Start {
    @Test
    fun start() {
        val phone = Phone().launcher().wait(1.0)
        show(phone, 0, "start")
        val steps = System.getProperty("steps").orEmpty().split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> phone.tap(arg)
                "type" -> phone.type(arg)
                "wait" -> phone.wait(arg.toDouble())
                "back" -> phone.back()
                else -> error("unknown step \"$step\"")
            }
            show(phone, i + 1, step)
        }
    }

    private fun show(phone: Phone, n: Int, step: String) {
        val png = phone.shot(File("target/start/%02d.png".format(n)))
        println("== $n. $step  ($png)\n${phone.screenText()}")
    }
}
