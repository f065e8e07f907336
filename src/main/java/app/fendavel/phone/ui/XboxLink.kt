/*
 * Builds the Xbox part of a settings screen into a LinearLayout and holds the state of two
 * background flows: a device-code sign-in and a console lookup. build reads Prefs to show either
 * the web-player guide or two numbered steps. Every action sets a flag, stores a preference or
 * starts work on h.io, then calls redraw. The fields outlive each build, so each new layout shows
 * where both flows stand. Background results are applied only inside h.ui, except that the sign-in
 * wait reads code and cancelled from the io thread.
 */
package app.fendavel.phone.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.fendavel.core.XboxException
import app.fendavel.phone.Prefs
import app.fendavel.phone.R
import app.fendavel.phone.read.StreamOptions
import app.fendavel.phone.read.XboxAuto
import app.fendavel.phone.run.Live
import app.fendavel.phone.run.TranslateService
import app.fendavel.phone.xbox.XboxActivity
import app.fendavel.phone.xbox.XboxAuth
import app.fendavel.phone.xbox.XboxConsole

/**
 * Xbox setup: which player the app uses, then (for the app's own player) signing in to
 * Microsoft and choosing the console, as numbered steps.
 */
class XboxLink(private val h: Host, private val redraw: () -> Unit) {

    /**
     * True while a code request is in flight. It keeps getCode from running twice and changes the
     * button label.
     */
    private var asking = false
    /**
     * Set by Change so step 2 lists consoles even though one is saved. Saving a console clears it.
     */
    private var choosing = false
    /**
     * True while listConsoles is fetching. It blocks a second fetch and takes priority over any
     * stale error or list when drawing.
     */
    private var listing = false
    /**
     * Null means not fetched yet and an empty list means fetched but none found; consoleStep draws
     * the two differently. Sign-out resets it to null so a later account never sees the old list.
     */
    private var consoles: List<XboxConsole>? = null
    private var listError: String? = null
    private var codeError: String? = null
    /**
     * Non-null while the user should enter the code. It also identifies the running wait: getCode
     * compares it with its own value, so clearing or replacing it ends that wait and drops its
     * result.
     */
    @Volatile private var code: XboxAuth.DeviceCode? = null
    /**
     * Volatile because the wait predicate reads it on the io thread while Cancel and close set it
     * on the UI thread.
     */
    @Volatile private var cancelled = false

    private val k get() = h.k

    /** Full width, wrapped height, with the given top margin in dp. */
    private fun lp(top: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = k.dp(top)
        }

    fun build(into: LinearLayout) {
        val prefs = Prefs(h.act)
        into.addView(k.label(T("Xbox player")).apply { setPadding(0, k.dp(14), 0, k.dp(2)) })
        into.addView(clientChoice(
            false, T("VI Translator's player (recommended)"),
            T("Sign in with a code and choose the console once. The phone's screen can be off."),
            !prefs.xboxWebPlayer,
        ))
        into.addView(clientChoice(
            true, T("Microsoft's web player"),
            T("xbox.com's own player in the app: sign in and choose the console there. The phone's screen stays on."),
            prefs.xboxWebPlayer,
        ))
        // The web player has its own guide, so the numbered steps and the quality choice are
        // skipped.
        if (prefs.xboxWebPlayer) { webPlayer(into); return }

        val signedIn = XboxAuth.signedIn(h.act)
        val saved = XboxConsole.saved(h.act)

        into.addView(step(1, T("Sign in to Microsoft"), done = signedIn, open = true, signInStep(signedIn)))
        // Step 2 opens only after sign-in. It counts as done only with a saved console and no
        // Change in progress, so tapping Change marks it pending again.
        into.addView(step(2, T("Choose your Xbox"), done = signedIn && saved != null && !choosing, open = signedIn,
            consoleStep(saved)))

        // The stream resolution asked for; the chosen key is stored as a number.
        into.addView(k.field(
            T("Stream quality"),
            k.select(listOf(
                "1" to "${T("Automatic")} (${XboxAuto.height(h.act)}p)",
                "1080" to "1080p", "720" to "720p",
            ), StreamOptions.xboxChoice(h.cfg.c).toString()) {
                // The key is stored as an int: Automatic is "1" and is stored as 1, and "720" is
                // stored as 720.
                h.cfg.put("xbox_resolution", it.toInt())
                redraw()
            },
            T("1080p reads small text best; 720p for a slower home network."),
        ).apply { layoutParams = lp(12) })

        into.addView(k.label(T("On the Xbox, once")).apply { setPadding(0, k.dp(14), 0, k.dp(4)) })
        into.addView(k.muted("1. " + T("Settings › Devices & connections › Remote features: turn on Enable remote features.")))
        into.addView(k.muted("2. " + T("Settings › General › Power options: choose Sleep, so the player can wake the console.")))
        into.addView(k.muted("3. " + T("Sign in on the Xbox with the same Microsoft account as in the player.")))
        into.addView(k.callout(
            T("The phone streams the Xbox's picture only to read it (no sound, no controller: keep playing with your controller on the Xbox). The phone's screen can be off.")
        ).apply { layoutParams = lp(12) })
    }

    /** One of the two players, as a choice rather than a switch: it changes what there is to do next. */
    private fun clientChoice(web: Boolean, name: String, about: String, on: Boolean): View =
        k.column(
            k.row(k.grow(k.text(name, k.base, k.text, k.bold)), k.icon(R.drawable.ic_check, if (on) k.accentUi else 0, 18), gap = 10),
            k.muted(about, wrap = true).apply { setPadding(0, k.dp(4), 0, 0) },
        ).apply {
            // The selected player gets the accent fill and a thicker accent border; the other gets
            // the plain panel and line.
            background = k.round(if (on) k.accentSoft else k.panel, 14, if (on) k.accentUi else k.line, if (on) 1.5 else 1)
            setPadding(k.dp(14), k.dp(10), k.dp(14), k.dp(10))
            layoutParams = lp(8)
            setOnClickListener {
                val p = Prefs(h.act)
                // Tapping the player already chosen does nothing, so a running session is not
                // stopped for nothing.
                if (p.xboxWebPlayer == web) return@setOnClickListener
                // A session that is starting, connecting or reading is stopped before the player
                // changes; any other state is left as it is.
                if (Live.state in listOf(Live.State.STARTING, Live.State.CONNECTING, Live.State.READING)) TranslateService.stop(h.act)
                p.xboxWebPlayer = web
                redraw()
            }
        }

    /** One numbered step — and a step can be seen but not yet be available. */
    private fun step(n: Int, title: String, done: Boolean, open: Boolean, content: View): View {
        // A finished step shows a check instead of its number; steps that are neither done nor
        // open get muted colours.
        val badge = k.text(if (done) "✓" else n.toString(), k.base - 1f, if (done || open) Color.WHITE else k.muted, k.bold).apply {
            gravity = Gravity.CENTER
            background = k.round(if (done) k.ok else if (open) k.accentUi else k.panel2, 12)
            layoutParams = LinearLayout.LayoutParams(k.dp(24), k.dp(24))
        }
        val head = k.row(badge, k.grow(k.text(title, k.base + 0.5f, if (open) k.text else k.muted, k.bold)), gap = 10)
        val box = k.column(head)
        // The content view is always built by the caller but only attached when the step is open,
        // indented past the badge.
        if (open) { content.setPadding(k.dp(34), k.dp(6), 0, 0); box.addView(content) }
        // Only a step that is open and not yet done gets the accent border.
        box.background = k.round(k.panel, 22, if (open && !done) k.accentUi else k.line, if (open && !done) 1.5 else 1)
        box.setPadding(k.dp(16), k.dp(14), k.dp(16), k.dp(14))
        box.layoutParams = lp(10)
        return box
    }

    // ----- step 1 -----

    private fun signInStep(signedIn: Boolean): View {
        val box = k.column()
        if (signedIn) {
            box.addView(k.row(
                k.grow(k.text(T("Signed in to Microsoft."), k.base, k.text)),
                k.link(T("Sign out")) {
                    k.ask(T("Sign out of Microsoft for the Xbox?"), T("Sign out")) {
                        // Clearing consoles after sign-out makes step 2 fetch afresh for whichever
                        // account signs in next.
                        XboxAuth.signOut(h.act); consoles = null; redraw()
                    }
                },
                gap = 10,
            ))
            return box
        }
        // Read once into a local because code is volatile and can change between uses. Null here
        // means no code pending, so the request button shows.
        val current = code
        if (current == null) {
            box.addView(k.muted(T("You'll get a short code to enter at microsoft.com/link, on this phone or any other device. No password is typed in this app.")))
            // After a failed sign-in, the message comes with a way to switch to the web player.
            codeError?.let { box.addView(k.callout(it, k.warn).apply { layoutParams = lp(8) }); box.addView(useWeb()) }
            box.addView(k.button(
                if (asking) "در حال گرفتن کد از مایکروسافت…" else T("Get a sign-in code"), filled = true,
                onClick = { getCode() },
            ).apply { layoutParams = lp(10) })
            return box
        }
        box.addView(k.muted(
            T("Go to {url} and enter this code, then sign in with the Microsoft account of your Xbox:",
                "url" to current.verificationUri.removePrefix("https://")),
        ))
        box.addView(k.text(current.userCode, k.base + 12f, k.text, k.bold).apply {
            gravity = Gravity.CENTER
            // A code is characters, not prose: read left to right even inside RTL UI text.
            textDirection = View.TEXT_DIRECTION_LTR
            letterSpacing = 0.12f
            setPadding(0, k.dp(10), 0, k.dp(10))
            setTextIsSelectable(true)
        })
        // Open copies the code first so it can be pasted on the page. If no activity can open the
        // link, the failure is ignored and the code stays on the clipboard.
        box.addView(k.row(
            k.grow(k.button(T("Open microsoft.com/link"), filled = true, onClick = {
                copy(current.userCode)
                try { h.act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(current.verificationUri))) } catch (_: Exception) {}
            })),
            k.button(T("Copy code"), onClick = { copy(current.userCode) }),
            gap = 8,
        ))
        box.addView(k.muted(T("Waiting for you to sign in…"), wrap = true).apply { setPadding(0, k.dp(8), 0, 0) })
        // Either change ends the wait: the predicate sees cancelled, and the later result is
        // dropped because code no longer matches.
        box.addView(k.link(T("Cancel")) { cancelled = true; code = null; redraw() })
        return box
    }

    private fun copy(text: String) {
        h.act.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("code", text))
    }

    /** A button that switches to Microsoft's web player instead. */
    private fun useWeb(): View =
        k.button("\u0628\u0647\u200c\u062c\u0627\u06cc\u0634: \u0648\u0631\u0648\u062f \u0628\u0627 \u067e\u062e\u0634\u200c\u06a9\u0646\u0646\u062f\u0647\u0654 \u0648\u0628 \u0645\u0627\u06cc\u06a9\u0631\u0648\u0633\u0627\u0641\u062a", onClick = {
            Prefs(h.act).xboxWebPlayer = true
            redraw()
        }).apply { layoutParams = lp(8) }

    /**
     * Turns a failure into a message the user can act on: a network error reads as a network
     * error, not as a problem with the Xbox or the account.
     */
    private fun why(e: Throwable): String {
        // Logs the exception class and message before choosing what the user sees.
        Log.w("XboxLink", "xbox: ${e.javaClass.simpleName} ${e.message.orEmpty()}")
        // A refused sign-in gets its own fixed message before any reason text is examined.
        if (e is XboxException.SignInRefused) {
            return "مایکروسافت ورود این حساب به Remote Play را قبول نکرد. با همان حسابی وارد شوید که روی ایکس‌باکس است؛ یک بار «خروج» را بزنید و دوباره وارد شوید."
        }
        // Failed carries its own reason; any other exception falls back to its message, or to
        // empty when there is none.
        val raw = when (e) { is XboxException.Failed -> e.reason; else -> e.message.orEmpty() }
        val reason = raw.lowercase()
        return when {
            reason.isBlank() -> "مایکروسافت جواب درستی نداد (${e.javaClass.simpleName}). چند دقیقهٔ دیگر دوباره امتحان کنید."
            // Matching is done on lowercase text. For example, "connect timed out" contains "timed
            // out" and "Network error" starts with "network" once lowercased, so both get the
            // connection message.
            reason.startsWith("network") || reason.contains("timed out") ||
            reason.contains("timeout") || reason.contains("unable to resolve") ->
                "گوشی به سرور مایکروسافت نرسید. اینترنت گوشی را بررسی کنید؛ اگر بازی آنلاین ایکس‌باکس هم در شبکهٔ شما فقط با DNS یا VPN کار می‌کند، همان را روی مودم یا گوشی روشن کنید و دوباره بزنید."
            else -> T(raw)
        }
    }

    private fun getCode() {
        // Ignores taps while a request is already running.
        if (asking) return
        // Resetting cancelled means an earlier Cancel or close does not end this new wait.
        asking = true; codeError = null; cancelled = false; redraw()
        h.io {
            var mine: XboxAuth.DeviceCode? = null
            try {
                // Network call, made on the io thread.
                val fresh = XboxAuth.requestCode()
                mine = fresh
                // The code is shown before the wait starts, so the user can act while polling goes
                // on.
                h.ui { asking = false; code = fresh; redraw() }
                // The predicate turns true once the user cancels, close runs, or a newer code
                // replaces this one.
                val result = XboxAuth.waitForSignIn(h.act, fresh) { cancelled || code != fresh }
                h.ui {
                    if (code != fresh) return@ui    // cancelled or replaced
                    // Clearing code returns step 1 to its no-code state; a Failed result leaves a
                    // message there.
                    code = null
                    if (result is XboxAuth.SignIn.Failed) codeError = signInError(result.reason)
                    redraw()
                    // After a successful sign-in, consoles are fetched at once; with a single
                    // console this also saves it.
                    if (result == XboxAuth.SignIn.Done) listConsoles()
                }
            } catch (e: Throwable) {
                // Failures from the request or the wait land here; asking is reset so the button
                // works again.
                h.ui {
                    asking = false
                    if (mine == null || code == mine) { code = null; codeError = why(e) }
                    redraw()
                }
            }
        }
    }

    /** Said to someone who can act on it: what failed, and what to do next. */
    private fun signInError(reason: String): String = when (reason) {
        "authorization_declined", "access_denied" -> T("The sign-in was declined. Get a new code.")
        "expired_token" -> T("The code expired. Get a new code.")
        else -> T("Microsoft refused the sign-in: {reason}. Get a new code.", "reason" to reason)
    }

    // ----- step 2 -----

    private fun consoleStep(saved: XboxConsole?): View {
        val box = k.column()
        // A saved console is shown alone unless the user tapped Change.
        if (saved != null && !choosing) {
            box.addView(k.row(
                k.icon(R.drawable.ic_tv, k.ok, 20),
                k.grow(k.text(saved.name.ifEmpty { saved.serverId }, k.base, k.text, k.bold)),
                k.link(T("Change")) { choosing = true; if (consoles == null) listConsoles(); redraw() },
                gap = 10,
            ))
            return box
        }
        // Snapshot of the list so this build draws one consistent version.
        val found = consoles
        if (listing) {
            box.addView(k.muted(T("Looking for your consoles…")))
        } else if (listError != null) {
            box.addView(k.callout(listError ?: "", k.warn))
            box.addView(useWeb())
        } else if (found != null) {
            // An empty result gets a warning, while null (never fetched) draws nothing here.
            if (found.isEmpty()) {
                box.addView(k.callout(
                    T("No Xbox on this Microsoft account allows Remote Play. Turn on remote features on the Xbox (below), then look again."),
                    k.warn,
                ))
            } else {
                // Each row saves its console on tap and closes the choosing state.
                for (c in found) {
                    box.addView(k.row(
                        k.icon(R.drawable.ic_tv, k.muted, 20),
                        k.grow(k.column(
                            k.text(c.name.ifEmpty { c.serverId }, k.base, k.text, k.bold),
                            k.muted(listOf(c.type, c.powerState).filter { it.isNotEmpty() }.joinToString(" · "), wrap = true),
                        )),
                        k.button(T("Use this one"), filled = true, onClick = {
                            XboxConsole.save(h.act, c)
                            choosing = false
                            redraw()
                        }),
                        gap = 10,
                    ).apply { layoutParams = lp(8) })
                }
            }
        }
        // "Find my consoles" appears only before any fetch has started; otherwise it reads "Look
        // again".
        box.addView(k.link(if (found == null && !listing) T("Find my consoles") else T("Look again")) { listConsoles() }
            .apply { layoutParams = lp(8) })
        return box
    }

    private fun listConsoles() {
        // Ignores a second request while one is running.
        if (listing) return
        // Any earlier error is cleared so the next draw shows the searching message.
        listing = true; listError = null; redraw()
        h.io {
            val result = try {
                // Wrapped in Result so the UI block handles success and failure in one place.
                Result.success(XboxAuth.account(h.act).consoles().map { XboxConsole.of(it) })
            } catch (e: Throwable) {
                Result.failure(e)
            }
            h.ui {
                listing = false
                result.onSuccess {
                    consoles = it
                    // With a single console there is nothing to choose: save it.
                    if (it.size == 1 && XboxConsole.saved(h.act) == null) {
                        XboxConsole.save(h.act, it[0]); choosing = false
                    }
                }
                result.onFailure {
                    // A SignedOut failure also clears the stored sign-in, so step 1 asks again on
                    // the next draw.
                    listError = if (it is XboxException.SignedOut) {
                        XboxAuth.signOut(h.act)
                        T("Signed out of Microsoft. Sign in again.")
                    } else {
                        // A Throwable that is not an Exception is wrapped so why can still read
                        // its message.
                        T("Couldn't get your consoles: {error}", "error" to why(it as? Exception ?: Exception(it)))
                    }
                }
                redraw()
            }
        }
    }

    // ----- the Microsoft web player -----

    private fun webPlayer(into: LinearLayout) {
        // Sign-in state comes from XboxActivity here, not from XboxAuth, which only serves the
        // app's own player.
        val signedIn = XboxActivity.signedIn()
        into.addView(k.callout(
            if (signedIn) T("Signed in to Microsoft in the Xbox player.") else T("Not signed in to the Xbox player yet."),
            if (signedIn) k.ok else null,
        ).apply { layoutParams = lp(12) })
        into.addView(k.muted(
            T("Open the player, sign in with your Microsoft account and choose your Xbox under Remote play. The sign-in stays in the app: next time, Start translating goes straight to the game."),
        ).apply { layoutParams = lp(10) })
        into.addView(k.row(
            k.grow(k.button(T("Open the Xbox player"), filled = true, iconRes = R.drawable.ic_tv, onClick = {
                XboxActivity.openForSetup(h.act)
            })),
            gap = 8,
        ).apply { layoutParams = lp(12) })
        // The sign-out link appears only when the web player reports a sign-in.
        if (signedIn) into.addView(k.link(T("Sign out of Microsoft")) {
            k.ask(T("Sign out of Microsoft in the Xbox player?"), T("Sign out")) { XboxActivity.signOut(); redraw() }
        })
        into.addView(k.callout(
            T("While translating, the app copies the player's picture to read it. If the copies come out black on your phone, the player offers to capture the screen instead (Android asks you to allow it)."),
        ).apply { layoutParams = lp(12) })
    }

    /**
     * Ends a pending sign-in wait the same way Cancel does, but without redrawing.
     */
    fun close() { cancelled = true; code = null }
}
