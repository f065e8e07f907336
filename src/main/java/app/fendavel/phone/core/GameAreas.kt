package app.fendavel.phone.core

/**
 * Area ids that are not dialogue: info areas and the game's own UI areas.
 */
object GameAreas {
    /** Info areas. */
    val INFO = listOf("help", "instructions")
    /** Game UI areas. */
    val GAME = listOf("mission_card", "notices", "car_card", "phone")
}
