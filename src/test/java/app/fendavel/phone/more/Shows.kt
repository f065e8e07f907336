package app.fendavel.phone.more

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import app.fendavel.phone.host.Phone

/** Waits up to [seconds] for the screen to show [text], as a user would look. */
fun Phone.shows(text: String, seconds: Double = 5.0) = until(seconds) { screenText().contains(text) }

/** Picks the row showing [label] in the list of the dialog on top, as a touch on it would. */
fun Phone.pick(label: String): Phone {
    fun lists(v: View): List<AdapterView<*>> = if (v is AdapterView<*>) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { lists(g.getChildAt(it)) } }.orEmpty()
    val list = lists(windows().last()).single()
    val row = find(label)!!.let { v -> generateSequence(v) { it.parent as? View }.first { it.parent === list } }
    val at = list.getPositionForView(row)
    list.performItemClick(row, at, list.getItemIdAtPosition(at))
    return wait()
}
