/*
 * Drives the subtitle overlay by rerunning itself every 250 ms on the main handler while isOpen
 * holds. Each pass reads up to 30 recent lines from App.core and, at most every 500 ms, the set of
 * area ids under "shown" in the overlay JSON, then applies both inside panel.h.ui. All state lives
 * in the constructor's Ref holders, lists and maps, so the scroll position, the last subtitle id
 * and the split orientation persist between passes and are shared with the code that built this
 * poller. The UI pass runs in a fixed order: dialogue history and the live bar, in-place areas,
 * the phone split and transcript, info boxes, then the status notice and diagnostic line driven by
 * Live.state.
 */
package app.fendavel.phone.ui

import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import app.fendavel.phone.App
import app.fendavel.phone.core.Line
import app.fendavel.phone.run.Dub
import app.fendavel.phone.run.Live

import org.json.JSONObject

import kotlin.jvm.internal.Ref

/** Polls every 250 ms: subtitle history and scrolling, placed areas, the phone split,
 *  the info boxes, and the status notice with its diagnostic line. */
internal class SubtitlePoll(
    private val isOpen: Ref.BooleanRef,
    private val panel: PlayPanel,
    private val main: Handler,
    private val shownAt: Ref.LongRef,
    private val pos: Ref.IntRef,
    private val touched: Ref.LongRef,
    private val browsing: TextView,
    private val lastSubId: Ref.LongRef,
    private val lastSubAt: Ref.LongRef,
    private val lastSubLen: Ref.IntRef,
    private val now: TextView,
    private val history: ArrayList<CharSequence>,
    private val before: TextView,
    private val lookSize: Ref.FloatRef,
    private val lookFace: Ref.ObjectRef<Typeface?>,
    private val shownAreas: Ref.ObjectRef<Set<String>?>,
    private val phoneLastAt: Ref.LongRef,
    private val phoneSince: Ref.LongRef,
    private val rects: HashMap<String, FloatArray>,
    private val root: FrameLayout,
    private val splitDrawn: Ref.IntRef,
    private val splitW: Ref.IntRef,
    private val center: LinearLayout,
    private val phoneHalf: FrameLayout,
    private val phoneBox: TextView,
    private val infoSeen: HashMap<String, Pair<Long, String>>,
    private val infoNewAt: Ref.LongRef,
    private val infoLast: HashMap<String, Long>,
    private val hintBox: TextView,
    private val hintDrawn: Ref.ObjectRef<String?>,
    private val hintMost: Ref.IntRef,
    private val noticeTitle: TextView,
    private val noticeText: TextView,
    private val noticeStart: TextView,
    private val noticeFix: TextView,
    private val notice: LinearLayout,
    private val diag: TextView,
    private val historyEn: ArrayList<String?>,
    private val placed: FrameLayout,
    private val placedViews: HashMap<String, TextView>,
) : Runnable {
               override fun run() {
                   // Returning here skips the postDelayed at the end, so this is the only way the
                   // loop stops.
                   if (!isOpen.element) return
                   panel.h.io {
                       // A failing core read gives an empty list, so the pass still runs with no
                       // lines instead of ending the loop.
                       val lines = try {
                           App.core.lines(30)
                       } catch (_: Exception) {
                           emptyList()
                       }
                       // The overlay JSON is reread only when more than 500 ms have passed since
                       // the last read, roughly every third 250 ms tick. Between reads known stays
                       // null and shownAreas keeps its earlier value.
                       val refresh = System.currentTimeMillis() - shownAt.element > 500
                       val known = if (refresh) {
                           try {
                               // shownAt is stamped before parsing, so a null or failing read also
                               // waits another 500 ms before it is retried.
                               shownAt.element = System.currentTimeMillis()
                               App.core.overlayJson()?.let {
                                   // known is the key set of the "shown" object. Null, from no
                                   // JSON or no such object, makes the freshness tests below fall
                                   // back to a 15 s age check.
                                   JSONObject(it).optJSONObject("shown")?.keys()
                                       ?.asSequence()?.toSet()
                               }
                           } catch (_: Exception) {
                               null
                           }
                       } else {
                           null
                       }
                       panel.h.ui {
                           val nowMs = System.currentTimeMillis()
                           // "Placed as source" areas move into their rectangles;
                           // the reading bar keeps only text with no known location.
                           val inPlaceMode =
                               SubStyle.on(panel.h.act, "areas_in_place", false)
                           // Only non-blank translated dialogue counts here, so other areas never
                           // reach the reading bar.
                           val dialogue = lines.filter { l ->
                               l.translated.isNotBlank() && l.dialogue &&
                                   !(inPlaceMode && rects.containsKey(l.areaId))
                           }
                           val latest = dialogue.lastOrNull()
                           // Only a line id not seen before advances the history; polling the same
                           // newest line again changes nothing here.
                           if (latest != null && latest.id != lastSubId.element) {
                               lastSubId.element = latest.id
                               lastSubAt.element = nowMs
                               // The 🎮 marker is stripped from the translation before styling, and
                               // the styled result is what both history and the live bar show.
                               val said = SubStyle.styled(
                                   panel.h.act,
                                   latest.original,
                                   latest.translated.replace("🎮", "")
                               )
                               // lastSubLen feeds the live window below: each styled character
                               // adds 50 ms to the 12 s base.
                               lastSubLen.element = said.length
                               // A repeat of identical styled text is stored once, though the id
                               // and the live timer still update.
                               if (history.lastOrNull()?.toString() != said.toString()) {
                                   history.add(said)
                                   // historyEn is appended and trimmed in the same steps as
                                   // history, so index i in both refers to the same line.
                                   historyEn.add(latest.original)
                               }
                               var dropped = 0
                               while (history.size > 60) {
                                   history.removeAt(0)
                                   historyEn.removeAt(0)
                                   dropped++
                               }
                               // Keep the scroll anchored on the same line when
                               // the old one falls off the front.
                               if (pos.element >= 0) pos.element = (pos.element - dropped).coerceAtLeast(-1)
                           }
                           // Idle returns to live: going back to read is a bookmark,
                           // not a parking spot, or the view stays stuck behind.
                           if (pos.element >= 0 && nowMs - touched.element > 6000) {
                               // Six seconds after the last touch, reading back ends: -1 marks
                               // live mode and the browsing label is cleared.
                               pos.element = -1
                               browsing.text = ""
                           }
                           if (pos.element < 0) {
                               // A subtitle stays for 12 s plus 50 ms per styled character, so a
                               // 40-character line lasts 14 s. After that the bar is empty until a
                               // new id arrives.
                               val live = lastSubId.element >= 0 &&
                                   nowMs - lastSubAt.element <
                                   12000L + lastSubLen.element * 50L
                               now.text = if (live && history.isNotEmpty()) history.last() else ""
                               // The earlier line shows only while the newest is live, at least
                               // two lines exist, and SubStyle.before allows it.
                               before.text =
                                   if (live && history.size >= 2 && SubStyle.before(panel.h.act)) history[history.size - 2] else ""
                               val size = SubStyle.size(panel.h.act)
                               // Size and typeface are applied only when they change, tracked in
                               // lookSize and lookFace. The earlier line gets 63% of the size, so
                               // 30 gives 18.9.
                               if (size != lookSize.element) {
                                   lookSize.element = size
                                   now.textSize = size
                                   before.textSize = size * 0.63f
                               }
                               val face = SubStyle.face(panel.h.act)
                               // The change is detected by identity, so an equal but distinct
                               // Typeface instance still counts as new.
                               if (face !== lookFace.element) {
                                   lookFace.element = face
                                   now.typeface = face
                                   before.typeface = face
                               }
                               // Colour is set on every live pass, unlike size and face.
                               now.setTextColor(SubStyle.color(panel.h.act))
                           }
                           // shownAreas changes only on refresh passes, so between JSON reads the
                           // last set is reused, including a null from a failed read.
                           if (refresh) shownAreas.element = known
                           // Areas with a known rectangle are drawn in place.
                           subtitleScreenPlaceAreas(panel,
                               placed,
                               rects,
                               placedViews,
                               lines,
                               shownAreas.element,
                               nowMs
                           )
                           // tips decides below whether the info areas may show at all.
                           val tips = SubStyle.tips(panel.h.act)
                           // A fresh phone line splits the screen: side by side in landscape,
                           // stacked in portrait.
                           val phone =
                               lines.lastOrNull { it.areaId == "phone" && it.translated.isNotBlank() }
                           if (phone != null) {
                               val areas = shownAreas.element
                               // A phone line counts only if the overlay lists "phone" as shown
                               // or, with no list, it is under 15 s old.
                               if (if (areas != null) areas.contains("phone") else (System.currentTimeMillis() - phone.timeMs < 15000)) {
                                   // After a gap of more than 3 s, phoneSince restarts one second
                                   // before now, which opens a new transcript window.
                                   if (nowMs - phoneLastAt.element > 3000) phoneSince.element = nowMs - 1000
                                   phoneLastAt.element = nowMs
                               }
                           }
                           // The split lasts 3 s after the last phone sighting and is skipped when
                           // the phone area is drawn in place.
                           val wantSplit =
                               (!inPlaceMode || !rects.containsKey("phone")) && nowMs - phoneLastAt.element < 3000
                           // orient 0 means no split, 1 stacked and 2 side by side. A 1080 by 2340
                           // root gives 1, and a square root also gives 1.
                           val orient = if (wantSplit)
                               (if (root.width > root.height) 2 else 1) else 0
                           // Layout params are rebuilt only when orient changes or, while split,
                           // the root width differs from the last drawn width.
                           if (orient != splitDrawn.element || (orient != 0 && root.width != splitW.element)) {
                               splitDrawn.element = orient
                               splitW.element = root.width
                               val W = root.width
                               val H = root.height
                               // -1 is MATCH_PARENT. Stacked gives the center the top half of the
                               // height; side by side gives it the left half of the width.
                               center.layoutParams = when (orient) {
                                   1 -> FrameLayout.LayoutParams(-1, H / 2, Gravity.TOP)
                                   2 -> FrameLayout.LayoutParams(
                                       W / 2, -1, Gravity.LEFT
                                   )
                                   else -> FrameLayout.LayoutParams(-1, -1)
                               }
                               // With orient 0 the phone half still gets side-by-side params, but
                               // it is hidden by the next line.
                               phoneHalf.layoutParams = if (orient == 1) FrameLayout.LayoutParams(
                                   -1, H / 2, Gravity.BOTTOM
                               ) else FrameLayout.LayoutParams(W / 2, -1, Gravity.RIGHT)
                               phoneHalf.visibility = if (orient == 0) View.GONE else View.VISIBLE
                           }
                           if (orient != 0) {
                               // A phone screen is read as a transcript: every recent
                               // line, not just the newest, so a multi-turn call can be
                               // followed. Oldest at the top.
                               val transcript = lines
                                   .filter { it.areaId == "phone" && it.translated.isNotBlank() && it.timeMs >= phoneSince.element - 60000 }.map { it.translated.replace("🎮", "⌨").trim() }
                                   .distinct().takeLast(5)
                               phoneBox.text = transcript.joinToString("\n\n")
                               // Phone text is 70% of the subtitle size, so 30 gives 21. Size and
                               // face are set on every split pass.
                               phoneBox.textSize = SubStyle.size(panel.h.act) * 0.70f
                               phoneBox.typeface = SubStyle.face(panel.h.act)
                               phoneBox.visibility = if (transcript.isEmpty()) View.GONE else View.VISIBLE
                           }
                           // Info areas appear only with tips on. Other box areas appear unless
                           // drawn in place, and phone is excluded because it has its own half.
                           val shownBoxes = BOX_AREAS.filter {
                               if (it in INFO_AREAS) tips
                               else (!inPlaceMode || !rects.containsKey(it)) && it != "phone"
                           }
                           shownBoxes.forEach { area ->
                               val l = lines.lastOrNull { it.areaId == area && it.translated.isNotBlank() } ?: return@forEach
                               val areas = shownAreas.element
                               val fresh =
                                   if (areas != null) areas.contains(area) else (System.currentTimeMillis() - l.timeMs < 15000)
                               if (!fresh) return@forEach
                               val prev = infoSeen[area]
                               // infoNewAt marks the last time any box got new text: the first
                               // sighting of an area, or a new id with different text. A new id
                               // with the same text only updates the record.
                               if (prev == null) {
                                   infoNewAt.element = nowMs
                                   infoSeen[area] = l.id to l.translated
                               } else if (prev.first != l.id) {
                                   if (prev.second != l.translated) infoNewAt.element = nowMs
                                   infoSeen[area] = l.id to l.translated
                               }
                               // infoLast holds nowMs for every area fresh in this pass, which the
                               // equality test below reads as shown right now.
                               infoLast[area] = nowMs
                           }
                           // A box stays while it is shown right now, or while it was seen
                           // in the last 30 s and no box changed after that.
                           val freshBoxes = shownBoxes.mapNotNull { id ->
                               val seen = infoSeen[id]
                               val last = infoLast[id] ?: 0L
                               when {
                                   seen == null -> null
                                   last == nowMs -> seen.second
                                   // For example, an area last fresh 10 s ago stays while no box
                                   // has changed since. If another box got new text 5 s ago,
                                   // infoNewAt exceeds last and the area drops.
                                   nowMs - last < 30000 && infoNewAt.element <= last -> seen.second
                                   else -> null
                               }?.replace("🎮", "⌨")
                           }
                           if (freshBoxes.isNotEmpty()) {
                               val boxText = freshBoxes.joinToString("\n\n")
                               hintBox.text = boxText
                               // Shrink the text until it fits within 48% of the screen height.
                               val mostText = (root.height * 0.48f).toInt()
                               // Fitting reruns only when the text or the height limit changes,
                               // since each try remeasures the view.
                               if (mostText > 0 && (boxText != hintDrawn.element || mostText != hintMost.element)) {
                                   hintDrawn.element = boxText
                                   hintMost.element = mostText
                                   // maxw leaves 88 dp of width free, and each try measures at
                                   // that width with unbounded height.
                                   val maxw = root.width - panel.k.dp(88)
                                   var ts = 17f
                                   // Sizes run from 17 down to 11 in steps of 1. If 11 still
                                   // overflows, ts drops to 10 and the loop ends with the view
                                   // left at 11, so maxHeight caps what shows.
                                   while (ts > 10f) {
                                       hintBox.textSize = ts
                                       hintBox.measure(
                                           View.MeasureSpec.makeMeasureSpec(
                                               maxw, View.MeasureSpec.AT_MOST
                                           ), View.MeasureSpec.makeMeasureSpec(
                                               0, View.MeasureSpec.UNSPECIFIED
                                           )
                                       )
                                       if (hintBox.measuredHeight <= mostText) break
                                       ts -= 1f
                                   }
                                   hintBox.maxWidth = maxw
                                   hintBox.maxHeight = mostText
                               }
                               hintBox.visibility = View.VISIBLE
                           } else hintBox.visibility = View.GONE
                           // A notice covers the subtitles until there is something to read.
                           val noticeLines = when (Live.state) {
                               Live.State.IDLE -> Triple(
                                   "\u062a\u0631\u062c\u0645\u0647 \u0647\u0646\u0648\u0632 \u0634\u0631\u0648\u0639 \u0646\u0634\u062f\u0647",
                                   "\u062f\u06a9\u0645\u0647\u0654 \u00ab\u0634\u0631\u0648\u0639 \u062a\u0631\u062c\u0645\u0647\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f. \u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u0641\u0627\u0631\u0633\u06cc \u0628\u0627\u0632\u06cc \u0647\u0645\u06cc\u0646\u200c\u062c\u0627\u060c \u0648\u0633\u0637 \u0635\u0641\u062d\u0647\u060c \u0645\u06cc\u200c\u0622\u06cc\u062f.",
                                   true
                               )
                               Live.State.STARTING -> Triple(
                                   "\u062f\u0631 \u062d\u0627\u0644 \u0634\u0631\u0648\u0639 \u062a\u0631\u062c\u0645\u0647\u2026", "\u0686\u0646\u062f \u0644\u062d\u0638\u0647 \u0635\u0628\u0631 \u06a9\u0646\u06cc\u062f.", false
                               )
                               Live.State.CONNECTING -> Triple(
                                   "در حال وصل شدن به PS5…",
                                   "PS5 \u0631\u0648\u0634\u0646 \u0628\u0627\u0634\u062f \u0648 \u06af\u0648\u0634\u06cc \u0648 PS5 \u0628\u0647 \u06cc\u06a9 \u0645\u0648\u062f\u0645 \u0648\u0635\u0644 \u0628\u0627\u0634\u0646\u062f. \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u062a\u0627 \u06cc\u06a9 \u062f\u0642\u06cc\u0642\u0647 \u0637\u0648\u0644 \u0628\u06a9\u0634\u062f.",
                                   false
                               )
                               Live.State.READING -> if (history.isEmpty()) Triple(
                                   "\u0648\u0635\u0644 \u0634\u062f \u2713",
                                   "\u0628\u0627\u0632\u06cc \u0631\u0627 \u0631\u0648\u06cc \u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646 \u0627\u062f\u0627\u0645\u0647 \u062f\u0647\u06cc\u062f. \u0647\u0631 \u0648\u0642\u062a \u0634\u062e\u0635\u06cc\u062a\u200c\u0647\u0627 \u062d\u0631\u0641 \u0628\u0632\u0646\u0646\u062f\u060c \u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u0641\u0627\u0631\u0633\u06cc \u0647\u0645\u06cc\u0646\u200c\u062c\u0627 \u0645\u06cc\u200c\u0622\u06cc\u062f. \u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 (Subtitles) \u0628\u0627\u0632\u06cc \u0628\u0627\u06cc\u062f \u0631\u0648\u0634\u0646 \u0628\u0627\u0634\u062f.",
                                   false
                               ) else null
                               // ENDED shows Live.detail through Setup.explain when present, and a
                               // fixed body otherwise.
                               Live.State.ENDED -> Triple(
                                   "\u062a\u0631\u062c\u0645\u0647 \u0645\u062a\u0648\u0642\u0641 \u0634\u062f",
                                   Live.detail?.let { Setup.explain(it) }
                                       ?: "\u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647\u060c \u00ab\u0634\u0631\u0648\u0639 \u062a\u0631\u062c\u0645\u0647\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f.",
                                   true
                               )
                               // FAILED always explains Live.detail and prefixes an extra line
                               // when tvShowing is true.
                               Live.State.FAILED -> Triple(
                                   "\u0648\u0635\u0644 \u0646\u0634\u062f",
                                   (if (tvShowing) "\u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646 \u0648\u0635\u0644 \u0627\u0633\u062a\u061b \u0648\u0644\u06cc \u06af\u0648\u0634\u06cc \u0628\u0647 PS5 \u0648\u0635\u0644 \u0646\u0634\u062f.\n" else "") +
                                       Setup.explain(Live.detail),
                                   true
                               )
                           }
                           if (noticeLines != null) {
                               noticeTitle.text = noticeLines.first
                               noticeTitle.setTextColor(
                                   if (Live.state == Live.State.FAILED) Color.rgb(
                                       255, 130, 130
                                   ) else Color.WHITE
                               )
                               noticeText.text = noticeLines.second
                               noticeStart.visibility = if (noticeLines.third) View.VISIBLE else View.GONE
                               // The fix button shows for FAILED, and for ENDED only when
                               // Live.detail is set.
                               noticeFix.visibility = if (Live.state == Live.State.FAILED || (Live.state == Live.State.ENDED && Live.detail != null)) View.VISIBLE else View.GONE
                               notice.visibility = View.VISIBLE
                               // INVISIBLE rather than GONE keeps the subtitle area's layout space
                               // while the notice covers it.
                               center.visibility = View.INVISIBLE
                               // Under a notice, the diagnostic line shows only in READING;
                               // without a notice it always shows.
                               diag.visibility = if (Live.state == Live.State.READING) View.VISIBLE else View.GONE
                           } else {
                               notice.visibility = View.GONE
                               center.visibility = View.VISIBLE
                               diag.visibility = View.VISIBLE
                           }
                           // The diagnostic text follows Live.state on every pass, whether or not
                           // it is visible.
                           diag.text = when (Live.state) {
                               Live.State.IDLE -> "ترجمه روشن نیست"
                               Live.State.STARTING -> "در حال شروع…"
                               Live.State.CONNECTING -> "در حال وصل شدن به PS5…"
                               Live.State.READING -> {
                                   // With dubbing on and Dub.noNames set, a warning replaces the
                                   // status. Otherwise, with dubbing on, the Dub.played and
                                   // Dub.named counts are appended.
                                   if (Dub.on && Dub.noNames) {
                                       "دوبله صدا ندارد: در تنظیمات زیرنویس بازی «Speaker Names» را روشن کنید"
                                   } else "وصل است · در حال خواندن" + (if (Dub.on) " · دوبله: ${Dub.played} صدا پخش شد، ${Dub.named} جمله با نام گوینده" else "")
                               }
                               Live.State.ENDED -> "متوقف شد" + (Live.detail?.let { ": ${
                                   Setup.explain(
                                       it
                                   )
                               }" } ?: "")
                               Live.State.FAILED -> Setup.explain(Live.detail)
                           }
                           // FAILED uses a mostly opaque red; every other state uses white at
                           // alpha 80 of 255.
                           diag.setTextColor(if (Live.state == Live.State.FAILED) Color.argb(
                               200, 255, 120, 120
                           ) else Color.argb(80, 255, 255, 255))
                       }
                   }
                   // The repost comes right after the work is handed to panel.h.io, so the 250 ms
                   // is counted from this point.
                   main.postDelayed(this, 250)
               }
           }
