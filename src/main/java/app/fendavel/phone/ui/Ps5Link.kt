/*
 * Builds the linking panel and walks it through three setup steps: looking up the PSN account ID,
 * choosing the console's address, and pairing with a PIN. Once a console is saved, it shows a
 * linked summary instead. Each call to build lays out the panel again from the current fields and
 * SharedPreferences. Callbacks change state and then call redraw, which the owner must answer by
 * calling build again. Discovery, the registration attempt and the PSN request all finish off the
 * main thread, and their results are handed to h.ui before any field is touched. The owner calls
 * close to dispose of whatever is still running.
 */
package app.fendavel.phone.ui

import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import app.fendavel.phone.R
import app.fendavel.phone.ps.Ps5
import app.fendavel.phone.ps.PsConsole
import app.fendavel.phone.ps.Psn
import app.fendavel.phone.ps.chiaki.Chiaki
import app.fendavel.phone.ps.chiaki.DiscoveryHost
import app.fendavel.phone.ps.chiaki.DiscoveryService
import app.fendavel.phone.ps.chiaki.Regist

import java.util.Base64

import org.json.JSONObject

/** The PlayStation Remote Play linking panel: the PSN account step, finding the PlayStation 5
 *  (auto-discovery with manual fallback), entering the pairing PIN, and the linked view
 *  (wake / unlink / stream-quality pick). */
class Ps5Link(private val h: Host, private val redraw: () -> Unit) {
  /**
   * Re-reads h.k on every access rather than caching it.
   */
  private val k: Kit get() = h.k
  /**
   * Holds the registration in progress, so a new attempt or close can dispose of it first.
   */
  private var regist: Regist? = null
  /**
   * Discovery handles returned by Ps5.discover; stop disposes of them and empties the list.
   */
  private var discovery = listOf<DiscoveryService>()
  /**
   * searched stays true after the first search, so later builds don't search again until an unlink
   * resets it.
   */
  private var hosts = listOf<DiscoveryHost>(); private var searching = false; private var searched = false
  private var editingAccount = false; private var editingAddress = false
  /**
   * Set by pinStep on each build so that link reads the current PIN field and message view;
   * linking ignores taps while an attempt is running.
   */
  private var pinInput: EditText? = null; private var linkMsg: TextView? = null; private var linking = false
  /**
   * Ignores repeat taps while a PSN lookup is running; it is cleared when the reply arrives.
   */
  private var psnBusy = false
  private var searchTimeout: Runnable? = null
  /**
   * Stored in the "ps5" preferences and trimmed on write; reads as empty when nothing is saved.
   */
  private var address: String
    get() = h.act.getSharedPreferences("ps5", Context.MODE_PRIVATE).getString("address", "") ?: ""
    set(v) { h.act.getSharedPreferences("ps5", Context.MODE_PRIVATE).edit().putString("address", v.trim()).apply() }
  /**
   * Display name for the chosen console; an empty value is shown as "PS5".
   */
  private var name: String
    get() = h.act.getSharedPreferences("ps5", Context.MODE_PRIVATE).getString("name", "") ?: ""
    set(v) { h.act.getSharedPreferences("ps5", Context.MODE_PRIVATE).edit().putString("name", v).apply() }
  /**
   * Full width, wrapped height, with a top margin converted through k.dp.
   */
  private fun lp(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(top) }
  /**
   * A saved console short-circuits to the linked view unless showSteps forces the setup steps.
   * Otherwise step 1 is always open, step 2 opens once an account is valid, and step 3 opens only
   * when both are valid and neither is being edited.
   */
  fun build(into: LinearLayout) {
    if (!Chiaki.available) {
      into.addView(k.callout(T("PS Remote Play isn't in this build of the app."), k.err), lp(12)); return
    }
    val console = Ps5.saved(h.act)
    // The companion's showSteps flag lets the steps be shown even while a console is saved.
    if (console != null && !showSteps) { linked(into, console); return }   // linked collapses to one calm line
    if (!searched) search()   // first open looks for the PlayStation
    val addressDone = validAddress(address)
    // Guided setup, one step at a time.
    val accountDone = validAccount(Ps5.accountId(h.act))
    into.addView(step(1, "حساب PSN", done = accountDone && !editingAccount, open = true, content = signInStep(accountDone)))
    into.addView(step(2, "پیدا کردن PS5", done = addressDone && !editingAddress, open = accountDone && !editingAccount, content = findStep(addressDone)))
    into.addView(step(3, "کد PS5 (Pair Device)", done = false, open = addressDone && accountDone && !editingAddress && !editingAccount, content = pinStep()))
  }
  /** One step of the setup walkthrough. Open = the active step, outlined; done = marked with a
   *  check; everything else is dimmed and shows no content. */
  private fun step(n: Int, title: String, done: Boolean, open: Boolean, content: View): View {
    // A done step shows a check on the ok colour, the open step uses the sunset fill, and the rest
    // use panel3 with muted text.
    val badge = k.text(if (done) "✓" else "$n", k.base, if (done || open) Color.WHITE else k.muted, k.bold).apply {
      gravity = Gravity.CENTER; background = if (done) k.round(k.ok, 999) else if (open) k.sunset(999) else k.round(k.panel3, 999)
      layoutParams = LinearLayout.LayoutParams(k.dp(30), k.dp(30))
    }
    val head = k.row(arrayOf<View>(badge, k.grow(k.text(title, k.base + 1f, if (done || open) k.text else k.muted, k.bold))), 12)
    val card = k.card(14, head).apply { layoutParams = lp(12) }
    // Dimmed steps return without their content, so the view built for them is discarded.
    if (!open && !done) { card.alpha = 0.6f; return card }
    card.addView(content, LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(10) })
    // Only the active, unfinished step gets the accent outline.
    if (open && !done) card.background = k.round(k.panel, 14, k.accentUi, 1.5)
    return card
  }
  /** Step 2. Collapsed → the chosen PS5 as one calm line (Change reopens it); expanded →
   *  scan-to-select with a typed-address fallback. */
  private fun findStep(addressDone: Boolean): View {
    val body = k.column()
    // With a valid address and no edit in progress, the step collapses to the chosen console and a
    // Change link.
    if (addressDone && !editingAddress) {
      body.addView(k.row(arrayOf(
        k.icon(R.drawable.ic_source, k.ok, 20),
        k.grow(k.column(
          k.text(name.ifEmpty { "PS5" }, k.base, k.text, k.bold),
          k.muted(address, true).apply { textDirection = View.TEXT_DIRECTION_LTR; textAlignment = View.TEXT_ALIGNMENT_VIEW_START })),
        k.link(T("Change")) { editingAddress = true; redraw() }), 10))
      return body
    }
    body.addView(k.muted(T("The PS5 must be on (or in rest mode) and on the same network as this phone."), true))
    if (searching) body.addView(k.row(arrayOf(
      ProgressBar(h.act).apply { layoutParams = LinearLayout.LayoutParams(k.dp(20), k.dp(20)) },
      k.muted(T("Looking for PlayStation consoles…"), true)), 10).apply { layoutParams = lp(10) })
    // Hosts that report no address are skipped, because choosing them would leave nothing to
    // store.
    hosts.forEach { host ->
      val a = host.hostAddr ?: return@forEach; val resting = host.state == DiscoveryHost.State.STANDBY
      body.addView(k.row(arrayOf(
        k.icon(R.drawable.ic_source, k.accentUi, 22),
        k.grow(k.column(
          k.text(host.hostName ?: "PS5", k.base, k.text, k.bold),
          k.muted("$a · " + T(if (resting) "rest mode" else "on"), true).apply { textAlignment = View.TEXT_ALIGNMENT_VIEW_START })),
        k.button(T("Choose"), true) {
          // Writing address and name persists both to preferences before the redraw.
          address = a; name = host.hostName ?: "PS5"; editingAddress = false; redraw()
        }), 10).apply {
        background = k.round(k.panel2, 12, k.line); setPadding(k.dp(12), k.dp(8), k.dp(8), k.dp(8))
        layoutParams = lp(8)
      })
    }
    // The callout appears only after a finished search found nothing, never while it is still
    // running.
    if (!searching && hosts.isEmpty()) body.addView(k.callout(T("No PS5 found yet. Is it on, with Remote Play allowed (Settings › System › Remote Play)? You can also type its address below.")).apply { layoutParams = lp(10) })
    if (!searching) body.addView(k.link(T("Search again")) { search() })
    // Manual fallback: type the console's address.
    val addressInput = k.input(address, "192.168.1.20", ltr = true) { }
    body.addView(k.field(T("Or type its address"), addressInput,
      T("On the PS5: Settings › Network › Connection Status › View Connection Status, IPv4 address.")))
    body.addView(k.button(T("Use this address")) {
      val v = addressInput.text.toString().trim()
      if (!validAddress(v)) { Toast.makeText(h.act, T("That isn't an address like 192.168.1.20."), Toast.LENGTH_LONG).show(); return@button }
      // The name is taken from a discovered host with the same address; otherwise it is cleared,
      // so the collapsed line shows "PS5".
      address = v; name = hosts.firstOrNull { it.hostAddr == v }?.hostName ?: ""; editingAddress = false; redraw()
    }.apply { layoutParams = lp(10) })
    return body
  }
  /** One-button discovery; auto-stops the moment a console answers, or after 8 seconds. */
  private fun search() {
    // Stops any earlier discovery and clears old results before starting a new scan.
    searched = true; stop(); searching = true; hosts = listOf()
    // Results come back through h.ui; the first non-empty list ends the search early.
    discovery = Ps5.discover { found -> h.ui {
      hosts = found
      if (found.isNotEmpty()) { searching = false; stop() }
      redraw()
    } }
    // After 8000 ms this only acts if the search is still running, so an early finish makes it a
    // no-op.
    h.act.window.decorView.removeCallbacks(searchTimeout)
    val timeout = Runnable { if (searching) { searching = false; stop(); redraw() } }
    searchTimeout = timeout
    h.act.window.decorView.postDelayed(timeout, 8000)
  }
  /** Step 1: look up the account ID of the PSN ID the user types. */
  private fun signInStep(done: Boolean): View {
    val body = k.column()
    // Once an account ID is valid, the step collapses to a confirmation line with the ID and a
    // Change link.
    if (done && !editingAccount) {
      body.addView(k.row(arrayOf(
        k.icon(R.drawable.ic_check, k.ok, 20),
        k.grow(k.column(
          k.text(T("Signed in: the account ID is ready"), k.base, k.text, k.bold),
          k.muted(Ps5.accountId(h.act), true).apply { textDirection = View.TEXT_DIRECTION_LTR; textAlignment = View.TEXT_ALIGNMENT_VIEW_START })),
        k.link(T("Change")) { editingAccount = true; redraw() }), 10))
      return body
    }
    body.addView(k.callout(
      "آیدی PSN «حساب دوم» را بنویسید: یک حساب رایگان جدا که فقط برای این برنامه روی PS5 ساخته‌اید (راهنما › قدم ۱). با حسابی که با آن بازی می‌کنید وصل نشوید، وگرنه دستهٔ PS5 قطع می‌شود. رمز لازم نیست و VPN هم نمی‌خواهد.",
      k.warn))
    val idInput = k.input("", "مثلاً Ali_Gamer98", ltr = true) { }
    val hint = k.muted("", true)
    body.addView(k.field("آیدی PSN", idInput))
    body.addView(k.button("پیدا کردن حساب", true) {
      val online = idInput.text.toString().trim()
      // Anything shorter than three characters is refused before any request is made.
      if (online.length < 3) { hint.text = "آیدی PSN را بنویسید."; return@button }
      if (psnBusy) return@button
      psnBusy = true; hint.text = "در حال جستجو در PSN… (گاهی تا یک دقیقه طول می‌کشد؛ صبر کنید)"
      // Status 401 logs out; 200 with a non-empty account_id saves it. Any other reply shows the
      // server's message, or else text chosen by status: 0, -1, or a generic "not found" with the
      // code.
      Api.post(h.act, "psn", JSONObject().put("online_id", online), 75000) { st, j ->
        psnBusy = false
        if (st == 401) { Gamefa.logout(h.act); return@post }
        val id = j?.optString("account_id") ?: ""
        if (st == 200 && id.isNotEmpty()) {
          try {
            // Psn.accountIdOf can throw; the catch below shows the exception message in the hint
            // instead of saving.
            Ps5.saveAccountId(h.act, Psn.accountIdOf(id))
            // hold the name so the page can say whose account is ready.
            h.act.getSharedPreferences("ps5", Context.MODE_PRIVATE).edit().putString("online_id", j?.optString("online_id")?.ifEmpty { online } ?: online).apply()
            editingAccount = false
            Toast.makeText(h.act, "حساب ${j?.optString("online_id")?.ifEmpty { online } ?: online} پیدا شد ✓", Toast.LENGTH_LONG).show()
            redraw()
          } catch (e: Exception) { hint.text = "شمارهٔ حساب درست نبود: ${e.message ?: ""}" }
        } else hint.text = j?.optString("message")?.takeIf { it.isNotEmpty() }
          ?: when (st) {
            Api.NO_NET -> Api.failText(Api.NO_NET)
            Api.LATE -> "جواب سونی دیر آمد (اینترنت شما وصل است). یک دقیقه بعد دوباره «پیدا کردن حساب» را بزنید."
            else -> "پیدا نشد (کد $st)."
          }
      }
    }.apply { layoutParams = lp(8) })
    // The hint starts empty and is filled only by the button's callback.
    hint.setPadding(0, k.dp(6), 0, 0)
    body.addView(hint)
    return body
  }
  /** Step 3: the 8-digit PIN the PS5 shows under Pair Device. */
  private fun pinStep(): View {
    val body = k.column()
    body.addView(k.muted(T("On the PS5: Settings › System › Remote Play › Pair Device. It shows an 8-digit PIN, for about 5 minutes."), true))
    // The LengthFilter stops typing after 8 characters; link still strips anything that isn't a
    // digit.
    val pin = k.input("", "0000 0000", mono = true, ltr = true) {}.apply {
      textSize = k.base + 12f; letterSpacing = 0.3f; gravity = Gravity.CENTER
      typeface = k.bold
      filters = arrayOf(InputFilter.LengthFilter(8))
    }
    pinInput = pin
    body.addView(pin, LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(10) })
    val msg = k.text("", k.base - 0.5f, k.muted).apply { setPadding(0, k.dp(8), 0, 0) }
    linkMsg = msg
    body.addView(msg)
    body.addView(k.button(T("Link"), true) { link() }.apply { layoutParams = lp(8) })
    return body
  }
  private fun link() {
    if (linking) return
    // Non-digits are dropped, so a pasted "1234 5678" becomes "12345678".
    val pin = pinInput?.text?.toString()?.filter { it.isDigit() } ?: ""
    val msg = linkMsg ?: return
    // Exactly 8 digits are required; shorter input stops here without starting a registration.
    if (pin.length != 8) { msg.text = T("The PIN has 8 digits."); msg.setTextColor(k.err); return }
    linking = true; msg.text = T("Linking…"); msg.setTextColor(k.muted)
    regist?.dispose()
    // Eight digits are at most 99999999, which fits in an Int. Leading zeros are lost in the
    // number: "01234567" is passed as 1234567.
    regist = Ps5.register(address, Ps5.accountId(h.act), pin.toInt(), { Log.i("Regist", it) }) { result, console ->
      h.ui {
        linking = false
        // On success the console is saved and the redraw turns the panel into the linked view.
        if (console != null) { Ps5.save(h.act, console); redraw() }
        else { msg.text = refusedText(result); msg.setTextColor(k.err) }
      }
    }
    // A null from Ps5.register means nothing was started and no callback will come, so linking is
    // cleared here.
    if (regist == null) {   // couldn't even start
      linking = false; msg.text = refusedText(); msg.setTextColor(k.err)
    }
  }
  /** What to tell the user when the PS5 did not accept the link. */
  private fun refusedText(result: Ps5.LinkResult = Ps5.LinkResult.FAILED): String = when (result) {
    // NOT_FOUND and SCREEN_CLOSED get a checklist of network and pairing-screen steps; every other
    // result gets the account and PIN guidance.
    Ps5.LinkResult.NOT_FOUND, Ps5.LinkResult.SCREEN_CLOSED ->
      "PS5 جواب نداد. این‌ها را بررسی کنید:\n" +
      "۱) صفحهٔ کد (Pair Device) روی PS5 باز بماند تا وصل شود؛ اگر بسته شد یا ۵ دقیقه گذشت، دوباره بازش کنید و عدد تازه را بنویسید.\n" +
      "۲) گوشی و PS5 به یک مودم وصل باشند (نه «شبکهٔ مهمان») و VPN گوشی خاموش باشد.\n" +
      "۳) اگر باز نشد، مودم و PS5 را یک بار خاموش و روشن کنید."
    else -> {
      // Reads the online ID stored after a successful PSN lookup; an empty value counts as
      // missing.
      val me = h.act.getSharedPreferences("ps5", Context.MODE_PRIVATE).getString("online_id", "")
        ?.takeIf { it.isNotEmpty() }
      // The saved online ID is wrapped in left-to-right isolates inside the Persian text.
      val acct = if (me != null) "حساب دوم (\u2066${me}\u2069)" else "حساب دوم"
      "PS5 قبول نکرد. یکی از این دو است:\n" +
      "۱) کد عوض شده: در PS5 دوباره Pair Device را بزنید و عدد تازه را فوری بنویسید.\n" +
      "۲) اگر روی تلویزیون CE-110032-7 یا Something went wrong آمد: Pair Device را باید با $acct در PS5 بزنید، نه حسابی که با آن بازی می‌کنید. در PS5: عکس پروفایل › Switch User › $acct؛ برای همین حساب Settings › System › Remote Play را روشن کنید؛ بعد Pair Device.\n" +
      "اتصال (وای‌فای یا هات‌اسپات) مشکلی ندارد: PS5 پیدا شده است."
    }
  }

  /**
   * Shows the saved console with Wake and Unlink actions, plus the stream quality choice stored in
   * h.cfg.
   */
  private fun linked(into: LinearLayout, c: PsConsole) {
    // The linked state reads as one confirmed glance: a tinted badge, the name + confirmation.
    val badge = k.icon(R.drawable.ic_source, k.ok, 26).apply { background = k.round(0x2228C08A, 12); setPadding(k.dp(10), k.dp(10), k.dp(10), k.dp(10)); layoutParams = LinearLayout.LayoutParams(k.dp(48), k.dp(48)); scaleType = ImageView.ScaleType.CENTER }
    into.addView(k.card(14,
      k.row(arrayOf<View>(badge, k.grow(k.column(
        k.text(c.nickname.ifEmpty { "PS5" }, k.base + 1.5f, k.text, k.bold),
        k.text("✓ ${T("Linked")} · ${c.host}", k.base - 1f, k.ok, k.bold).apply { textAlignment = View.TEXT_ALIGNMENT_VIEW_START }))), 12),
      k.muted(T("Start translating connects to it with Remote Play. If it is in rest mode, Wake turns it on."), true).apply { setPadding(0, k.dp(10), 0, 0) },
      k.row(arrayOf(k.grow(k.button(T("Wake the PS5")) { Ps5.wakeup(c); Toast.makeText(h.act, T("Waking {name}…", "name" to c.nickname.ifEmpty { "PS5" }), Toast.LENGTH_SHORT).show() }),
        k.grow(k.button(T("Unlink"), destructive = true) {
        // Unlinking costs a fresh PIN, so confirm it first.
        k.ask(T("Unlink {name}? To use it again, link it with a new PIN.", "name" to c.nickname.ifEmpty { "PS5" }), T("Unlink")) {
          // Clearing the saved console and resetting searched makes the next build show the steps
          // and scan again.
          Ps5.save(h.act, null); searched = false; redraw()
        }
      }))).apply { layoutParams = lp(12) }).apply { layoutParams = lp(12) })
    // The value is stored as a number; any stored value other than 720 is shown as 1080.
    into.addView(k.field(T("Stream quality"), k.select(
      listOf("1080" to "1080p", "720" to "720p"),
      if (h.cfg.num("ps5_resolution").toInt() == 720) "720" else "1080") { h.cfg.put("ps5_resolution", it.toInt()) },
      T("1080p reads small text best; 720p for a slower home network.")))
  }
  /**
   * Disposes of every discovery handle so no late result reaches this panel.
   */
  private fun stop() { discovery.forEach { it.dispose() }; discovery = listOf() }
  /**
   * Ends both discovery and any registration still running; the owner calls it when the panel goes
   * away.
   */
  fun close() { stop(); regist?.dispose(); h.act.window.decorView.removeCallbacks(searchTimeout); searchTimeout = null }

  companion object {
    /**
     * Volatile, so a write from another thread is seen by the next build.
     */
    @Volatile var showSteps = false
    /** Set while the PSN sign-in is open in the browser; PsnReturnActivity clears it on the way back. */
    @Volatile var waitingBrowser = false
    /** A dotted IPv4 address whose four parts are each at most 255. */
    fun validAddress(a: String): Boolean = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""").matchEntire(a.trim())?.groupValues?.drop(1)?.all { it.toInt() <= 255 } == true
    /** A PSN account ID is 8 bytes, base64-encoded. */
    fun validAccount(a: String): Boolean = try { Base64.getDecoder().decode(a.trim()).size == 8 } catch (_: IllegalArgumentException) { false }
  }
}
