/*
 * Lets a page reach its activity, Kit and Cfg, and ask its host to re-render, switch tab, run
 * blocks or pick a language.
 */
package app.fendavel.phone.ui

import android.app.Activity

/** What a page can ask of its host. */
interface Host {
    val act: Activity
    val k: Kit
    val cfg: Cfg
    fun rerender()
    /** Called when the preview changes; re-renders by default. */
    fun previewChanged() = rerender()
    fun go(tab: String)
    fun io(block: () -> Unit)
    fun ui(block: () -> Unit)
    /** Default no-op. */
    fun setDark(dark: Boolean) {}
    fun pickLanguage()
}
