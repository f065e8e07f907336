package app.fendavel.phone.ui

/** What each version brought, newest first: version → its notes. The guide's changelog shows it. */
object Changes {
    val list: List<Pair<String, List<String>>> = listOf(
        "0.6.10" to listOf(
            "ترجمهٔ فارسی زیرنویس GTA VI از PS5 (Remote Play)، ایکس‌باکس یا کارت کپچر.",
            "زیرنویس روی صفحهٔ سیاه گوشی یا روی تلویزیون، و دوبلهٔ فارسی.",
            "ترجمهٔ آنلاین یا نسخهٔ کامل آفلاین روی گوشی.",
            "ترجمهٔ همهٔ نوشته‌های تصویر با یک دکمه.",
            "سایت، پیام‌ها، گروه‌ها، نقشه، نظرسنجی و پشتیبانی در خود برنامه.",
        ),
    )
}
