/*
 * Turns login failures into user-facing strings. HTTP failures go through http, which picks a
 * server-supplied text or a status-based text and then appends the code. Transport failures go
 * through transport, which first honours the caller's offline flag and then scans the exception's
 * cause chain for the most specific match. The constants are reused by transport and can also be
 * shown directly by callers.
 */
package app.fendavel.phone.ui

import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Human Persian messages for login failures: DNS, connect, timeout, TLS and
 * HTTP errors. Pure mapping without Android dependencies.
 */
object LoginErrors {
    const val dns = "نشانی سایت گیمفا پیدا نشد (DNS). با شبکهٔ دیگری امتحان کنید."
    const val connect = "اتصال به سایت گیمفا برقرار نشد. با شبکهٔ دیگری امتحان کنید."
    const val timeout = "مهلت ارتباط با سایت گیمفا تمام شد. کمی بعد دوباره امتحان کنید."
    const val tls = "ارتباط امن با سایت گیمفا برقرار نشد (TLS)."
    const val offline = "گوشی اکنون به شبکه‌ای وصل نیست. وای‌فای یا دادهٔ همراه را روشن کنید."
    const val invalid = "پاسخ سایت برای ادامهٔ ورود قابل خواندن نبود. کمی بعد دوباره امتحان کنید."

    /** HTTP error → human message, appending the status code for support. */
    fun http(status: Int, serverMessage: String = ""): String {
        // A non-blank server message wins over every status branch, so http(401, "x") yields "x
        // (HTTP 401)". Branch order also matters: 504 is matched before the 500..599 range would
        // catch it.
        val base = when {
            serverMessage.isNotBlank() -> serverMessage
            status == 401 -> "سایت اطلاعات ورود را نپذیرفت."
            status == 403 -> "سایت اجازهٔ این درخواست ورود را نداد."
            status == 429 -> "تعداد درخواست‌های ورود از حد مجاز گذشته است. کمی بعد دوباره امتحان کنید."
            status == 408 || status == 504 -> "مهلت ارتباط با سایت گیمفا تمام شد. کمی بعد دوباره امتحان کنید."
            status in 500..599 -> "سرویس ورود گیمفا با خطا روبه‌رو شد. کمی بعد دوباره امتحان کنید."
            status in 300..399 -> "سایت درخواست ورود را به نشانی دیگری هدایت کرد."
            else -> "سایت نتوانست درخواست ورود را انجام دهد."
        }
        // The status suffix is appended in every case, including when the server's own message was
        // used.
        return base + " (HTTP $status)"
    }

    /** Transport failure → the most specific human message by exception class. */
    fun transport(error: IOException, offlineNow: Boolean): String {
        if (offlineNow) return offline
        // Collects the error plus at most 11 nested causes; the cap of 12 also ends the walk if a
        // cause chain loops back on itself.
        val causes = generateSequence<Throwable>(error) { it.cause }.take(12).toList()
        return when {
            // Each test looks at the whole chain, in priority order. Certificate failures come
            // before the general SSLException, which SSLPeerUnverifiedException extends. A timeout
            // anywhere in the chain beats a DNS or connect error.
            causes.any {
                it is SSLPeerUnverifiedException ||
                    it is CertificateException
            } -> "گوشی نتوانست گواهی امنیتی سایت گیمفا را تأیید کند. تاریخ و ساعت گوشی را بررسی کنید."
            causes.any { it is SocketTimeoutException } -> timeout
            causes.any { it is UnknownHostException } -> dns
            causes.any { it is SSLException } -> tls
            // ConnectException and NoRouteToHostException both extend SocketException, so this
            // branch must stay above the generic SocketException check.
            causes.any { it is ConnectException || it is NoRouteToHostException } ->
                connect
            causes.any {
                it is SocketException || it is EOFException
            } -> "ارتباط با سایت گیمفا پیش از دریافت پاسخ کامل قطع شد. دوباره امتحان کنید."
            else -> "تبادل اطلاعات ورود با سایت گیمفا کامل نشد. دوباره امتحان کنید."
        }
    }
}
