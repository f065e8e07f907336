/*
 * One recognized line: its area, source text, translation and time, plus whether its area counts
 * as dialogue.
 */
package app.fendavel.phone.core

data class Line(
    val id: Long,
    val areaId: String,
    val original: String,
    val translated: String,
    val timeMs: Long,
) {
    /** True for any area that is neither an info area nor a game UI area. */
    val dialogue: Boolean get() = !GameAreas.INFO.contains(areaId) && !GameAreas.GAME.contains(areaId)
}
