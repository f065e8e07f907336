/*
 * Reads the player's display and audio choices from the "gamefa" preferences, each with its own
 * default when unset. It also turns a translated line into the text shown on screen and moves an
 * overlay view clear of any display cutout. The id and area lists name which game areas each
 * setting applies to. The tvShowing flag is shared state visible to every thread.
 */
package app.fendavel.phone.ui

import android.content.Context

import app.fendavel.phone.run.Dub

internal val INFO_IDS = listOf("instructions", "mission_card", "help")

internal val PAGE_IDS = listOf("wasted", "pause_menu", "game_notices", "weapon_wheel")

// A speaker's name leading a line, such as "Name: ".
private val NAME_FA = Regex("^\\s*[^:\n]{1,40}:\\s*")

internal val INFO_AREAS = app.fendavel.phone.core.GameAreas.INFO

/**
 * INFO_AREAS entries come first, followed by the GAME entries.
 */
internal val BOX_AREAS = INFO_AREAS + app.fendavel.phone.core.GameAreas.GAME

internal val MORE_AREAS = listOf("phone", "notices", "car_card")

/**
 * Gives "sub" both when the key is missing and when the stored string is null.
 */
fun showMode(ctx: Context): String =
    ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getString("show_mode", "sub") ?: "sub"

fun pagesOn(ctx: Context): Boolean =
    ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getBoolean("more_on", false)

fun gameAudioOn(ctx: Context): Boolean =
    ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getBoolean("game_audio", true)

fun xboxAudioOn(ctx: Context): Boolean =
    ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getBoolean("xbox_audio", false)

fun namesOn(ctx: Context): Boolean =
    ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getBoolean("show_names", true)

// With names off, a line that names a speaker is shown without the
// leading "Name:"; if nothing would be left, the whole line stays.
fun shownText(ctx: Context, en: String, fa: String): String {
    // Whether a speaker is named is judged from the English source line, so a Persian line is
    // trimmed only when its English line is named.
    if (namesOn(ctx) || !Dub.named(en)) return fa
    // The regex takes at most 40 characters before the first colon, so "Ali: salam" becomes
    // "salam". A line whose first colon comes later than that stays whole, and "Ali: " would leave
    // a blank, so it also stays whole.
    return NAME_FA.replaceFirst(fa, "").ifBlank { fa }
}

// Puts a view at its base position, then moves it clear of any
// display cutout it overlaps, keeping `gap` pixels of space.
fun clearOfCamera(root: android.view.View, v: android.view.View, baseX: Float, baseY: Float, gap: Int) {
    v.translationX = baseX; v.translationY = baseY
    // Cutout data needs API 28, so older devices keep the view at its base position.
    if (android.os.Build.VERSION.SDK_INT < 28) return
    val ci = root.rootWindowInsets?.displayCutout ?: return
    val rects = ci.boundingRects ?: return
    val x = baseX.toInt(); val y = baseY.toInt()
    val bx = android.graphics.Rect(v.left + x, v.top + y, v.right + x, v.bottom + y)
    for (z in rects) {
        if (!android.graphics.Rect.intersects(bx, z)) continue
        when {
            // Cutouts at the top edge are checked first. For example, a notch whose bottom is 80
            // and a view top of 50 with a gap of 8 give translationY = 38 + baseY. Left, right and
            // other cutouts follow in that order.
            z.top <= 0      -> v.translationY = (z.bottom - bx.top + gap) + baseY
            z.left <= 0     -> v.translationX = (z.right  - bx.left + gap) + baseX
            z.right >= root.width -> v.translationX = baseX - (bx.right - z.left + gap)
            else            -> v.translationY = (z.bottom - bx.top + gap) + baseY
        }
    }
}

// Read and written from more than one thread.
@Volatile
var tvShowing = false

// dub_extra turns dubbing on whatever show_mode says.
fun dubOn(ctx: Context): Boolean {
    // Dubbing is on in the "dub" and "both" modes, or whenever dub_extra is set.
    val m = showMode(ctx)
    return m == "dub" || m == "both" ||
        ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getBoolean("dub_extra", false)
}
